// Stand-in for the shared library's SWCListUtils.
package kd.swc.hsbp.common.util;

public class SWCListUtils {
}
