// Stand-in for the shared library's s w c image url util.
package kd.swc.hsbp.common.util;

public class SWCImageUrlUtil {
}
