// Stand-in for the shared library's cal frequency filter helper.
package kd.swc.hsbp.business.cal.helper;

public class CalFrequencyFilterHelper {
}
