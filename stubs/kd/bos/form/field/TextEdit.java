// Stand-in for the host platform's TextEdit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
