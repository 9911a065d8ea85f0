// Stand-in for the shared library's payroll task states (hsas_calpayrolltask.taskstatus).
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    PROCESSING("1"),
    CLOSED("2"),
    DISUSED("3");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
// Stand-in for the shared library's CalPayrollTaskStateEnum: the payroll task states (hsas_calpayrolltask.taskstatus).
package kd.swc.hsbp.common.enums;


public enum CalPayrollTaskStateEnum {
    NEW("1", "新建"),
    PROCESSING("2", "处理中"),
    CLOSED("3", "已关闭"),
    DISUSED("4", "已废弃");

    private final String code;
    private final String desc;

    CalPayrollTaskStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static CalPayrollTaskStateEnum getByCode(String code) {
        for (CalPayrollTaskStateEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
