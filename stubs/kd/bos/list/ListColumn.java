// Stand-in for the host platform's list column control: its field and visibility (a bit mask).
package kd.bos.list;

public class ListColumn extends kd.bos.form.control.Control {
    private String fieldName;
    private int visible = 11;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
        log("column " + fieldName + " visible " + visible);
    }
}
