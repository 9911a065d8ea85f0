// Stand-in for the host platform's SetFilterListener.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
