// Stand-in for the host platform's combo edit.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
