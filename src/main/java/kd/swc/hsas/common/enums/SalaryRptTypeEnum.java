/*
 * Lists the three salary reports with their display setting codes 1 to 3, their form ids and their
 * names as unresolved i18n parameters.
 */
package kd.swc.hsas.common.enums;

import kd.swc.hsbp.common.entity.SWCI18NParam;

/**
 * The salary reports: code (the display setting's report type) and name.
 */
public enum SalaryRptTypeEnum {
    SALARYDETAILRPT(1, new SWCI18NParam("薪资明细表", "SalaryRptTypeEnum_0", "swc-hsas-common"), "hsas_salarydetailrpt"),
    SALARYSUMRPT(2, new SWCI18NParam("薪资汇总表", "SalaryRptTypeEnum_1", "swc-hsas-common"), "hsas_salarysumrpt"),
    MONTHDEPTSALSUM(3, new SWCI18NParam("月度部门薪资汇总表", "SalaryRptTypeEnum_2", "swc-hsas-common"), "hsas_monthdeptsalsumrpt");

    private final int code;
    private final SWCI18NParam name;
    private final String formId;

    SalaryRptTypeEnum(int code, SWCI18NParam name, String formId) {
        this.code = code;
        this.name = name;
        this.formId = formId;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the SWCI18NParam object itself; no text is loaded for the current language here.
     */
    public SWCI18NParam getNmae() {
        return name;
    }

    public String getFormId() {
        return formId;
    }
}
