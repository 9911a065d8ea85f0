// Stand-in for the shared library's SWCShowFormServiceHelper.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.form.ShowType;

import kd.bos.form.FormShowParameter;

import java.util.List;

public class SWCShowFormServiceHelper {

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

    /** The same dialog; the flag asks it to list the failures in a table. */
    public static FormShowParameter getOperationResultParameter(String operateName, String message, List<String> failList, boolean showTable) {
        FormShowParameter parameter = getOperationResultParameter(operateName, message, failList);
        parameter.setCustomParam("showTable", showTable);
        return parameter;
    }

    /** A bill in status A (saved) opens for editing; any other status opens read-only. */
    public static kd.bos.bill.BillOperationStatus getBillOperationStatus(String status) {
        return "A".equals(status) ? kd.bos.bill.BillOperationStatus.EDIT : kd.bos.bill.BillOperationStatus.VIEW;
    }

    public static boolean isExists(Long id, String formId) {
        return host.Store.byId(formId, id) != null;
    }

    /** The bill of a list's focused row, in a new tab. */
    public static kd.bos.base.BaseShowParameter getBaseShowParameter(kd.bos.list.IListView listView) {
        kd.bos.base.BaseShowParameter parameter = new kd.bos.base.BaseShowParameter();
        parameter.setFormId(listView.getBillFormId());
        parameter.setPkId(listView.getFocusRowPkId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /** The operation confirm dialog: the messages listed, continue or not; its close answers the callback. */
    public static FormShowParameter getOperationConfirmParameter(kd.bos.form.CloseCallBack closeCallBack, String operateName, String title,
        List<String> messages, boolean showContinue) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbp_operationconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(operateName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages);
        parameter.setCustomParam("showContinue", showContinue);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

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
}
