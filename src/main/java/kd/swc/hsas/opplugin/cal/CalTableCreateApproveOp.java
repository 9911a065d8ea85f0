/*
 * Works in two phases: it first checks every record, collecting errors and the matches, then, only
 * if asked, writes one bill covering all matches. Without the flag it just validates and changes
 * nothing. When every record fails, no bill is made. The org, admin org and template ids come from
 * operation options, and a missing one leaves that bill field null.
 */
package kd.swc.hsas.opplugin.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCNumberGenerater;

/**
 * Operation createapprove of hsas_caltable. Only audited or not-passed records that are not stop-pay can go on
 * an approval bill; the others fail. With isCreateApproveFlag "true" it also creates the bill
 * (hsas_approvebill, one calentryentity row per record, from the chosen template version), sets the records
 * waiting for approval, and leaves the bill number in the app cache of the calling page under "approveBillNo".
 */
public class CalTableCreateApproveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject target : e.getDataEntities()) {
            // Re-read from the database, so the state checks use stored values.
            DynamicObject calTable = calTableHelper.queryOne(target.getPkValue());
            int calState = calTable.getInt("calstate");
            // onholdstatus is held as text, so the enum code is turned into a string before
            // comparing.
            boolean stopPay = String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(calTable.getString("onholdstatus"));
            // Fails when calstate is neither AUDIT nor APPROVALED_NOT_PASS, and also fails on
            // stop-pay whatever the state; for example, an AUDIT record on stop-pay fails.
            if ((calState != CalStateEnum.AUDIT.getCode() && calState != CalStateEnum.APPROVALED_NOT_PASS.getCode()) || stopPay) {
                String message = String.format(ResManager.loadKDString("%s：只可对核算状态为审批不通过或已审核，且不为终止发放状态的核算记录生成审批单。",
                    "CalTableCreateApproveOp_0", "swc-hsas-opplugin"), calTable.getString("salaryfile.number"));
                getOperationResult().addErrorInfo(new OperateErrorInfo(message, target.getPkValue()));
                continue;
            }
            matched.add(calTable);
        }
        if (!"true".equals(getOption().getVariableValue("isCreateApproveFlag", "false")) || matched.isEmpty()) {
            return;
        }
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_approvebill");
        DynamicObject bill = billHelper.generateEmptyDynamicObject();
        // The SPD-prefixed number serves as both billno and billname.
        String billNo = SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "SPD");
        bill.set("billno", billNo);
        bill.set("billname", billNo);
        bill.set("approvestatus", "A");
        bill.set("org", parseLong(getOption().getVariableValue("orgId", null)));
        bill.set("adminorg", parseLong(getOption().getVariableValue("adminorgId", null)));
        bill.set("approvebilltpl", parseLong(getOption().getVariableValue("approveBillTplId", null)));
        bill.set("approvebilltplv", parseLong(getOption().getVariableValue("approveBillTplHisId", null)));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("calentryentity");
        // Each record is set to WAIT_APPROVALED and saved before the bill itself is saved; all of
        // it runs in the operation's transaction.
        for (DynamicObject calTable : matched) {
            DynamicObject entry = entries.addNew();
            entry.set("caltableid", calTable.getLong("id"));
            entry.set("caltask", calTable.getLong("caltask.id"));
            calTable.set("calstate", CalStateEnum.WAIT_APPROVALED.getCode());
            calTableHelper.saveOne(calTable);
        }
        billHelper.saveOne(bill);
        // The bill number is left in the app cache of the page given by the pageId option.
        SWCAppCache.get(getOption().getVariableValue("pageId")).put("approveBillNo", billNo);
    }

    /**
     * null, empty and the literal text "null" give null; "123" gives 123L, and any other
     * non-numeric text makes Long.valueOf throw NumberFormatException.
     */
    private static Long parseLong(String value) {
        return value == null || value.isEmpty() || "null".equals(value) ? null : Long.valueOf(value);
    }
}
