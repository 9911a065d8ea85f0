// Stand-in for the host platform's Search.
package kd.bos.form.control;

public class Search extends kd.bos.form.control.Control {
    private final java.util.List<kd.bos.form.control.events.SearchEnterListener> enterListeners = new java.util.ArrayList<>();

    public void addEnterListener(kd.bos.form.control.events.SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** A user's search: the text goes to the enter listeners. */
    public void search(String text) {
        kd.bos.form.control.events.SearchEnterEvent evt = new kd.bos.form.control.events.SearchEnterEvent(this, text);
        new java.util.ArrayList<>(enterListeners).forEach(l -> l.search(evt));
    }
}
