package kd.swc.hsas.business.agencypay;

/**
 * AgencyPayHelper
 */
public class AgencyPayHelper {

    public static String toJsonString(Object value) {
        return com.alibaba.fastjson.JSON.toJSONString(value);
    }
}
