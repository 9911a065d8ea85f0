// Stand-in for the host platform's date-time field: a field control with nothing of its own here.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
