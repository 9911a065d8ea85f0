// Stand-in for the host platform's tree node check listener.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
}
