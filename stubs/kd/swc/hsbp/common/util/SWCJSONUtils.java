// Stand-in for the shared library's SWCJSONUtils.
package kd.swc.hsbp.common.util;

public class SWCJSONUtils {
    /** The object as JSON text. */
    public static String toString(Object obj) throws java.io.IOException {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }
}
