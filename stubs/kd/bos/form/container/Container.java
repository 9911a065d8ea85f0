// Stand-in for the host platform's container control: the controls inside it; collapsing goes to the journal.
package kd.bos.form.container;

public class Container extends kd.bos.form.control.Control {

    private final java.util.List<kd.bos.form.control.Control> items = new java.util.ArrayList<>();

    /** The controls inside this container (a grid's columns). */
    public java.util.List<kd.bos.form.control.Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        log("collapse " + collapse);
    }
}
