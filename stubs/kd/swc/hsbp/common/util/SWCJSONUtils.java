// Stand-in for the shared library's JSON helper: an object to JSON text and back.
package kd.swc.hsbp.common.util;

public class SWCJSONUtils {
    /** JSON text read into the given type. */
    public static <T> T cast(String json, Class<T> type) throws java.io.IOException {
        return json == null ? null : com.alibaba.fastjson.JSON.parseObject(json, type);
    }

    public static String toString(Object obj) throws java.io.IOException {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }
}
