// Stand-in for the host platform's date time edit.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
