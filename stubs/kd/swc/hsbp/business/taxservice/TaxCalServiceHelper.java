// Stand-in for the shared library's tax cal service helper.
package kd.swc.hsbp.business.taxservice;

public class TaxCalServiceHelper {
}
