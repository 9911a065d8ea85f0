// Stand-in for the host platform's parameters of a base-data form to show.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {

    public void setBillStatus(kd.bos.bill.BillOperationStatus status) {
        setStatus(kd.bos.bill.OperationStatus.valueOf(status == kd.bos.bill.BillOperationStatus.ADDNEW ? "ADDNEW"
            : status == kd.bos.bill.BillOperationStatus.EDIT ? "EDIT" : "VIEW"));
    }
}
