// Stand-in for the host platform's form statuses (add new, edit, view), by their number.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }

    public static OperationStatus forValue(int value) {
        return values()[value];
    }
}
