// Stand-in for the host platform's OperationColItem: one link of an operation column.
package kd.bos.form.operatecol;

/**
 * Holds a link's key, name, visibility (on by default) and lock flag; the copy constructor copies
 * all four.
 */
public class OperationColItem {
    private String operationKey;
    private String operationName;
    private boolean visible = true;
    private boolean locked;

    public OperationColItem() {
    }

    public OperationColItem(OperationColItem other) {
        this.operationKey = other.operationKey;
        this.operationName = other.operationName;
        this.visible = other.visible;
        this.locked = other.locked;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String toString() {
        return operationKey;
    }

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }
}
