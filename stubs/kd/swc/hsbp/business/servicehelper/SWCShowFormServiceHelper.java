// Stand-in for the shared library's s w c show form service helper.
package kd.swc.hsbp.business.servicehelper;

public class SWCShowFormServiceHelper {
    /** The operation-result dialog with a title, a summary and one line per failure. */
    public static kd.bos.form.FormShowParameter getOperationResultParameter(String title, String message, java.util.List<String> failList) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCaption(title);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("errorMsgs", failList);
        return parameter;
    }
}
