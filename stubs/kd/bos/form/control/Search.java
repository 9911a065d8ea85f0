// Stand-in for the host platform's Search.
package kd.bos.form.control;

public class Search extends kd.bos.form.control.Control {
}
