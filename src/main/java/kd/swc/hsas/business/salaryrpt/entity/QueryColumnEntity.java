/*
 * Plain mutable holder with no logic of its own; SalaryRptService.getSelectFieldAtt fills one per
 * query field alias, from its hsas_salaryrptcolumn row when there is one, otherwise from the query
 * entity's select field.
 */
package kd.swc.hsas.business.salaryrpt.entity;

/**
 * The report template's settings of a query field: its names (local name, text with resource id and project)
 * and the column defaults a scheme row takes (width, alignment, alias, type, dimension flag).
 */
public class QueryColumnEntity {
    private String selectFieldLocalName;
    /**
     * Without a template row, both names take the query field's display name after its last dot,
     * so "person.name" becomes "name" and the two names are equal.
     */
    private String selectFieldName;
    private String resourceID;
    private String systemType;
    /**
     * Boxed so it stays null when no template row supplies it; columns built from the query entity
     * get no width, alignment, resource id or system type.
     */
    private Integer columnWidth;
    private String alignment;
    private String fieldAlias;
    /**
     * Set before the template lookup: "amount" for aliases starting with item_, "text" otherwise,
     * "integer" for personnum; a template row overrides it.
     */
    private String fieldType;
    /**
     * FALSE unless a template row says otherwise.
     */
    private Boolean isDimension;

    public String getSelectFieldLocalName() {
        return selectFieldLocalName;
    }

    public void setSelectFieldLocalName(String selectFieldLocalName) {
        this.selectFieldLocalName = selectFieldLocalName;
    }

    public String getSelectFieldName() {
        return selectFieldName;
    }

    public void setSelectFieldName(String selectFieldName) {
        this.selectFieldName = selectFieldName;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public Integer getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(Integer columnWidth) {
        this.columnWidth = columnWidth;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Boolean getIsDimension() {
        return isDimension;
    }

    public void setIsDimension(Boolean isDimension) {
        this.isDimension = isDimension;
    }
}
