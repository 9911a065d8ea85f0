// Stand-in for the host platform's amount field: a decimal field whose total may show in the grid's footer.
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
