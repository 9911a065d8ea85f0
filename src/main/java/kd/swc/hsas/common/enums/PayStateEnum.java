package kd.swc.hsas.common.enums;

/**
 * Pay state of a calculation record or pay detail (paystate).
 */
public enum PayStateEnum {
    UNCREATE("0"),
    UNPAY("1"),
    CREATEDBILL("2"),
    PAYING("3"),
    PAID("4");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
