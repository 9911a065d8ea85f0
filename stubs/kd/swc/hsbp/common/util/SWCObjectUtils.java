// Stand-in for the shared library's SWCObjectUtils.
package kd.swc.hsbp.common.util;

public class SWCObjectUtils {
    public static boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj.toString().trim());
    }
}
