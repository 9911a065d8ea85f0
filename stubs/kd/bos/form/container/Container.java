// Stand-in for the host platform's Container.
package kd.bos.form.container;

public class Container extends kd.bos.form.control.Control {
    public void setCollapse(boolean collapse) {
        log("collapse " + collapse);
    }
}
