// Stand-in for the host platform's entry grid: selection and row clicks.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public void selectRows(int[] rows, int focus) {
        this.selectRows = rows;
    }

    public void setColumnProperty(String column, String property, Object value) {
        log("column " + column + " " + property + "=" + value);
    }

    private final java.util.List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new java.util.ArrayList<>();

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public java.util.List<kd.bos.entity.datamodel.events.PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }

    /** Forgets the client's selection. */
    public void clearEntryState() {
        selectRows(new int[0]);
    }

    public void hideOperateItems(String column, int row, java.util.List<String> operationKeys) {
        host.Journal.log("hide " + column + "[" + row + "] " + operationKeys);
    }
}
