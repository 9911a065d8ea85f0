// Stand-in for the host platform's tree view.
package kd.bos.form.control;

public class TreeView extends kd.bos.form.control.Control {
}
