// Stand-in for the shared library's SWCDbUtil.
package kd.swc.hsbp.common.util;

public class SWCDbUtil {
}
