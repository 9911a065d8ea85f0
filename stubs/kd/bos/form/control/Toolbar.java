// Stand-in for the host platform's Toolbar.
package kd.bos.form.control;

public class Toolbar extends Control {
}
