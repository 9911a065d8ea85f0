// Stand-in for the shared library's TaxCalServiceHelper.
package kd.swc.hsbp.business.taxservice;

public class TaxCalServiceHelper {
}
