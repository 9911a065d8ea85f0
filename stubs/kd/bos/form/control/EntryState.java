// Stand-in for the host platform's client state of an entry grid: the selected rows.
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows == null ? new int[0] : selectedRows.clone();
    }

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }
}
