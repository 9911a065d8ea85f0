// Stand-in for the shared library's SWCObjectUtils.
package kd.swc.hsbp.common.util;

public class SWCObjectUtils {
    public static boolean isEmpty(Object value) {
        return value == null || value instanceof String && ((String) value).isEmpty()
            || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty()
            || value instanceof java.util.Map && ((java.util.Map<?, ?>) value).isEmpty();
    }
}
