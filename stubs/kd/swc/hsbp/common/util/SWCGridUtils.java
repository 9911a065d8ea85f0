// Stand-in for the shared library's SWCGridUtils.
package kd.swc.hsbp.common.util;

public class SWCGridUtils {
}
