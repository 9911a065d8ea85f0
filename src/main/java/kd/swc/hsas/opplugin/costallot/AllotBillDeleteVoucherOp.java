/*
 * Collects the selected bills' ids and loads, in one query, every voucher whose sourcebill is
 * among them. The vouchers are split by billstatus into deletable and refused, and the deletable
 * ones are deleted in one call. Refusals are reported as one validation entry. The result's
 * success ids are then set to the deleted voucher ids rather than the bill ids.
 */
package kd.swc.hsas.opplugin.costallot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.costallot.AllotBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * deletevoucher of an allocation bill: deletes the bills' vouchers (gl_voucher by sourcebill). A voucher
 * already audited (C) or posted (E) stays and is reported. The successful rows of the result are the
 * deleted vouchers' ids.
 */
public class AllotBillDeleteVoucherOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            billIds.add(bill.getLong("id"));
        }
        SWCDataServiceHelper voucherHelper = new SWCDataServiceHelper(AllotBillHelper.VOUCHER);
        // A bill with no voucher adds nothing here and produces no error.
        DynamicObject[] vouchers = voucherHelper.query(null, new QFilter[] {new QFilter("sourcebill", "in", billIds)});
        List<Object> deleted = new ArrayList<>();
        ValidateResult refused = new ValidateResult();
        for (DynamicObject voucher : vouchers) {
            String status = voucher.getString("billstatus");
            if ("C".equals(status) || "E".equals(status)) {
                OperateErrorInfo error = new OperateErrorInfo(String.format(ResManager.loadKDString("凭证%s已审核或已过账，不能删除",
                    "AllotBillDeleteVoucherOp_0", "swc-hsas-opplugin"), voucher.getString("billno")), voucher.getPkValue());
                refused.addErrorInfo(error);
            } else {
                deleted.add(voucher.getPkValue());
            }
        }
        // The delete call is skipped when nothing qualifies, for example when every voucher is
        // audited.
        if (!deleted.isEmpty()) {
            voucherHelper.delete(deleted.toArray());
        }
        if (!refused.getAllErrorInfo().isEmpty()) {
            getOperationResult().getValidateResult().addValidateError(refused);
        }
        // The success ids are set even when empty. For example, two bills with three vouchers, one
        // of them posted, report the two deleted vouchers.
        getOperationResult().setSuccessPkIds(deleted);
        getOperationResult().markSuccessPkIdsSet();
    }
}
