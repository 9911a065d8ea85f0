/*
 * Serializable bean holding the values for one display-scheme column before the row is created.
 * The getters and setters store values as given, with no defaults or checks. Every field is a
 * String or a wrapper type, so anything left unset reads as null rather than 0 or false.
 */
package kd.swc.hsas.business.cal.vo;

import java.io.Serializable;

/**
 * One column row of a calc-table display scheme (hsas_calschemeview.columnentryentity) before it is created.
 */
public class CalViewEntryInfo implements Serializable {

    /**
     * Java serialization compares this value, so changing it makes instances serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String fieldname;
    private String type;
    private String color;
    /**
     * The freeze and display flags are Integer rather than boolean, so null (not set) stays
     * distinct from 0.
     */
    private Integer isfreezecolumn;
    private Integer columnwidth;
    /**
     * The sort direction and sort priority are kept as strings. The bean does not parse or
     * validate them.
     */
    private String sort;
    private String sortpriority;
    private Integer isdisplay;
    private String fieldkey;
    /**
     * calcolor and salaryitem hold plain Long values, not loaded rows. Whoever builds the column
     * entry works from these ids.
     */
    private Long calcolor;
    private Long salaryitem;

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Integer getIsfreezecolumn() {
        return isfreezecolumn;
    }

    public void setIsfreezecolumn(Integer isfreezecolumn) {
        this.isfreezecolumn = isfreezecolumn;
    }

    public Integer getColumnwidth() {
        return columnwidth;
    }

    public void setColumnwidth(Integer columnwidth) {
        this.columnwidth = columnwidth;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSortpriority() {
        return sortpriority;
    }

    public void setSortpriority(String sortpriority) {
        this.sortpriority = sortpriority;
    }

    public Integer getIsdisplay() {
        return isdisplay;
    }

    public void setIsdisplay(Integer isdisplay) {
        this.isdisplay = isdisplay;
    }

    public String getFieldkey() {
        return fieldkey;
    }

    public void setFieldkey(String fieldkey) {
        this.fieldkey = fieldkey;
    }

    public Long getCalcolor() {
        return calcolor;
    }

    public void setCalcolor(Long calcolor) {
        this.calcolor = calcolor;
    }

    public Long getSalaryitem() {
        return salaryitem;
    }

    public void setSalaryitem(Long salaryitem) {
        this.salaryitem = salaryitem;
    }

}
