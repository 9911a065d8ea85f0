// Stand-in for the host platform's DateRangeEdit: a start/end date pair.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    private String startDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String key) {
        this.startDateFieldKey = key;
    }
}
