// Stand-in for the shared library's SWCJSONUtils.
package kd.swc.hsbp.common.util;

public class SWCJSONUtils {
    /** JSON text read into the given type. */
    public static <T> T cast(String json, Class<T> type) throws java.io.IOException {
        return json == null ? null : com.alibaba.fastjson.JSON.parseObject(json, type);
    }

    public static String toString(Object obj) throws java.io.IOException {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }

    /** Parses a JSON array into a collection of the given kind holding elements of the given type. */
    @SuppressWarnings({"unchecked", "rawtypes"}
)
    public static <T extends java.util.Collection, E> T cast(String json, Class<T> collectionType, Class<E> elementType)
        throws java.io.IOException {
        return kd.hr.hbp.common.util.HRJSONUtils.cast(json, collectionType, elementType);
    }
}
