// Stand-in for the host platform's OperationColumn.
package kd.bos.form.control;

public class OperationColumn extends kd.bos.form.control.Control {
}
