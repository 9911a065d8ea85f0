// Stand-in for the host platform's listener of tab page selection: an empty interface, only its name is needed.
package kd.bos.form.control.events;

public interface TabSelectListener {
}
