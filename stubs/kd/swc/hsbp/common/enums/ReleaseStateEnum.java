// Stand-in for the shared library's payslip release states (hsas_caltable.salarystatus).
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    NORELEASE("0"),
    UNRELEASE("1"),
    RELEASEING("2"),
    RELEASED("3"),
    RELEASEFAILED("4"),
    RECOVERED("5"),
    INVALID("6");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
