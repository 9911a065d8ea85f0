package kd.swc.hsas.business.person;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

/**
 * EmpPosInfoAndOrgRelCommonHelper
 */
public class EmpPosInfoAndOrgRelCommonHelper {
    /**
     * An employment card opened for viewing under an add page is switched to a new record being entered; the new
     * record takes the person and salary file of the page it is added from (custom params "personid", "salaryfileid").
     */
    public static void addNewWhenViewStatus(IFormView view) {
        if (view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            view.setStatus(OperationStatus.ADDNEW);
        }
        Object personId = view.getFormShowParameter().getCustomParam("personid");
        if (personId != null && view.getModel().getValue("person") == null) {
            view.getModel().setValue("person", personId);
        }
        Object salaryFileId = view.getFormShowParameter().getCustomParam("salaryfileid");
        if (salaryFileId != null && view.getModel().getValue("salaryfile") == null) {
            view.getModel().setValue("salaryfile", salaryFileId);
        }
    }
}
