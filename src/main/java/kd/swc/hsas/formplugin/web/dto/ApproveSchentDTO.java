/*
 * A serializable holder for publication report settings: scheme name, reference report, reference
 * scheme id, three display flags, summary type and report scheme name. It has no logic. Values go
 * in through the all-arguments constructor or the setters and come back unchanged from the
 * getters. Every field is a wrapper or String type, so any of them, the Boolean flags included,
 * can be null.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;

/**
 * 公示报表设置数据传输类
 */
public class ApproveSchentDTO implements Serializable {

    /**
     * Fixed serial version id, so serialized instances stay compatible while this value is kept;
     * changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = -8865659063828861283L;

    private String schemename;// 方案名称

    private String referreport;// 参考报表

    /**
     * Held as a Long wrapper, so null is a valid value here.
     */
    private Long reportscheme;// 参考方案

    /**
     * The three flags are Boolean wrappers, not primitives, so null is possible; unboxing a null
     * flag into a boolean throws a NullPointerException.
     */
    private Boolean isdisplayzeroitem;// 零值项是否显示

    private Boolean isdisplayemptyitem;// 空值项是否显示

    private Boolean isdisplaytotal;// 汇总项是否显示

    private String sumtype;// 汇总方式

    // 报表方案名称
    private String reportschemename;

    /**
     * Leaves every field null until the setters fill them.
     */
    public ApproveSchentDTO() {
    }

    /**
     * Arguments follow the field order. Several neighbouring arguments share a type, String or
     * Boolean, so swapping two of them still compiles but silently fills the wrong fields.
     */
    public ApproveSchentDTO(String schemename, String referreport, Long reportscheme, Boolean isdisplayzeroitem,
        Boolean isdisplayemptyitem, Boolean isdisplaytotal, String sumtype, String reportschemename) {
        this.schemename = schemename;
        this.referreport = referreport;
        this.reportscheme = reportscheme;
        this.isdisplayzeroitem = isdisplayzeroitem;
        this.isdisplayemptyitem = isdisplayemptyitem;
        this.isdisplaytotal = isdisplaytotal;
        this.sumtype = sumtype;
        this.reportschemename = reportschemename;
    }

    public String getSchemename() {
        return schemename;
    }

    public void setSchemename(String schemename) {
        this.schemename = schemename;
    }

    public String getReferreport() {
        return referreport;
    }

    public void setReferreport(String referreport) {
        this.referreport = referreport;
    }

    public Long getReportscheme() {
        return reportscheme;
    }

    public void setReportscheme(Long reportscheme) {
        this.reportscheme = reportscheme;
    }

    public Boolean getIsdisplayzeroitem() {
        return isdisplayzeroitem;
    }

    public void setIsdisplayzeroitem(Boolean isdisplayzeroitem) {
        this.isdisplayzeroitem = isdisplayzeroitem;
    }

    public Boolean getIsdisplayemptyitem() {
        return isdisplayemptyitem;
    }

    public void setIsdisplayemptyitem(Boolean isdisplayemptyitem) {
        this.isdisplayemptyitem = isdisplayemptyitem;
    }

    public Boolean getIsdisplaytotal() {
        return isdisplaytotal;
    }

    public void setIsdisplaytotal(Boolean isdisplaytotal) {
        this.isdisplaytotal = isdisplaytotal;
    }

    public String getSumtype() {
        return sumtype;
    }

    public void setSumtype(String sumtype) {
        this.sumtype = sumtype;
    }

    public String getReportschemename() {
        return reportschemename;
    }

    public void setReportschemename(String reportschemename) {
        this.reportschemename = reportschemename;
    }
}
