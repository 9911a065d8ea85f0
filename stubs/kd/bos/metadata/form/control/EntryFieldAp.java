// Stand-in for the host platform's entry column design: a field of a kind (text, date-time, combo) in an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<EntryFieldAp> {
    private Field field;
    private String fieldKind = "text";

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public String getFieldKind() {
        return fieldKind;
    }

    /** text | datetime | combo | daterange */
    public void setFieldKind(String fieldKind) {
        this.fieldKind = fieldKind;
    }

    @Override
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> map = super.createControl();
        map.put("type", fieldKind);
        return map;
    }

    @Override
    public Control buildRuntimeControl() {
        Control control = "datetime".equals(fieldKind) ? new DateTimeEdit() : "combo".equals(fieldKind) ? new ComboEdit() : new TextEdit();
        control.setKey(getKey());
        return control;
    }
}
