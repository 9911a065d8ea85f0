// Stand-in for the host platform's listener of a list setting its filter.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
