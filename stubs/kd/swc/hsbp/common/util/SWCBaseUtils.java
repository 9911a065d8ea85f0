// Stand-in for the shared library's s w c base utils.
package kd.swc.hsbp.common.util;

public class SWCBaseUtils {
}
