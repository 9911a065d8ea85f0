// Stand-in for the shared library's s w c show form service helper.
package kd.swc.hsbp.business.servicehelper;

public class SWCShowFormServiceHelper {

    /** The modal that asks for the end date of an invalidation; it returns the chosen Date when confirmed. */
    public static kd.bos.form.FormShowParameter getBsledConfirmFormShowParameter(String title, String tips, boolean showTips,
        kd.bos.form.CloseCallBack callBack) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("hsbp_bsledconfirm");
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("tips", showTips ? tips : null);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }

    /** The modal summary of a batch operation: title, summary and one message per failed row. */
    public static kd.bos.form.FormShowParameter getOperationResultParameter(String title, String message, java.util.List<String> errors) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("hsbp_operationresult");
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("errors", errors);
        return parameter;
    }
}
