package kd.swc.hsas.common.enums;

/**
 * Calculation state of a calculation-table row (hsas_caltable.calstate).
 */
public enum CalStateEnum {
    UNCAL("1", "待核算"),
    CALED("2", "已核算"),
    AUDIT("3", "已审核"),
    APPROVAL("4", "审批中"),
    CALING("5", "核算中"),
    APPROVALED("6", "审批通过"),
    APPROVALED_NOT_PASS("7", "审批不通过"),
    WAIT_APPROVALED("8", "待审批"),
    SETTLE_ACCOUNTS("9", "已结算");

    private final String code;
    private final String desc;

    CalStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static CalStateEnum getByCode(String code) {
        for (CalStateEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
