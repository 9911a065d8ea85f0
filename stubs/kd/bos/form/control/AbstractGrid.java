// Stand-in for the host platform's AbstractGrid.
package kd.bos.form.control;

public class AbstractGrid extends kd.bos.form.control.Control {
    /** The selection of a grid on the client. */
    public static class GridState {
        private final int[] selectedRows;

        public GridState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public Integer getFocusRow() {
            return selectedRows.length == 0 ? null : selectedRows[0];
        }
    }
}
