// Stand-in for the shared library's list checks: whether a list is null or empty.
package kd.swc.hsbp.common.util;

public class SWCListUtils {
    public static boolean isEmpty(java.util.List<?> list) {
        return list == null || list.isEmpty();
    }

    /** The values joined by the separator ("" for none). */
    public static String join(java.util.Collection<?> values, String separator) {
        StringBuilder out = new StringBuilder();
        for (Object v : values == null ? java.util.Collections.emptyList() : values) {
            out.append(out.length() == 0 ? "" : separator).append(v);
        }
        return out.toString();
    }
}
