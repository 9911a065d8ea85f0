// Stand-in for the host platform's filter grid.
package kd.bos.form.control;

public class FilterGrid extends kd.bos.form.control.Control {
}
