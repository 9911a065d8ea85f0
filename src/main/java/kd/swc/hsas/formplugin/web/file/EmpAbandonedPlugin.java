/*
 * Form plugin that stops save and edit operations on an abandoned salary file and hides the
 * post-audit modify button. Before binding, it reads status from the parent view's show parameters
 * and hides the button for status "E". Before the four listed operations, it rechecks abandonment
 * using the parent's empposorgrelid parameter and cancels with a tip when the file is abandoned.
 * Both steps read from the parent view.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.salaryfile.SalaryFileStatusHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 档案废弃
 *
 */
public class EmpAbandonedPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.buttonConceal();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operKey = formOperate.getOperateKey();
        // The four keys share one check; every other operation passes through.
        switch (operKey) {
            case "saveafteraudit":
            case "modifyafteraudit":
            case "formsave":
            case "edit":
                showTips(args);
                break;
            default:
                break;
        }
    }

    /**
     * 重新判断废弃状态，已废弃则取消操作并提示
     *
     * @param args
     */
    private void showTips(BeforeDoOperationEventArgs args) {
        // Checked at each operation, so a file abandoned after the card opened is still caught.
        // The empposorgrelid parameter is cast to Long, so it must be a Long or null.
        if (SalaryFileStatusHelper
            .validateIsAbandonByEmpPosOrgRel((Long)this.getView().getParentView().getFormShowParameter()
                .getCustomParam("empposorgrelid"))) {
            args.setCancel(true);
            this.getView()
                .showTipNotification(ResManager.loadKDString("该档案已废弃，请退出弹窗后再试",
                    "EmpAbandonedPlugin_0", "swc-hsas-formplugin"));
        }
    }

    private void buttonConceal() {
        // 隐藏后变更按钮
        String status = (String)this.getView().getParentView().getFormShowParameter().getCustomParam("status");
        // Only status "E" hides advbar_modifyafteraudit; other statuses leave it visible.
        if (SWCStringUtils.equals(status, "E")) {
            this.getView().setVisible(false, "advbar_modifyafteraudit");
        }
    }

}
