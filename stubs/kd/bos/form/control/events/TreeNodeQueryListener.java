// Stand-in for the host platform's TreeNodeQueryListener: a lazy node asks for its children.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
