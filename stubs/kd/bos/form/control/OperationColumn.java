// Stand-in for the host platform's operation column of a list: its links, and of one row's links those that show.
package kd.bos.form.control;

public class OperationColumn extends kd.bos.form.container.Container {

    private final java.util.List<kd.bos.form.operatecol.OperationColItem> operationColItems = new java.util.ArrayList<>();

    public java.util.List<kd.bos.form.operatecol.OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    /** The links of one row as the client receives them: the visible ones. */
    public java.util.List<kd.bos.form.operatecol.OperationColItem> getBindingOperationColItems(java.util.List<kd.bos.form.operatecol.OperationColItem> items) {
        java.util.List<kd.bos.form.operatecol.OperationColItem> shown = new java.util.ArrayList<>();
        for (kd.bos.form.operatecol.OperationColItem item : items) {
            if (item.isVisible()) {
                shown.add(item);
            }
        }
        return shown;
    }
}
