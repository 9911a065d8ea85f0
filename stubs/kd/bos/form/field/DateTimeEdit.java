// Stand-in for the host platform's DateTimeEdit.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
