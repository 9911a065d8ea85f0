// Stand-in for the host platform's date field: a date-time field with nothing of its own here.
package kd.bos.form.field;

public class DateEdit extends DateTimeEdit {
}
