// Stand-in for the shared library's list checks: whether a list is null or empty.
package kd.swc.hsbp.common.util;

public class SWCListUtils {
    public static boolean isEmpty(java.util.List<?> list) {
        return list == null || list.isEmpty();
    }
}
