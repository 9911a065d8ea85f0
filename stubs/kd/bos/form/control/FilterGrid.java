// Stand-in for the host platform's FilterGrid.
package kd.bos.form.control;

public class FilterGrid extends kd.bos.form.control.Control {
}
