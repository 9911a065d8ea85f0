/*
 * Edit plugin for personal info. It puts the form back into view mode and refreshes it after a
 * successful "saveafteraudit", "cancel" or "donothing" operation. It also handles two
 * advanced-toolbar items: starting the change process clears the "bsled" field, and cancelling it
 * performs the same view-mode reset and refresh.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class PersonalInfoEdit extends SWCDataBaseEdit {
    private static final String ADVBAR_MODIFYAFTERAUDIT = "advbar_modifyafteraudit";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate oprete = (FormOperate) args.getSource();
        switch (oprete.getOperateKey()) {
            case "saveafteraudit":
            case "cancel":
            case "donothing":
                // The reset happens only on success; a failed operation leaves the form in its
                // current status so the user can correct the data.
                if(args.getOperationResult().isSuccess()) {
                    getView().setStatus(OperationStatus.VIEW);
                    getView().invokeOperation("refresh");
                    getView().sendFormAction(getView());//刷新清单中的单据状态
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The advanced toolbar is registered so that `itemClick` receives the change and
        // cancel-change items.
        this.addItemClickListeners("advtoolbar");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            case ADVBAR_MODIFYAFTERAUDIT://变更流程
                // The "bsled" field is emptied when the change process starts, before the user
                // edits the record.
                getModel().setValue("bsled", null);
                break;
            case "advbar_cancelafteraudit"://取消变更流程
                getView().setStatus(OperationStatus.VIEW);
                getView().invokeOperation("refresh");
                getView().sendFormAction(getView());
                break;
            default:
                break;
        }
    }
}
