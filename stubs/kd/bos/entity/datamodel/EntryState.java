// Stand-in for the host platform's client state of an entry grid: its selected rows.
package kd.bos.entity.datamodel;

public class EntryState extends kd.bos.form.control.AbstractGrid.GridState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
