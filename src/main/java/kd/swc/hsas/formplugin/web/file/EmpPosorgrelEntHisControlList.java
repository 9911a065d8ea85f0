/*
 * Guards the abandon operation of an employment-history list before it runs. It runs three checks
 * in order: whether the record's file is already abandoned, then passing a data-source marker to
 * the operation, then checking the person's salary parameters. A failing check cancels the
 * operation and shows a tip.
 */
package kd.swc.hsas.formplugin.web.file;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileStatusHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 控制工作经历档案内历史的操作
 *
 */
public class EmpPosorgrelEntHisControlList extends SWCDataBaseList {
    private static final String DONOTHING_ABANDON = "donothing_abandon";//废弃按钮

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        validateStatusDataSource(args, formOperate);//校验输入指令来源
    }

    //校验输入指令来源
    private void validateStatusDataSource(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // Only the abandon key is guarded, and every other operation passes through unchanged. The
        // abandoned check reads the record id from the custom parameters of the view two levels
        // up.
        if (DONOTHING_ABANDON.equals(formOperate.getOperateKey())) {
            // 档案已是废弃状态时不允许再操作
            if (SalaryFileStatusHelper.validateIsAbandonByEmpPosOrgRel((Long) getView().getParentView().getParentView().getFormShowParameter().getCustomParam(
                    "empposorgrelid")))
            {
                // After cancelling, this view is refreshed and the parent view's pending actions
                // are sent, so both show the current state.
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("该档案已废弃，不能操作",
                        "EmpPosorgrelEntHisControlList_0", "swc-hsas-formplugin", new Object[0]));
                getView().invokeOperation("refresh");
                getView().sendFormAction(getView().getParentView());
                return;
            }
            // The data source is read from the page cache of the view four levels up. When that
            // ancestor is absent, the operation option is left unset.
            IFormView parentView = getView().getParentView().getParentView().getParentView().getParentView();
            if(parentView != null){
                String dataSource = (String) parentView.getPageCache().get("datasource");
                formOperate.getOption().setVariableValue("datasource",dataSource);
            }
            // The person id comes from this view's own custom parameters.
            CheckResult checkResult = PersonSalaryParamCheckHelper.getCheckResult((String) this.getView().getFormShowParameter().getCustomParam("personid"));
            if (!checkResult.isPass()) {
                StringBuilder sb = new StringBuilder(checkResult.getMessage());
                // The check message loses its final character before the suffix is appended, so
                // the suffix follows the message text directly.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(ResManager.loadKDString(",此处不能废弃。",
                        "PersonalInfoEntHisControlList_0", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                getView().showTipNotification(sb.toString());
            }
        }
    }
}
