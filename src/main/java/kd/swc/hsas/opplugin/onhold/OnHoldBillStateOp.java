/*
 * Applies one state change, chosen by the operation key, to each selected on-hold bill. The bill
 * is reloaded, then apply checks it and changes it in memory, and it is stored only when apply
 * returns no message. A non-null message leaves the bill unsaved and records the error against the
 * selected pk. A key other than the four handled passes through apply unchanged, and the reloaded
 * bill is stored as it was.
 */
package kd.swc.hsas.opplugin.onhold;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The on-hold bill list's operations on hsas_onholdbill: submit (saved bill, billstatus A, becomes effective C),
 * release and stop pay (an effective bill on hold becomes released / stopped), undo (a released or stopped bill
 * is on hold again). A bill not in the state its operation starts from fails with its person's name.
 */
public class OnHoldBillStateOp extends AbstractOperationServicePlugIn {

    /**
     * Resource project used for every localized error text in apply.
     */
    private static final String APP = "swc-hsas-opplugin";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        for (DynamicObject target : e.getDataEntities()) {
            // Works on the stored copy rather than the passed entity, so the checks see the
            // persisted status; a pk with no stored bill is skipped without an error.
            DynamicObject bill = helper.queryOne(target.getPkValue());
            if (bill == null) {
                continue;
            }
            String error = apply(e.getOperationKey(), bill);
            if (error != null) {
                // The message is prefixed with the person's name as "name：message" and keyed to
                // the selected pk.
                getOperationResult().addErrorInfo(new OperateErrorInfo(String.format("%s：%s", bill.getString("person.name"), error), target.getPkValue()));
                continue;
            }
            helper.updateOne(bill);
        }
    }

    /**
     * Returns null after setting the new value on bill, or the error text with bill left
     * untouched; the caller decides whether to store it.
     */
    private static String apply(String key, DynamicObject bill) {
        int status = bill.getInt("status");
        // Effective means billstatus C; any other billstatus lets submit go ahead.
        boolean effective = "C".equals(bill.getString("billstatus"));
        switch (key) {
            case "donothing_submit":
                if (effective) {
                    return ResManager.loadKDString("停缓发记录已生效。", "OnHoldBillStateOp_0", APP);
                }
                bill.set("billstatus", "C");
                return null;
            case "donothing_release":
            case "donothing_stoppay":
                // Release and stop pay share one check: the bill must be effective and its status
                // must be the on-hold code.
                if (!effective || status != OnHoldStatusEnum.STATUS_ONHOLD.getCode()) {
                    return ResManager.loadKDString("只有已生效的缓发记录才能解薪或终止发放。", "OnHoldBillStateOp_1", APP);
                }
                // The new code is stored as a string; release writes the release code, stop pay
                // the stop-pay code.
                bill.set("status", String.valueOf("donothing_release".equals(key) ? OnHoldStatusEnum.STATUS_RELEASE.getCode()
                    : OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
                return null;
            case "donothing_undo":
                // Undo does not look at billstatus; any bill in release or stop-pay status goes
                // back to on hold.
                if (status != OnHoldStatusEnum.STATUS_RELEASE.getCode() && status != OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                    return ResManager.loadKDString("只有已解薪或已终止发放的记录才能撤销。", "OnHoldBillStateOp_2", APP);
                }
                bill.set("status", String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
                return null;
            default:
                return null;
        }
    }
}
