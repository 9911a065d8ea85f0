// Stand-in for the host platform's toolbar: a control whose item clicks go to its listeners.
package kd.bos.form.control;

public class Toolbar extends Control {
}
