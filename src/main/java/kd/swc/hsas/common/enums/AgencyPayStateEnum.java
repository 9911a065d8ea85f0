/*
 * Lists the agency pay bill generation states with their stored codes, "0" not generated and "1"
 * generated.
 */
package kd.swc.hsas.common.enums;

/**
 * 代发单生成状态
 */
public enum AgencyPayStateEnum {
    NOT_GENERATE("0"), GENERATED("1");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
