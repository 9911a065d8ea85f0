// Stand-in for the shared library's SWCBaseUtils.
package kd.swc.hsbp.common.util;

public class SWCBaseUtils {
}
