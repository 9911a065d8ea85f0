/*
 * Holds one row of the proration tree, where id and pid link a row to its parent, and person,
 * salaryFile, department, position and calId hold record ids. salaryItem is typed Object, yet both
 * setters store a Long or null. itemValue holds whatever is set, such as the text or raw value
 * from ItemProrationHelper.getItemValue. The row can be serialized, and each field is set and read
 * through plain accessors.
 */
package kd.swc.hsas.business.proration.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 项目分段树的一行：汇总、期间分段或项目分段
 */
public class ItemProrationEntryInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long pid;
    private Long person;
    private Long salaryFile;
    private Long department;
    private Long position;
    private Object salaryItem;
    private Date startDate;
    private Date endDate;
    private String index;
    private String prorationTask;
    private Object itemValue;
    private String fieldType;
    private Long calId;
    /**
     * Rows never marked read as "0".
     */
    private char isEdit = '0';
    private String resultcover;
    private String calState;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public Long getPerson() {
        return person;
    }

    public void setPerson(Long person) {
        this.person = person;
    }

    public Long getSalaryFile() {
        return salaryFile;
    }

    public void setSalaryFile(Long salaryFile) {
        this.salaryFile = salaryFile;
    }

    public Long getDepartment() {
        return department;
    }

    public void setDepartment(Long department) {
        this.department = department;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public Object getSalaryItem() {
        return salaryItem;
    }

    /**
     * Because of the String overload, a call with a bare null literal is ambiguous and will not
     * compile without a cast.
     */
    public void setSalaryItem(Long salaryItem) {
        this.salaryItem = salaryItem;
    }

    /** The salary item id as text (a query row's reference value). */
    public void setSalaryItem(String salaryItem) {
        // Text that is not a whole number, an empty string included, makes Long.valueOf throw
        // NumberFormatException.
        this.salaryItem = salaryItem == null ? null : Long.valueOf(salaryItem);
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getProrationTask() {
        return prorationTask;
    }

    public void setProrationTask(String prorationTask) {
        this.prorationTask = prorationTask;
    }

    public Object getItemValue() {
        return itemValue;
    }

    public void setItemValue(Object itemValue) {
        this.itemValue = itemValue;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Long getCalId() {
        return calId;
    }

    public void setCalId(Long calId) {
        this.calId = calId;
    }

    /** "1" for an editable (item segment) row, "0" otherwise. */
    public String getIsEdit() {
        // The char is returned as a one-character string, so copying the value to another row
        // needs charAt(0) for setIsEdit.
        return String.valueOf(isEdit);
    }

    public void setIsEdit(char isEdit) {
        this.isEdit = isEdit;
    }

    public String getResultcover() {
        return resultcover;
    }

    public void setResultcover(String resultcover) {
        this.resultcover = resultcover;
    }

    public String getCalState() {
        return calState;
    }

    public void setCalState(String calState) {
        this.calState = calState;
    }
}
