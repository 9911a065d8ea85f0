// Stand-in for the host platform's AmountEdit.
package kd.bos.form.field;

public class AmountEdit extends kd.bos.form.control.Control {
}
