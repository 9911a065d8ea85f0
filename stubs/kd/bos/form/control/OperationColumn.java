// Stand-in for the host platform's operation column.
package kd.bos.form.control;

public class OperationColumn extends kd.bos.form.control.Control {
}
