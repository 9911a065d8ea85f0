package kd.swc.hsas.business.person;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

/**
 * EmpPosInfoAndOrgRelCommonHelper
 */
public class EmpPosInfoAndOrgRelCommonHelper {
    /** An employment card opened for viewing under an add page is switched to a new record being entered. */
    public static void addNewWhenViewStatus(IFormView view) {
        if (view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            view.setStatus(OperationStatus.ADDNEW);
        }
    }
}
