// Stand-in for the shared library's SWCShowFormServiceHelper.
package kd.swc.hsbp.business.servicehelper;

public class SWCShowFormServiceHelper {
    /** The host's operation-result form (bos_operationresult) with a title, a message and the failure lines. */
    public static kd.bos.form.FormShowParameter getOperationResultParameter(String operateName, String message, java.util.List<String> failList) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("title", operateName);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("failList", failList);
        return parameter;
    }
}
