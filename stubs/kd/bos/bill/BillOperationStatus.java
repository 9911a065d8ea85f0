// Stand-in for the host platform's status a bill form opens in.
// Stand-in for the host platform's bill status of a shown bill.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT

}
