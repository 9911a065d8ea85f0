// Stand-in for the shared library's SWCBaseUtils.
package kd.swc.hsbp.common.util;

public class SWCBaseUtils {
    /** An object as JSON text. */
    public static String pojo2Json(Object obj) {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }
}
