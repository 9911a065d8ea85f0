// Stand-in for the shared library's HRStringUtils.
package kd.hr.hbp.common.util;

public class HRStringUtils {
}
