/*
 * Maps the operation key to one source and one target taskstatus. Each selected task in the source
 * status is moved and saved; any other is reported by its number.
 */
package kd.swc.hsas.opplugin.calpayrolltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;

/**
 * 核算任务状态操作：废弃（abandon）、关闭（donothing_finish）、反关闭（donothing_unfinish）。
 * 只有处理中的任务可以废弃或关闭，只有已关闭的任务可以反关闭；不符合的任务以其编号报错。
 */
public class CalPayrollTaskStateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String key = e.getOperationKey();
        // Only donothing_unfinish starts from CLOSED; abandon, donothing_finish and any other key
        // start from PROCESSING.
        String from = "donothing_unfinish".equals(key) ? CalPayrollTaskStateEnum.CLOSED.getCode() : CalPayrollTaskStateEnum.PROCESSING.getCode();
        // abandon leads to DISUSED and donothing_finish to CLOSED; every other key,
        // donothing_unfinish included, leads to PROCESSING.
        String to = "abandon".equals(key) ? CalPayrollTaskStateEnum.DISUSED.getCode()
            : "donothing_finish".equals(key) ? CalPayrollTaskStateEnum.CLOSED.getCode() : CalPayrollTaskStateEnum.PROCESSING.getCode();
        for (DynamicObject target : e.getDataEntities()) {
            DynamicObject task = helper.queryOne(target.getPkValue());
            // A task no longer in the database is skipped with no error.
            if (task == null) {
                continue;
            }
            if (!from.equals(task.getString("taskstatus"))) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(String.format(ResManager.loadKDString("%s：核算任务状态不允许此操作。",
                    "CalPayrollTaskStateOp_0", "swc-hsas-opplugin"), task.getString("number")), target.getPkValue()));
                continue;
            }
            task.set("taskstatus", to);
            helper.updateOne(task);
        }
    }
}
