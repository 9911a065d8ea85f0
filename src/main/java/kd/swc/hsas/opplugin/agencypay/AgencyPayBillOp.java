/*
 * Runs inside the operation's transaction. For submitfi, each bill is re-read from the database by
 * its id and only billstatus is changed, so other edits carried on the submitted entities are not
 * written. Any other operation key saves the entities, and the detail write-back then runs per
 * bill after that save.
 */
package kd.swc.hsas.opplugin.agencypay;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 代发单保存与提交：save 保存代发单，选项 iswriteback 为 "true" 时回写明细（单据上的明细为已生成并关联本单，移出的明细恢复为未生成并取消关联）；
 * submitfi 将代发单置为已提交（B）
 */
public class AgencyPayBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        if ("submitfi".equals(e.getOperationKey())) {
            for (DynamicObject target : e.getDataEntities()) {
                DynamicObject bill = billHelper.queryOne(target.getPkValue());
                bill.set("billstatus", "B");
                billHelper.updateOne(bill);
            }
            return;
        }
        // Saving first lets queryOne below read each bill as stored; that stored bill is the one
        // the details get linked to.
        billHelper.save(e.getDataEntities());
        // The option defaults to "false", and only the exact text "true" turns the write-back on.
        if (!"true".equals(getOption().getVariableValue("iswriteback", "false"))) {
            return;
        }
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        for (DynamicObject bill : e.getDataEntities()) {
            Set<Long> detailIds = new HashSet<>();
            bill.getDynamicObjectCollection("entryentity").forEach(row -> detailIds.add(row.getLong("paydetail.id")));
            DynamicObject stored = billHelper.queryOne(bill.getPkValue());
            // Matches details still linked to this bill as well as details now listed on it, so
            // one pass links new ones and frees removed ones. Example: stored links {1,2} and rows
            // {2,3}: detail 1 becomes NOT_GENERATE with no bill, while 2 and 3 become GENERATED
            // and linked.
            QFilter filter = new QFilter("agencypaybill.id", "=", bill.getPkValue()).or(new QFilter("id", "in", detailIds));
            for (DynamicObject detail : detailHelper.query(new QFilter[] {filter})) {
                boolean onBill = detailIds.contains(detail.getLong("id"));
                detail.set("agencypaystate", (onBill ? AgencyPayStateEnum.GENERATED : AgencyPayStateEnum.NOT_GENERATE).getCode());
                detail.set("agencypaybill", onBill ? stored : null);
                detailHelper.updateOne(detail);
            }
        }
    }
}
