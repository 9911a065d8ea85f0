// Stand-in for the shared library's SWCImageUrlUtil.
package kd.swc.hsbp.common.util;

public class SWCImageUrlUtil {
}
