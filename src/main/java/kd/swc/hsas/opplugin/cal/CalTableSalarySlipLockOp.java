package kd.swc.hsas.opplugin.cal;

import java.util.Collections;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;

/**
 * Operations createsalary/createsalarysall and recoversalary/recoversalaryall of hsas_caltable: they take the
 * task's publish ("paySalarySlip") or recall ("recoverSalarySlip") lock for the calling page; the release or
 * recall itself runs once the user has confirmed, and frees the lock.
 */
public class CalTableSalarySlipLockOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String pageId = getOption().getVariableValue("pageId");
        Long taskId = Long.valueOf(getOption().getVariableValue("taskId"));
        String lockName = e.getOperationKey().startsWith("recover") ? PaySalarySlipHelper.RECOVER_LOCK : PaySalarySlipHelper.PAYING_LOCK;
        PaySalarySlipHelper.salarySlipLock(pageId, Collections.singletonList(taskId), lockName);
    }
}
