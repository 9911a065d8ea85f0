// Stand-in for the host platform's filter container control: it keeps its init listeners and, on the host's filterInit step, hands them the common filter columns and journals the combo lists they set.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;

public class FilterContainer extends Control {
    protected final List<FilterContainerInitListener> initListeners = new ArrayList<>();

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    /** The host sets the container up: each listener may change the columns; their options are journaled. */
    public void init() {
        FilterContainerInitEvent evt = new FilterContainerInitEvent(this);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(evt);
        }
        for (FilterColumn column : evt.getCommonFilterColumns()) {
            log(column.getFieldName() + " " + column.getComboItems());
        }
    }
}
