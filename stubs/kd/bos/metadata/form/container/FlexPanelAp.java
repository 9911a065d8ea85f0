// Stand-in for the host platform's flex panel metadata.
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {
}
