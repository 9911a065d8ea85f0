// Stand-in for the host platform's JSONUtils: an object as JSON text.
package kd.bos.config.client.util;

import java.io.IOException;

public class JSONUtils {
    public static String toString(Object obj) throws IOException {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }

    /** JSON text as an object of the type (whole numbers that fit stay Integers, as the host's parser does). */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        return json == null ? null : com.alibaba.fastjson.JSON.parseObject(json, type);
    }
}
