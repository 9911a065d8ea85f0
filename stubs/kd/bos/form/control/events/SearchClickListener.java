// Stand-in for the host platform's SearchClickListener: the filter panel's search button.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface SearchClickListener {
    void search(EventObject e);
}
