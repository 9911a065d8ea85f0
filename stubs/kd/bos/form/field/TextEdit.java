// Stand-in for the host platform's text edit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
