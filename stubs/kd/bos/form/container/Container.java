// Stand-in for the host platform's Container.
package kd.bos.form.container;

public class Container extends kd.bos.form.control.Control {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        host.Journal.log("collapse " + getKey() + "=" + collapse);
    }

    public boolean isCollapse() {
        return collapse;
    }

    private final java.util.List<kd.bos.form.control.Control> items = new java.util.ArrayList<>();

    /** The controls inside this container (a grid's columns). */
    public java.util.List<kd.bos.form.control.Control> getItems() {
        return items;
    }
}
