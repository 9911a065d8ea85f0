// Stand-in for the shared library's SWCShowFormServiceHelper.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.form.ShowType;

import kd.bos.form.FormShowParameter;

import java.util.List;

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

    /** The operation result dialog: its title, summary and the failed rows' messages. */
    public static FormShowParameter getOperationResultParameter(String operateName, String message, List<String> failList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbp_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(operateName);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("failList", failList);
        return parameter;
    }
}
