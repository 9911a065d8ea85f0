// Stand-in for the shared library's s w c j s o n utils.
package kd.swc.hsbp.common.util;

public class SWCJSONUtils {

    public static String toString(Object obj) throws java.io.IOException {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }
}
