// Stand-in for the host platform's AmountEdit.
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {

    private int summary;

    /** 1 when the grid shows this amount's total in its footer. */
    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
