// Stand-in for the host platform's JSON utility, over fastjson.
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return JSON.parseObject(json, type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T cast(String json, Class<? extends Collection> type, Class<?> itemType) throws IOException {
        Collection result;
        try {
            result = type.isInterface() ? new java.util.ArrayList() : type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        result.addAll(JSON.parseArray(json, itemType));
        return (T) result;
    }
}
