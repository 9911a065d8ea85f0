// Stand-in for the host platform's entry grid: selection and row clicks.
package kd.bos.form.control;

import java.util.Map;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void selectRows(int[] rows, int focus) {
        // The focus argument is ignored in this stub, so the focused row stays as it was, while
        // the host's grid also moves the focus to the given row.
        this.selectRows = rows;
    }

    public void setColumnProperty(String column, String property, Object value) {
        log("column " + column + " " + property + "=" + value);
    }

    protected Map<String, Integer> dataIndex;
    protected kd.bos.form.IClientViewProxy clientViewProxy = new host.ClientProxy(this::getView);
    private GridState entryState;
    private boolean splitPage = true;
    private final java.util.Set<Integer> lockedRows = new java.util.TreeSet<>();

    /** The grid's state; its selection is the one the scenario makes (selectRows). */
    public GridState getEntryState() {
        if (entryState == null) {
            entryState = new GridState() {
                @Override
                public int[] getSelectedRows() {
                    return selectRows;
                }

                @Override
                public void setSelectedRows(int[] rows) {
                    selectRows = rows == null ? new int[0] : rows;
                }
            };
        }
        return entryState;
    }

    public void clearEntryState() {
        selectRows = new int[0];
        getEntryState().setFocusRow(-1);
        log("selection cleared");
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void setPageRows(int rows) {
        getEntryState().setPageRows(rows);
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** Rows locked (or unlocked) on the client, by row index. */
    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
        log("locked rows " + lockedRows);
    }

    public java.util.Set<Integer> getLockedRows() {
        return lockedRows;
    }

    protected void focusedRowChanged(int newRow, int oldRow) {
        getEntryState().setFocusRow(newRow);
    }

    protected void firePagerClick(int pageIndex, int pageRows) {
        log("pager " + pageIndex + "/" + pageRows);
    }

    /**
     * Does nothing in this stub, so the data bind listeners added below are never called; the
     * host's grid binds the entry's rows to the client and raises them.
     */
    public void bindData(kd.bos.form.BindingContext bctx) {
    }

    public void confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent e) {
    }

    protected final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperLinkListeners = new java.util.ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A click on a hyperlink cell of the grid: its row becomes the entry's current row. */
    public void hyperLinkClick(String fieldName, int row) {
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(getKey(), row);
        }
        for (kd.bos.form.events.HyperLinkClickListener l : new java.util.ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row));
        }
    }

    private final java.util.List<Control> items = new java.util.ArrayList<>();

    /** The grid's column controls. */
    public java.util.List<Control> getItems() {
        return items;
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        log("cell styles " + styles);
    }

    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> entryBindDataListeners = new java.util.ArrayList<>();

    /** Listeners told when the grid binds a page of rows. */
    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        entryBindDataListeners.add(listener);
    }

    private final java.util.List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new java.util.ArrayList<>();

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public java.util.List<kd.bos.entity.datamodel.events.PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void hideOperateItems(String column, int row, java.util.List<String> operationKeys) {
        host.Journal.log("hide " + column + "[" + row + "] " + operationKeys);
    }

    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public String getEntryKey() {
        return getKey();
    }

    /** The user clicks a row: it becomes the entry's current and selected row, and the row click listeners run. */
    public void rowClick(int row) {
        selectRows(row);
        getModel().setEntryCurrentRowIndex(getKey(), row);
        rowClickListeners.forEach(l -> l.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row)));
    }
}
