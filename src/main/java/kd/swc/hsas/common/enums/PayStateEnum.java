package kd.swc.hsas.common.enums;

/**
 * 发放状态（paystate）
 */
public enum PayStateEnum {
    UNCREATE("0"),
    UNPAY("1"),
    PAYING("2"),
    PAID("3"),
    CREATEDBILL("4");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
