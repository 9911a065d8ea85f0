// Stand-in for the host platform's field control metadata: its field decides the client type.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
    private Field field;
    private int fieldFontSize;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFieldFontSize(int size) {
        this.fieldFontSize = size;
    }

    public void setFieldForeColor(String color) {
        setForeColor(color);
    }

    @Override
    protected String type() {
        return field == null ? "field" : field.getType();
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null && field.getItems() != null) {
            map.put("items", field.getItems());
        }
        return map;
    }
}
