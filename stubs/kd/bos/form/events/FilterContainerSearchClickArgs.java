// Stand-in for the host platform's event of a search in a list's filter panel.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }

    private java.util.Map<String, java.util.List<java.util.Map<String, java.util.List<Object>>>> filterValues = new java.util.HashMap<>();

    /** The search with the values the user entered in the panel (group -> [{FieldName, Value, Compare}]). */
    public FilterContainerSearchClickArgs(Object source, java.util.Map<String, java.util.List<java.util.Map<String, java.util.List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues == null ? new java.util.HashMap<>() : filterValues;
    }

    public java.util.Map<String, java.util.List<java.util.Map<String, java.util.List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
