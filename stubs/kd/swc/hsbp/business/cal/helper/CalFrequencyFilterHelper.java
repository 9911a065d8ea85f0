// Stand-in for the shared library's CalFrequencyFilterHelper.
package kd.swc.hsbp.business.cal.helper;

public class CalFrequencyFilterHelper {
}
