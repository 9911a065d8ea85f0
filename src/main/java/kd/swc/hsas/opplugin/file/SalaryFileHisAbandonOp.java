package kd.swc.hsas.opplugin.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * "donothing_abandon" of the history versions of a salary file's sub-tables: a version is marked
 * abandoned (datastatus -1). An abandoned version cannot be abandoned again, and the effective
 * version (datastatus 1) only when the caller asks to delete the current version (option
 * "deleteCurrentVersion"). Refusals are validation errors of the version.
 */
public class SalaryFileHisAbandonOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean deleteCurrent = "true".equals(getOption().getVariableValue("deleteCurrentVersion", "false"));
        ValidateResult refused = new ValidateResult();
        for (DynamicObject data : e.getDataEntities()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(data.getDataEntityType().getName());
            DynamicObject version = helper.queryOne(data.getPkValue());
            if (version == null) {
                continue;
            }
            String status = version.getString("datastatus");
            String message = null;
            if ("-1".equals(status)) {
                message = ResManager.loadKDString("该版本已废弃。", "SalaryFileHisAbandonOp_0", "swc-hsas-opplugin");
            } else if ("1".equals(status) && !deleteCurrent) {
                message = ResManager.loadKDString("生效中的版本不能废弃。", "SalaryFileHisAbandonOp_1", "swc-hsas-opplugin");
            }
            if (message != null) {
                OperateErrorInfo info = new OperateErrorInfo(message, version.getPkValue());
                refused.getAllErrorInfo().add(info);
                continue;
            }
            version.set("datastatus", "-1");
            helper.updateOne(version);
        }
        if (!refused.getAllErrorInfo().isEmpty()) {
            getOperationResult().getValidateResult().getValidateErrors().add(refused);
        }
    }
}
