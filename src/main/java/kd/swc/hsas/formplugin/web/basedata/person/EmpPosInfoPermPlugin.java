/*
 * Guards the view-history and modify operations of the position record form by checking the
 * current user's permission item on hsas_empposinfo. A failed check cancels the operation and
 * shows a localized no-permission tip, while any other operation key passes through unchecked.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class EmpPosInfoPermPlugin extends AbstractBasePlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        switch (opKey) {
            case "viewhis":
                //查看历史
                String idCheckHis = "0=KX5+QZ1K6A";
                boolean hasCheckhisPerm = checkPermission(idCheckHis,
                        ResManager.loadKDString("查看历史", "EmpPosInfoPermPlugin_0", "swc-hsas-formplugin", new Object[0]));
                if(!hasCheckhisPerm){
                    args.setCancel(true);
                    this.getView().showErrorNotification(
                        SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("查看历史", "EmpPosInfoPermPlugin_0",
                            "swc-hsas-formplugin", new Object[0])));
                    return;
                }
                break;
            // Modify after audit and plain modify share one permission item, so a user granted
            // modify can also modify an audited record.
            case "modifyafteraudit":
            case "modify":
              //修改
                String idEmpPosModify = "4715a0df000000ac";
                boolean hasPermEdit = checkPermission(idEmpPosModify,
                    ResManager.loadKDString("修改", "EmpPosInfoPermPlugin_1", "swc-hsas-formplugin", new Object[0]));
                if(!hasPermEdit){
                    args.setCancel(true);
                    this.getView()
                        .showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("修改",
                            "EmpPosInfoPermPlugin_1", "swc-hsas-formplugin", new Object[0])));
                    return;
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * The current request's user id is checked for the item on the hsas_empposinfo entity under
     * the fixed app number; opName does not enter the lookup.
     */
    private boolean checkPermission(String permItemId, String opName) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        return SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_empposinfo", permItemId);
    }

}
