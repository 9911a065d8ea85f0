/*
 * Lists the calculation states of a calculation record with their numeric codes and localized
 * names.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核算记录的核算状态（hsas_caltable.calstate）
 */
public enum CalStateEnum {
    UNCAL(1, "未核算"),
    CALED(2, "已核算"),
    AUDIT(3, "已审核"),
    WAIT_APPROVALED(4, "待审批"),
    APPROVAL(6, "已审批"),
    APPROVALED(7, "审批通过"),
    APPROVALED_NOT_PASS(8, "审批不通过"),
    SETTLE_ACCOUNTS(9, "已结账");

    private final int code;
    private final String desc;

    CalStateEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        // The resource key is built from the code, e.g. APPROVAL reads "CalStateEnum_6"; no
        // constant uses code 5.
        return ResManager.loadKDString(desc, "CalStateEnum_" + code, "swc-hsas-common");
    }
}
