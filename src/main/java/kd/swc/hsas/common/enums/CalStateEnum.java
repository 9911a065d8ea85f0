package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * State of a calculation record (hsas_caltable.calstate).
 */
public enum CalStateEnum {
    UNCAL(1, "待核算", "CalStateEnum_0"),
    CALED(2, "已核算", "CalStateEnum_1"),
    AUDIT(3, "已审核", "CalStateEnum_2"),
    WAIT_APPROVALED(4, "审批中", "CalStateEnum_3"),
    APPROVALED_NOT_PASS(5, "审批不通过", "CalStateEnum_4"),
    APPROVALED(6, "审批通过", "CalStateEnum_5"),
    APPROVAL(7, "已审批", "CalStateEnum_6"),
    SETTLE_ACCOUNTS(8, "已结账", "CalStateEnum_7");

    private final int code;
    private final String desc;
    private final String resKey;

    CalStateEnum(int code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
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
        return ResManager.loadKDString(desc, resKey, "swc-hsas-common");
        return ResManager.loadKDString(desc, "CalStateEnum_" + code, "swc-hsas-common");
    }
}
