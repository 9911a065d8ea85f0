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
}
