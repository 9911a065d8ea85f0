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
 * Pay state of a calculation-table row or task (paystate).
 */
public enum PayStateEnum {
    UNPAY("1", "未发放"),
    PAYING("2", "发放中"),
    PAID("3", "已发放"),
    UNCREATE("4", "未生成发放明细"),
    CREATEDBILL("5", "已生成发放明细"),
    NOT_GENERATE("6", "不生成");

    private final String code;
    private final String desc;

    PayStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static PayStateEnum getByCode(String code) {
        for (PayStateEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
