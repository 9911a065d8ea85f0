// Stand-in for the host platform's common date filter column.
package kd.bos.filter;

public class CommonDateFilterColumn extends CommonFilterColumn {
    private String defaultDateRange;

    public CommonDateFilterColumn() {
    }

    public CommonDateFilterColumn(String fieldName) {
        super(fieldName);
    }

    public String getDefaultDateRange() {
        return defaultDateRange;
    }

    public void setDefaultDateRange(String defaultDateRange) {
        this.defaultDateRange = defaultDateRange;
    }
}
