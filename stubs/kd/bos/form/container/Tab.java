// Stand-in for the host platform's Tab.
package kd.bos.form.container;

public class Tab extends kd.bos.form.container.Container {
}
