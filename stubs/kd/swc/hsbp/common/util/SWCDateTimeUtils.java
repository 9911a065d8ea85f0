// Stand-in for the shared library's SWCDateTimeUtils.
package kd.swc.hsbp.common.util;

public class SWCDateTimeUtils {
}
