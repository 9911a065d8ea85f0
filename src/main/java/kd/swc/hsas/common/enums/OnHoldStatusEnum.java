package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 停缓发状态（onholdstatus）
 */
public enum OnHoldStatusEnum {
    STATUS_TOPAY(0, "待发放", "OnHoldStatusEnum_0"),
    STATUS_ONHOLD(1, "缓发", "OnHoldStatusEnum_1"),
    STATUS_RELEASE(2, "已释放", "OnHoldStatusEnum_2"),
    STATUS_STOPPAY(3, "停发", "OnHoldStatusEnum_3"),
    ABANDON(4, "已作废", "OnHoldStatusEnum_4");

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
}
