package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The statuses of a salary file: A draft (pending), C effective, D lapsed, E abandoned.
 */
public enum DataStatusOfAbcEnum {
    A("A", "待生效", "DataStatusOfAbcEnum_0"),
    C("C", "已生效", "DataStatusOfAbcEnum_1"),
    D("D", "已失效", "DataStatusOfAbcEnum_2"),
    E("E", "已废弃", "DataStatusOfAbcEnum_3");

    private final String code;
    private final String name;
    private final String resourceId;

    DataStatusOfAbcEnum(String code, String name, String resourceId) {
        this.code = code;
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "swc-hsas-common");
    }

    /** The display name of a status code; the code itself when it is unknown. */
    public static String getStatusByCode(String code) {
        for (DataStatusOfAbcEnum status : values()) {
            if (status.code.equals(code)) {
                return status.getName();
            }
        }
        return code;
    }
}
