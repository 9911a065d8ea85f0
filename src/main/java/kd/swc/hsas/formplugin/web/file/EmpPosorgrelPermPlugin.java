/*
 * Checks permissions before the history-view and edit operations, and resets the view after
 * successful saves. Before viewhis, modify or modifyafteraudit runs, it checks the current user's
 * permission on a fixed permission item and entity. A missing permission cancels the operation
 * with an error tip. After a successful donothing or saveafteraudit, the view returns to view
 * status and is refreshed.
 */
package kd.swc.hsas.formplugin.web.file;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 工作经历档案权限控制plugin
 */
public class EmpPosorgrelPermPlugin extends AbstractListPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) (args.getSource());
        String opKey = formOperate.getOperateKey();
        //校验权限
        switch (opKey) {
            // viewhis is checked against the history entity.
            case "viewhis":
                //权限id="档案内历史查看"
                String id_salaryfileview = "0=KX5+R0OZPM";
                boolean hasCheckhisPerm = checkPermission(id_salaryfileview, ResManager.loadKDString("档案内历史查看", "EmpPosorgrelPermPlugin_0",
                        "swc-hsas-formplugin", new Object[]{}), "hsas_empposorgrelhis");
                if (!hasCheckhisPerm) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("档案内历史查看", "EmpPosorgrelPermPlugin_0",
                            "swc-hsas-formplugin", new Object[]{})));
                }
                break;
            // Both edit keys share one permission item and the entry-history entity.
            case "modifyafteraudit":
            case "modify":
                //权限id="档案内任职编辑"
                String id_edit = "0=KX5+R0P+CV";
                boolean hasPerm_edit = checkPermission(id_edit, ResManager.loadKDString("档案内任职编辑", "EmpPosorgrelPermPlugin_1",
                        "swc-hsas-formplugin", new Object[]{}), "hsas_empposorgrel_enthis");
                if (!hasPerm_edit) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("档案内任职编辑", "EmpPosorgrelPermPlugin_1",
                            "swc-hsas-formplugin", new Object[]{})));
                }
                break;
            default:
                break;
        }


    }

    private boolean checkPermission(String permItemId, String opName, String entryName) {
        // The user id comes from the current request context.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The result depends on the user, a fixed app key, the given entity name and the
        // permission item id.
        return SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", entryName, permItemId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "donothing":
            case "saveafteraudit":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // The view is set to view status, refreshed to reload the saved data, and
                    // sendFormAction pushes these changes to the client.
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView());
                }
                break;
            default:
        }
    }
}
