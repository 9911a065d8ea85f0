// Stand-in for the host platform's FieldTip: a validation tip under a field, journalled by showFieldTip.
package kd.bos.form;

public class FieldTip {
    private boolean success;
    private String fieldKey;
    private String tip;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getTip() { return tip; }
    public void setTip(String tip) { this.tip = tip; }

    @Override
    public String toString() {
        return fieldKey + (success ? " ok" : ": " + tip);
    }
}
