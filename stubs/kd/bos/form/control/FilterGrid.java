// Stand-in for the host platform's filter grid.
package kd.bos.form.control;

public class FilterGrid extends kd.bos.form.control.Control {

    private String entityNumber;
    private java.util.List<String> filterFieldKeys = new java.util.ArrayList<>();
    private java.util.List<java.util.Map<String, Object>> filterColumns;
    private kd.bos.entity.filter.FilterCondition condition = new kd.bos.entity.filter.FilterCondition();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterFieldKeys(java.util.List<String> keys) {
        this.filterFieldKeys = new java.util.ArrayList<>(keys);
        this.filterColumns = null;
    }

    /** The columns offered: one per filter field key of the entity. */
    public java.util.List<java.util.Map<String, Object>> getFilterColumns() {
        if (filterColumns == null) {
            filterColumns = new java.util.ArrayList<>();
            for (String key : filterFieldKeys) {
                java.util.Map<String, Object> column = new java.util.LinkedHashMap<>();
                column.put("fieldName", key);
                filterColumns.add(column);
            }
        }
        return filterColumns;
    }

    public void setFilterColumns(java.util.List<java.util.Map<String, Object>> columns) {
        this.filterColumns = new java.util.ArrayList<>(columns);
        host.Journal.log("filter columns " + key + " " + columns.stream().map(c -> c == null ? "null" : c.get("fieldName") + ":" + c.get("fieldCaption"))
            .collect(java.util.stream.Collectors.joining(",")));
    }

    public void SetValue(kd.bos.entity.filter.FilterCondition condition) {
        this.condition = condition == null ? new kd.bos.entity.filter.FilterCondition() : condition;
        host.Journal.log("filter " + key + " = " + this.condition.getFilterRow());
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    /** The grid's current state: its condition. */
    public static class FilterGridState {
        private final kd.bos.entity.filter.FilterCondition condition;

        public FilterGridState(kd.bos.entity.filter.FilterCondition condition) {
            this.condition = condition;
        }

        public kd.bos.entity.filter.FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
