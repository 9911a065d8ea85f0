/*
 * Lists the five pay states of a calculation record with their stored string codes, "1" through
 * "5".
 */
package kd.swc.hsas.common.enums;

/**
 * 核算记录的发放状态（hsas_caltable.paystate）
 */
public enum PayStateEnum {
    UNCREATE("1"),
    UNPAY("2"),
    CREATEDBILL("3"),
    PAYING("4"),
    PAID("5");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
