// Stand-in for the shared library's CalStatusEnum: the outcome of calculating one record (hsas_caldetail.calstatus).
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {
    SUCCESS("1", "成功"), FAIL("2", "失败");

    private final String code;
    private final String desc;

    CalStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
