// Stand-in for the shared library's JSON helper (fastjson underneath).
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class HRJSONUtils {
    /** Parses a JSON array into a collection of the given kind holding elements of the given type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Collection, E> T cast(String json, Class<T> collectionType, Class<E> elementType)
        throws java.io.IOException {
        List<E> list;
        try {
            list = JSON.parseArray(json, elementType);
        } catch (com.alibaba.fastjson.JSONException e) {
            throw new java.io.IOException(e);
        }
        try {
            T result = collectionType.getDeclaredConstructor().newInstance();
            result.addAll(list == null ? new ArrayList<>() : list);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
