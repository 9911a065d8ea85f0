package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核算记录状态（hsas_caltable.calstate）
 */
public enum CalStateEnum {
    UNCAL(1, "未核算", "CalStateEnum_0"),
    CALED(2, "已核算", "CalStateEnum_1"),
    AUDIT(3, "已审核", "CalStateEnum_2"),
    WAIT_APPROVALED(4, "待审批", "CalStateEnum_3"),
    APPROVAL(5, "审批中", "CalStateEnum_4"),
    APPROVALED(6, "审批通过", "CalStateEnum_5"),
    APPROVALED_NOT_PASS(7, "审批不通过", "CalStateEnum_6"),
    SETTLE_ACCOUNTS(8, "已结账", "CalStateEnum_7");

    private final int code;
    private final String desc;
    private final String resKey;

    CalStateEnum(int code, String desc, String resKey) {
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
