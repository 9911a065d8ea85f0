// Stand-in for the shared library's payroll task states (hsas_calpayrolltask.taskstatus).
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    PROCESSING("1"),
    CLOSED("2"),
    DISUSED("3");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
