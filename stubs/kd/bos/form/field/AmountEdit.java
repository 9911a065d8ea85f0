// Stand-in for the host platform's amount edit.
package kd.bos.form.field;

public class AmountEdit extends kd.bos.form.control.Control {
}
