/*
 * Maps failure messages from agency bill creation back to a cause constant, with OTHER as the
 * fallback.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 生成代发单失败原因：按失败信息识别
 */
public enum PaydetailCreateErrorEnum {
    GENERATE_AGENCYBILL("已生成代发单"),
    NOT_UNPAY("付款状态不为待付款"),
    NO_CASHINTERGRATION("所属支付主体未对接出纳系统"),
    STOPPAY("停缓发状态为终止发放"),
    ABANDON("停缓发状态为废弃"),
    OTHER("");

    private final String message;

    PaydetailCreateErrorEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        // The resource key uses the ordinal, e.g. NOT_UNPAY reads "PaydetailCreateErrorEnum_1", so
        // reordering the constants changes which text each one loads.
        return ResManager.loadKDString(message, "PaydetailCreateErrorEnum_" + ordinal(), "swc-hsas-common");
    }

    /** 失败信息对应的原因；没有对应的原因时为 OTHER */
    public static PaydetailCreateErrorEnum getPaydetailCreateError(String message) {
        for (PaydetailCreateErrorEnum value : values()) {
            // OTHER is skipped here so it only comes back as the fallback; the first constant in
            // declaration order whose localized message occurs in the input wins, and a null input
            // gives OTHER.
            if (value != OTHER && message != null && message.contains(value.getMessage())) {
                return value;
            }
        }
        return OTHER;
    }
}
