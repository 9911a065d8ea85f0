package kd.swc.hsas.business.person;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

/**
 * EmpPosInfoAndOrgRelCommonHelper
 */
public class EmpPosInfoAndOrgRelCommonHelper {

    /** A page opened for view under an add form is switched to adding. */
    public static void addNewWhenViewStatus(IFormView view) {
        if (view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            view.setStatus(OperationStatus.ADDNEW);
        }
    }
}
