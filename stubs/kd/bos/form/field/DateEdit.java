// Stand-in for the host platform's DateEdit.
package kd.bos.form.field;

public class DateEdit extends DateTimeEdit {
}
