// Stand-in for the host platform's date edit.
package kd.bos.form.field;

public class DateEdit extends kd.bos.form.control.Control {
}
