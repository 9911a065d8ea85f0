// Stand-in for the host platform's date-range field metadata: one field over a start-date and an end-date property.
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String key) {
        this.startDateFieldKey = key;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String key) {
        this.endDateFieldKey = key;
    }
}
