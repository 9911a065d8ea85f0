// Stand-in for the shared library's SWCObjectUtils.
package kd.swc.hsbp.common.util;

public class SWCObjectUtils {
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0
            || o instanceof java.util.Collection && ((java.util.Collection<?>) o).isEmpty()
            || o instanceof java.util.Map && ((java.util.Map<?, ?>) o).isEmpty()
            || o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0;
    }

    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }
}
