// Stand-in for the host platform's grid base: a container with the client's grid state (page, page size, selected and focused rows).
package kd.bos.form.control;

public class AbstractGrid extends kd.bos.form.container.Container {

    /** The client-side state of a grid: page, page size, selection and focused row. */
    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows = 20;
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows == null ? new int[0] : selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }
}
