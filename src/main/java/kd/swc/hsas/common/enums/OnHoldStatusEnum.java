package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * On-hold (stop-pay) status of a calculation record or pay detail (onholdstatus, kept as text).
 */
public enum OnHoldStatusEnum {
    STATUS_TOPAY(0, "待发放", "OnHoldStatusEnum_0"),
    STATUS_ONHOLD(1, "缓发", "OnHoldStatusEnum_1"),
    STATUS_STOPPAY(2, "停发", "OnHoldStatusEnum_2"),
    STATUS_RELEASE(3, "已释放", "OnHoldStatusEnum_3"),
    ABANDON(4, "已放弃", "OnHoldStatusEnum_4");

    private final int code;
    private final String desc;
    private final String resKey;

    OnHoldStatusEnum(int code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "swc-hsas-common");
    }

    /** The description of a status code; empty for an unknown one. */
    public static String getDesc(int code) {
        for (OnHoldStatusEnum status : values()) {
            if (status.code == code) {
                return status.getDesc();
            }
        }
        return "";
    }
}
