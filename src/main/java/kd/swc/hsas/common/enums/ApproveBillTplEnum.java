/*
 * Ties each report code an approval bill template can refer to with that report's form id and a
 * localized name.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 审批单模板视图的参照报表：1 薪资明细表，2 薪资汇总表
 */
public enum ApproveBillTplEnum {
    SALARY_DETAIL_RPT("1", "hsas_salarydetailrpt", "薪资明细表", "ApproveBillTplEnum_0"),
    SALARY_SUM_RPT("2", "hsas_salarysumrpt", "薪资汇总表", "ApproveBillTplEnum_1");

    private final String code;
    private final String formId;
    private final String desc;
    private final String resKey;

    ApproveBillTplEnum(String code, String formId, String desc, String resKey) {
        this.code = code;
        this.formId = formId;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Loads the text under resKey from swc-hsas-common, with desc as the default text.
     */
    public String getName() {
        return ResManager.loadKDString(desc, resKey, "swc-hsas-common");
    }

    /** The report's name for a referreport code; null for an unknown code. */
    public static String getDesc(String code) {
        // Linear search over the two constants; since e.code is the receiver, a null code matches
        // nothing and gives null, while getDesc("2") gives the localized salary summary report
        // name.
        for (ApproveBillTplEnum e : values()) {
            if (e.code.equals(code)) {
                return e.getName();
            }
        }
        return null;
    }
}
