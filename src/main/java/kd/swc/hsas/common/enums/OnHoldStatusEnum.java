package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 停缓发状态
 */
public enum OnHoldStatusEnum {
    STATUS_TOPAY(0, "正常发放"), STATUS_ONHOLD(1, "缓发"), STATUS_RELEASE(2, "释放"), STATUS_STOPPAY(3, "终止发放"), ABANDON(4, "废弃");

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
        return ResManager.loadKDString(desc, "OnHoldStatusEnum_" + code, "swc-hsas-common");
    }
}
