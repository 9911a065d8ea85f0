// Stand-in for the host platform's decimal field: a field control and the field that holds its currency (or unit).
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {

    private String controlPropName;

    /** The field that holds this amount's currency (or unit). */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
