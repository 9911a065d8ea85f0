// Stand-in for the shared library's SWCBaseUtils.
package kd.swc.hsbp.common.util;

public class SWCBaseUtils {
    public static String pojo2Json(Object pojo) {
        return com.alibaba.fastjson.JSON.toJSONString(pojo);
    }
}
