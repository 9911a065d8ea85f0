// Stand-in for the shared library's s w c show form service helper.
package kd.swc.hsbp.business.servicehelper;

public class SWCShowFormServiceHelper {

    /** A bill in status A (saved) opens for editing; any other status opens read-only. */
    public static kd.bos.bill.BillOperationStatus getBillOperationStatus(String status) {
        return "A".equals(status) ? kd.bos.bill.BillOperationStatus.EDIT : kd.bos.bill.BillOperationStatus.VIEW;
    }

    /** The operation-result dialog: the operation's name, a summary title and the failure messages. */
    public static kd.bos.form.FormShowParameter getOperationResultParameter(String operateName, String title, java.util.List<String> failList) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("hbp_operationresult");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("operateName", operateName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("failList", failList);
        return parameter;
    }

    public static boolean isExists(Long id, String formId) {
        return host.Store.byId(formId, id) != null;
    }
}
