/*
 * Before the "donothing_abandon" operation runs, checks the person given by the "personid" custom
 * parameter with `PersonSalaryParamCheckHelper`. The result goes into the operation option
 * "checkResult": null when the check passes, otherwise the check's message.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 人员基础信息调整记录list
 */
public class PersonalInfoEntHisControlList extends SWCDataBaseList {

    private static final String DONOTHING_ABANDON = "donothing_abandon";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        // Other operation keys pass through with only the superclass handling and no check.
        if (DONOTHING_ABANDON.equals(formOperate.getOperateKey())) {
            CheckResult checkResult = PersonSalaryParamCheckHelper.getCheckResult((String) getView().getFormShowParameter().getCustomParam("personid"));
            formOperate.getOption().setVariableValue("checkResult", checkResult.isPass() ? null : checkResult.getMessage());
        }
    }
}
