package kd.swc.hsas.opplugin.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Abandons history versions of a person's data (donothing_abandon): the version's datastatus
 * becomes "-2" (abandoned). The list passes the salary-parameter check as variable checkResult: a
 * message there refuses every row with it.
 */
public class PersonHisAbandonOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String refusal = getOption() == null ? null : getOption().getVariableValue("checkResult", null);
        for (DynamicObject version : e.getDataEntities()) {
            if (refusal != null && !refusal.isEmpty() && !"null".equals(refusal)) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(refusal, version.getPkValue()));
            } else {
                version.set("datastatus", "-2");
                SaveServiceHelper.save(new DynamicObject[] {version});
            }
        }
    }
}
