// Stand-in for the host platform's list column: a control of the list grid bound to a list field; its visibility is a bit mask.
package kd.bos.list;

public class ListColumn extends kd.bos.form.control.Control implements IListColumn {
    private String fieldName;
    private String listFieldKey;
    private int visible = 11;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
        this.fieldName = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey != null ? listFieldKey : fieldName;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
        log("column " + fieldName + " visible " + visible);
    }

    @Override
    public String toString() {
        return getListFieldKey();
    }
}
