// Stand-in for the shared library's s w c list utils.
package kd.swc.hsbp.common.util;

public class SWCListUtils {
}
