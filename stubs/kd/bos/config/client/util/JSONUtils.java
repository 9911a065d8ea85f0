// Stand-in for the host platform's JSONUtils: an object as JSON text.
package kd.bos.config.client.util;

import java.io.IOException;

public class JSONUtils {
    public static String toString(Object obj) throws IOException {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }
}
