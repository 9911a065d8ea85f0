// Stand-in for the host platform's ObjectUtils.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0
            || o instanceof java.util.Collection && ((java.util.Collection<?>) o).isEmpty()
            || o instanceof java.util.Map && ((java.util.Map<?, ?>) o).isEmpty()
            || o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0;
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
