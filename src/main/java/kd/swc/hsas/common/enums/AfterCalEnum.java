/*
 * Maps the one post-calculation handling mode, personal pay, to its stored code "1".
 */
package kd.swc.hsas.common.enums;

/**
 * 核算后处理方式（算发薪的后续环节）
 */
public enum AfterCalEnum {
    PERSONALPAY("1");

    private final String code;

    AfterCalEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
