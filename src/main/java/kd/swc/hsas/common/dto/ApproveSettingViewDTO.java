/*
 * Serializable bean for one overview row of an approval bill template, built either empty or with
 * all eight fields at once, with a getter and setter per field.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 审批单模板的一行审批概览（overviewentryentity）
 */
public class ApproveSettingViewDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    // 数据来源：1 系统预置，2 用户定义
    private String datasource;
    private String displayname;
    private String fieldvalue;
    // 取值方式：1 取值，2 合计，3 平均值
    private String valuetype;
    private String remark;
    private boolean isenable;
    private String fieldtype;
    private String selectfield;

    /**
     * Leaves every String field null and isenable false.
     */
    public ApproveSettingViewDTO() {
    }

    /**
     * Parameters follow the field order; seven of the eight are Strings, so swapping two of them
     * still compiles and silently stores values in the wrong fields.
     */
    public ApproveSettingViewDTO(String datasource, String displayname, String fieldvalue, String valuetype, String remark,
                                 boolean isenable, String fieldtype, String selectfield) {
        this.datasource = datasource;
        this.displayname = displayname;
        this.fieldvalue = fieldvalue;
        this.valuetype = valuetype;
        this.remark = remark;
        this.isenable = isenable;
        this.fieldtype = fieldtype;
        this.selectfield = selectfield;
    }

    public String getDatasource() { return datasource; }
    public void setDatasource(String datasource) { this.datasource = datasource; }
    public String getDisplayname() { return displayname; }
    public void setDisplayname(String displayname) { this.displayname = displayname; }
    public String getFieldvalue() { return fieldvalue; }
    public void setFieldvalue(String fieldvalue) { this.fieldvalue = fieldvalue; }
    public String getValuetype() { return valuetype; }
    public void setValuetype(String valuetype) { this.valuetype = valuetype; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    /**
     * Returns the primitive flag under a get prefix, so bean tools read it as the property
     * isenable through getIsenable.
     */
    public boolean getIsenable() { return isenable; }
    public void setIsenable(boolean isenable) { this.isenable = isenable; }
    public String getFieldtype() { return fieldtype; }
    public void setFieldtype(String fieldtype) { this.fieldtype = fieldtype; }
    public String getSelectfield() { return selectfield; }
    public void setSelectfield(String selectfield) { this.selectfield = selectfield; }
}
