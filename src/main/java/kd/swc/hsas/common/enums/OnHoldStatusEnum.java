/*
 * Lists the hold statuses of a calculation record by numeric code and resolves a code to its
 * localized description.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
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

    /** The description of a status code, or null for an unknown one. */
    public static String getDesc(int code) {
        for (OnHoldStatusEnum status : values()) {
            if (status.code == code) {
                // The resource key is built from the code, so getDesc(3) reads
                // "OnHoldStatusEnum_3"; a code with no constant, such as 0, falls through to null.
                return ResManager.loadKDString(status.desc, "OnHoldStatusEnum_" + code, "swc-hsas-common");
            }
        }
        return null;
    }
}
