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
 * 核算记录的停缓发状态（hsas_caltable.onholdstatus）
 */
public enum OnHoldStatusEnum {
    STATUS_ONHOLD(1, "缓发"),
    STATUS_STOPPAY(2, "停发"),
    STATUS_RELEASE(3, "已释放"),
    STATUS_TOPAY(4, "待发放"),
    ABANDON(5, "已废弃");

    private final int code;
    private final String desc;

    OnHoldStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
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
    /** The description of a status code, or null for an unknown one. */
    public static String getDesc(int code) {
        for (OnHoldStatusEnum status : values()) {
            if (status.code == code) {
                return ResManager.loadKDString(status.desc, "OnHoldStatusEnum_" + code, "swc-hsas-common");
            }
        }
        return null;
    }
}
