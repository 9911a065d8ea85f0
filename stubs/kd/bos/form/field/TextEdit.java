// Stand-in for the host platform's text field: a field control with nothing of its own here.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
