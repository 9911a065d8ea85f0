// Stand-in for the host platform's bill status: how a bill form opens.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, AUDIT, SUBMIT;

    public int getValue() {
        return ordinal();
    }
}
