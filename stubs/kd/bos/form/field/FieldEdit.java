// Stand-in for the host platform's field control: field and entry keys, must-input and focus (to the journal), and its value on the row being bound.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        log("mustInput " + mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getFieldKey() {
        return fieldKey != null ? fieldKey : key;
    }

    private String entryKey;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /** The value of this field on the row being bound. */
    public Object getBindingValue(kd.bos.form.BindingContext bctx) {
        Object row = bctx.getDataEntity();
        return row instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) row).get(getFieldKey()) : null;
    }

    private String fieldKey;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFocus(boolean focus) {
        log("focus " + focus);
    }
}
