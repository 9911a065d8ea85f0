// Stand-in for the host platform's AbstractGrid.
package kd.bos.form.control;

public class AbstractGrid extends kd.bos.form.control.Control {
}
