// Stand-in for the shared library's base helpers: an object as JSON, a null row check, and joining texts.
package kd.swc.hsbp.common.util;

public class SWCBaseUtils {
    /** An object as JSON text. */
    public static String pojo2Json(Object obj) {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }

    public static boolean isEmpty(kd.bos.dataentity.entity.DynamicObject obj) {
        return obj == null;
    }

    public static String join(java.util.Collection<String> values, String separator) {
        return values == null ? "" : String.join(separator, values);
    }
}
