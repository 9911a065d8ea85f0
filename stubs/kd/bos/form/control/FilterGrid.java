// Stand-in for the host platform's filter grid: its columns and the condition the user has entered.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends kd.bos.form.control.Control {
    private final FilterGridState state = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** Shows a condition in the grid (a copy, as the client would hold it). */
    public void SetValue(FilterCondition condition) {
        String json = kd.bos.dataentity.serialization.SerializationUtils.toJsonString(condition);
        state.condition = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, FilterCondition.class);
        log("filter " + state.condition.getFilterRow());
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        List<Object> names = new ArrayList<>();
        filterColumns.forEach(c -> names.add(c == null ? null : c.get("fieldName") + "(" + c.get("fieldCaption") + ")"));
        log("columns " + names);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }

        public void setState(FilterCondition condition) {
            this.condition = condition == null ? new FilterCondition() : condition;
        }
    }

    private java.util.List<String> filterFieldKeys = new java.util.ArrayList<>();

    /** The fields offered as filter columns: one column per key, in order. */
    public void setFilterFieldKeys(java.util.List<String> keys) {
        this.filterFieldKeys = new java.util.ArrayList<>(keys);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String key : keys) {
            Map<String, Object> column = new java.util.LinkedHashMap<>();
            column.put("fieldName", key);
            columns.add(column);
        }
        this.filterColumns = columns;
    }
    /** A user's filter: rows of field, comparison and value. */
    public void enter(FilterCondition condition) {
        state.setState(condition);
    }
}
