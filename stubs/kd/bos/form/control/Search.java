// Stand-in for the host platform's search box: pressing enter gives the text to its listeners.
package kd.bos.form.control;

public class Search extends kd.bos.form.control.Control {
    private final java.util.List<kd.bos.form.control.events.SearchEnterListener> enterListeners = new java.util.ArrayList<>();

    public void addEnterListener(kd.bos.form.control.events.SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user presses enter in the box: the listeners get the text. */
    public void enter(String text) {
        kd.bos.form.control.events.SearchEnterEvent evt = new kd.bos.form.control.events.SearchEnterEvent(this, text);
        for (kd.bos.form.control.events.SearchEnterListener l : new java.util.ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }
}
