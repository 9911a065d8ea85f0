package kd.swc.hsas.common.enums;

/**
 * Status codes of a service result.
 */
public enum ResultStatusEnum {
    SUCCESS("200"), ERROR("500");

    private final String code;

    ResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
