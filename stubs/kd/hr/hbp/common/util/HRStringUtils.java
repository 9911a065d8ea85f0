// Stand-in for the shared library's h r string utils.
package kd.hr.hbp.common.util;

public class HRStringUtils {
}
