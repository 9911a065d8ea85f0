// Stand-in for the host platform's entry grid bind data listener.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
