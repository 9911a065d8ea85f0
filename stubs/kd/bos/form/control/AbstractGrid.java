// Stand-in for the host platform's abstract grid.
package kd.bos.form.control;

public class AbstractGrid extends kd.bos.form.control.Control {
}
