// Stand-in for the host platform's FilterGrid.
package kd.bos.form.control;

public class FilterGrid extends kd.bos.form.control.Control {
    private final FilterGridState filterGridState = new FilterGridState();
    private java.util.List<java.util.Map<String, Object>> filterColumns = new java.util.ArrayList<>();
    private String entityNumber;

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void setFilterColumns(java.util.List<java.util.Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        host.Journal.log("filterColumns " + getKey() + " " + filterColumns.stream().map(m -> m.get("fieldName") + "=" + m.get("fieldCaption")).collect(java.util.stream.Collectors.toList()));
    }

    public java.util.List<java.util.Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void SetValue(kd.bos.entity.filter.FilterCondition condition) {
        filterGridState.setState(condition);
    }

    /** A user's filter: rows of field, comparison and value. */
    public void enter(kd.bos.entity.filter.FilterCondition condition) {
        filterGridState.setState(condition);
    }

    /** What the user has entered in the grid. */
    public static class FilterGridState {
        private kd.bos.entity.filter.FilterCondition filterCondition = new kd.bos.entity.filter.FilterCondition();

        public kd.bos.entity.filter.FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setState(kd.bos.entity.filter.FilterCondition condition) {
            this.filterCondition = condition == null ? new kd.bos.entity.filter.FilterCondition() : condition;
        }
    }
}
