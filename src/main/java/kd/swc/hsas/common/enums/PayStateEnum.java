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

    /** The state of a stored code; null for an unknown one. */
    public static PayStateEnum getByCode(String code) {
        for (PayStateEnum state : values()) {
            if (state.code.equals(code)) {
                return state;
            }
        }
        return null;
    }

    public String getDesc() {
        switch (this) {
            case UNCREATE:
                return kd.bos.dataentity.resource.ResManager.loadKDString("未生成发放明细", "PayStateEnum_0", "swc-hsas-common");
            case UNPAY:
                return kd.bos.dataentity.resource.ResManager.loadKDString("未发放", "PayStateEnum_1", "swc-hsas-common");
            case CREATEDBILL:
                return kd.bos.dataentity.resource.ResManager.loadKDString("已生成代发单", "PayStateEnum_2", "swc-hsas-common");
            case PAYING:
                return kd.bos.dataentity.resource.ResManager.loadKDString("发放中", "PayStateEnum_3", "swc-hsas-common");
            default:
                return kd.bos.dataentity.resource.ResManager.loadKDString("已发放", "PayStateEnum_4", "swc-hsas-common");
        }
    }
}
