// Stand-in for the host platform's AdvContainer: a collapsible panel.
package kd.bos.form.container;

public class AdvContainer extends Container {
}
