// Stand-in for the shared library's s w c object utils.
package kd.swc.hsbp.common.util;

public class SWCObjectUtils {

    public static boolean isEmpty(Object obj) {
        return obj == null || obj instanceof String && ((String) obj).isEmpty()
            || obj instanceof java.util.Collection && ((java.util.Collection<?>) obj).isEmpty()
            || obj instanceof java.util.Map && ((java.util.Map<?, ?>) obj).isEmpty();
    }

    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
