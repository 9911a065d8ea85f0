// Stand-in for the host platform's filter-container set-up: its common and fast filter columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends java.util.EventObject {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source) {
        super(source);
        this.filterContainerInitEvent = new FilterContainerInitEvent(source);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public List<FilterColumn> getFastFilterColumns() {
        return filterContainerInitEvent.getFastFilterColumns();
    }

    public FilterColumn getFilterColumn(String fieldName) {
        List<FilterColumn> all = new ArrayList<>(getCommonFilterColumns());
        all.addAll(getFastFilterColumns());
        return all.stream().filter(c -> fieldName.equals(c.getFieldName())).findFirst().orElse(null);
    }
}
