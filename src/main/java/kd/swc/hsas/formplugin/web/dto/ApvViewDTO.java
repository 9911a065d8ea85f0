/*
 * Serializable bean of three values with getter and setter pairs only: referreport and schemename
 * as text, and reportscheme as a boxed Long id. An unset report scheme therefore reads as null
 * rather than 0, and no value is checked or defaulted.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;

/**
 * 审批视图：参照报表、视图名称与报表方案
 */
public class ApvViewDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    // 参照报表
    private String referreport;

    // 视图名称
    private String schemename;

    // 报表方案id
    private Long reportscheme;

    public String getReferreport() {
        return referreport;
    }

    public void setReferreport(String referreport) {
        this.referreport = referreport;
    }

    public String getSchemename() {
        return schemename;
    }

    public void setSchemename(String schemename) {
        this.schemename = schemename;
    }

    public Long getReportscheme() {
        return reportscheme;
    }

    public void setReportscheme(Long reportscheme) {
        this.reportscheme = reportscheme;
    }
}
