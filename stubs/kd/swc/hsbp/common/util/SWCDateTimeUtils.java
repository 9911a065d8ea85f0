// Stand-in for the shared library's s w c date time utils.
package kd.swc.hsbp.common.util;

public class SWCDateTimeUtils {
}
