package kd.swc.hsas.business.agencypay;

/**
 * AgencyPayHelper
 */
public class AgencyPayHelper {
    /** A map as JSON text (the change-payer dialog reads it back). */
    public static String toJsonString(java.util.Map<?, ?> map) {
        return com.alibaba.fastjson.JSON.toJSONString(map);
    }

    public static String toJsonString(Object value) {
        return com.alibaba.fastjson.JSON.toJSONString(value);
    }
}
