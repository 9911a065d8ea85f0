// Stand-in for the host platform's form root control: the form's top container, keyed by the form id.
package kd.bos.form.container;

public class FormRoot extends Container {
}
