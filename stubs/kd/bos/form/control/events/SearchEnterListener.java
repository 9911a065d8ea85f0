// Stand-in for the host platform's listener of enter in a search box: it gets the text searched for.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {
    }
}
