/*
 * Adds the salary-parameter check to a person history list: before the "donothing_abandon"
 * operation, it checks the person from the "personid" custom parameter and stores the outcome in
 * the operation's "checkResult" variable without cancelling anything.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * kd.swc.hsas.formplugin.web.basedata.person.PersonalInfoHisControlList
 * 子表单-人员信息历史控制
 */
public class PersonalInfoHisControlList extends SWCDataBaseList {

    private static final String DONOTHING_ABANDON = "donothing_abandon";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (DONOTHING_ABANDON.equals(formOperate.getOperateKey())) {
            // 检查人员是否需要维护薪酬相关参数
            CheckResult result = PersonSalaryParamCheckHelper.getCheckResult((String) this.getView().getFormShowParameter().getCustomParam("personid"));
            // Null means the check passed; otherwise the variable holds the failure message, so
            // code reading it can tell the two cases apart.
            String result2 = null;
            if (!result.isPass()) {
                result2 = result.getMessage();
            }
            formOperate.getOption().setVariableValue("checkResult", result2);
        }
    }
}
