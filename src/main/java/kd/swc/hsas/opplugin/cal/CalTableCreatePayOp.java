/*
 * For each record it runs the state checks, then works out the exchange rate, and only then builds
 * and saves the detail. Errors are recorded per record and the loop carries on, so one bad record
 * does not stop the others. The record's own paystate is set along with the detail, which is what
 * blocks a second run.
 */
package kd.swc.hsas.opplugin.cal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Operation createpay of hsas_caltable: each approved record that is not stop-pay and has no pay detail yet
 * gets one (hsas_paydetail) for the sum of its pay-out items (the entries of the task's rule version marked
 * ispayoutitem), in its pay currency at the rate of the task's exchange-rate table (bd_exrate), and pay state
 * UNPAY, with the org, pay subject and on-hold state the agency-bill operation checks. A missing rate fails the record with "curError_" and {table: [calc currency/pay currency]}.
 */
public class CalTableCreatePayOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        for (DynamicObject target : e.getDataEntities()) {
            DynamicObject calTable = calTableHelper.queryOne(target.getPkValue());
            // check runs before any conversion. A record that fails it still loads its task, but
            // the rate lookup is skipped and the check message is reported.
            String error = check(calTable);
            BigDecimal rate = BigDecimal.ONE;
            // The task supplies the exchange-rate table, the pay-subject version and the rule
            // version used below.
            DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTable.getLong("caltask.id"));
            DynamicObject calCurrency = calTable.getDynamicObject("calcurrency");
            // Without its own pay currency the record pays in its calculation currency, so the ids
            // match and the rate stays 1.
            DynamicObject payCurrency = calTable.getDynamicObject("paycurrency") == null ? calCurrency : calTable.getDynamicObject("paycurrency");
            // The rate is looked up only when both currencies are set and their ids differ; in
            // every other case rate stays ONE.
            if (error == null && calCurrency != null && payCurrency != null && calCurrency.getLong("id") != payCurrency.getLong("id")) {
                DynamicObject table = task.getDynamicObject("exratetable");
                // A task without a rate table filters on table id 0. When no row comes back, the
                // record fails, and the table name in the message is empty in that case.
                DynamicObject exrate = new SWCDataServiceHelper("bd_exrate").queryOne("id,excval", new QFilter[] {
                    new QFilter("exratetable.id", "=", table == null ? 0L : table.getLong("id")),
                    new QFilter("orgcur.id", "=", calCurrency.getLong("id")), new QFilter("cur.id", "=", payCurrency.getLong("id"))});
                if (exrate == null) {
                    String tableName = table == null ? "" : table.getString("name");
                    // Example: table T, calculation currency A and pay currency B with no rate row
                    // give curError_{"T":["A/B"]}.
                    error = "curError_" + JSON.toJSONString(Collections.singletonMap(tableName,
                        Collections.singletonList(calCurrency.getString("number") + "/" + payCurrency.getString("number"))));
                } else {
                    rate = exrate.getBigDecimal("excval");
                }
            }
            if (error != null) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(error, target.getPkValue()));
                continue;
            }
            DynamicObject detail = detailHelper.generateEmptyDynamicObject();
            detail.set("caltableid", calTable.getLong("id"));
            detail.set("caltask", calTable.get("caltask"));
            detail.set("empnumber", calTable.getString("personv.empnumber"));
            detail.set("org", calTable.get("org"));
            detail.set("paysubjecthis", task.get("paysubjectv"));
            detail.set("onholdstatus", calTable.getString("onholdstatus"));
            detail.set("paycurrency", payCurrency);
            // The pay-out sum is converted by multiplying it by the rate; for example, 1000 at
            // rate 0.14 gives 140.
            detail.set("payamount", payOutAmount(calTable, task).multiply(rate));
            detail.set("paystate", PayStateEnum.UNPAY.getCode());
            detail.set("agencypaystate", AgencyPayStateEnum.NOT_GENERATE.getCode());
            detailHelper.saveOne(detail);
            // Setting the record's paystate to UNPAY makes check reject a second createpay on it.
            calTable.set("paystate", PayStateEnum.UNPAY.getCode());
            calTableHelper.saveOne(calTable);
        }
    }

    /**
     * Returns the message of the first rule that fails, or null when the record may get a detail.
     * The rules run in order: state, then stop-pay, then existing pay state. A null or empty
     * paystate counts like UNCREATE.
     */
    private static String check(DynamicObject calTable) {
        int calState = calTable.getInt("calstate");
        String number = calTable.getString("salaryfile.number");
        if (calState != CalStateEnum.APPROVAL.getCode() && calState != CalStateEnum.APPROVALED.getCode()) {
            return String.format(ResManager.loadKDString("%s：核算记录未审批，不能生成发放明细。", "CalTableCreatePayOp_0", "swc-hsas-opplugin"), number);
        }
        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(calTable.getString("onholdstatus"))) {
            return String.format(ResManager.loadKDString("%s：核算记录已终止发放。", "CalTableCreatePayOp_1", "swc-hsas-opplugin"), number);
        }
        String payState = calTable.getString("paystate");
        if (payState != null && !payState.isEmpty() && !PayStateEnum.UNCREATE.getCode().equals(payState)) {
            return String.format(ResManager.loadKDString("%s：已生成发放明细。", "CalTableCreatePayOp_2", "swc-hsas-opplugin"), number);
        }
        return null;
    }

    /** The sum of the record's amounts of the items its task's rule version pays out. */
    private static BigDecimal payOutAmount(DynamicObject calTable, DynamicObject task) {
        // With no rule version, or none found, the set stays empty and the sum is zero, so a
        // detail for 0 is still created.
        Set<Long> payOutItems = new HashSet<>();
        DynamicObject ruleRef = task.getDynamicObject("calrulev");
        DynamicObject rule = ruleRef == null ? null : new SWCDataServiceHelper("hsas_calrulehis").queryOne(ruleRef.getPkValue());
        if (rule != null) {
            for (DynamicObject item : rule.getDynamicObjectCollection("calruleitementry")) {
                if (item.getBoolean("ispayoutitem")) {
                    payOutItems.add(item.getLong("salaryitem.id"));
                }
            }
        }
        BigDecimal sum = BigDecimal.ZERO;
        // Walks a copy of the entry collection. Entries whose item is not a pay-out item, or whose
        // amount is null, add nothing. Example: with only item 1 paid out, entries item1 300,
        // item2 50 and item1 null give 300.
        for (DynamicObject entry : new ArrayList<>(calTable.getDynamicObjectCollection("hsas_caltableentry"))) {
            if (payOutItems.contains(entry.getLong("salaryitem.id")) && entry.getBigDecimal("calamountvalue") != null) {
                sum = sum.add(entry.getBigDecimal("calamountvalue"));
            }
        }
        return sum;
    }
}
