// Stand-in for the host platform's TextEdit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    private final kd.bos.entity.property.TextProp property = new kd.bos.entity.property.TextProp();

    public kd.bos.entity.property.TextProp getProperty() {
        property.setName(getKey());
        return property;
    }
}
