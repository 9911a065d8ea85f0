/*
 * Marks the selected pay details paid one at a time, storing each on its own. A detail that fails
 * the check gets the same fixed error and stays unchanged.
 */
package kd.swc.hsas.opplugin.paydetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 发放明细完成付款：待付款、未生成代发单、未停缓发且未终止发放的明细置为已付款，其余记为失败
 */
public class PayDetailPayrollOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        for (DynamicObject detail : e.getDataEntities()) {
            String onHold = detail.getString("onholdstatus");
            // All five conditions must hold: paystate is unpaid, no agency bill was generated, and
            // onholdstatus is none of the on-hold, stop-pay or abandon codes. An empty
            // onholdstatus passes, since it matches none of them.
            boolean payable = PayStateEnum.UNPAY.getCode().equals(detail.getString("paystate"))
                && AgencyPayStateEnum.NOT_GENERATE.getCode().equals(detail.getString("agencypaystate"))
                && !String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHold)
                && !String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHold)
                && !String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(onHold);
            if (!payable) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(ResManager.loadKDString(
                    "只可对付款状态为待付款且未生成代发单且未停缓发且未终止发放的明细操作完成付款。", "PayDetailPayrollOp_0", "swc-hsas-opplugin"), detail.getPkValue()));
                continue;
            }
            detail.set("paystate", PayStateEnum.PAID.getCode());
            helper.updateOne(detail);
        }
    }
}
