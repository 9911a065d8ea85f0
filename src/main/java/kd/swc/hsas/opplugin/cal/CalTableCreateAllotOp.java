/*
 * Each record is re-read and falls into exactly one of three cases: already allotted (a warning),
 * not in an approved or settled state (a failure), or allotted now. Warnings and failures both get
 * a feedback row, but only failures become operation errors and enter failList. The counts are
 * collected over the whole batch and written once at the end.
 */
package kd.swc.hsas.opplugin.cal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Operation donothing_createallot of hsas_caltable: creates the cost-allocation details (hsas_allotdetail) of
 * approved summary records, marks them allotted (allotstatus B), writes a feedback row (hsas_allotfeedback)
 * for each record it could not allot, and leaves its counts in the app cache of the calling page under
 * "createAllotResult".
 */
public class CalTableCreateAllotOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_allotdetail");
        SWCDataServiceHelper feedbackHelper = new SWCDataServiceHelper("hsas_allotfeedback");
        int failed = 0;
        int warning = 0;
        List<String> failList = new ArrayList<>();
        for (DynamicObject target : e.getDataEntities()) {
            // Re-read from the database, so allotstatus and calstate are checked as stored, not as
            // carried on the passed entity.
            DynamicObject calTable = calTableHelper.queryOne(target.getPkValue());
            String number = calTable.getString("salaryfile.number");
            String message = null;
            int calState = calTable.getInt("calstate");
            // Checked first: an allotted record counts as a warning even if its calstate would
            // also fail, and it is reported only through feedback, not as an operation error.
            if ("B".equals(calTable.getString("allotstatus"))) {
                warning++;
                message = String.format(ResManager.loadKDString("%s：已生成分摊明细，无需重复生成。", "CalTableCreateAllotOp_0",
                    "swc-hsas-opplugin"), number);
            } else if (calState != CalStateEnum.APPROVAL.getCode() && calState != CalStateEnum.APPROVALED.getCode()
                && calState != CalStateEnum.SETTLE_ACCOUNTS.getCode()) {
                failed++;
                message = String.format(ResManager.loadKDString("%s：核算记录未审批通过，不能生成分摊明细。", "CalTableCreateAllotOp_1",
                    "swc-hsas-opplugin"), number);
                failList.add(message);
                getOperationResult().addErrorInfo(new OperateErrorInfo(message, target.getPkValue()));
            } else {
                // The detail amount is the sum of all calculation entries. The record is then
                // marked B, which sends a later run down the warning branch.
                DynamicObject detail = detailHelper.generateEmptyDynamicObject();
                detail.set("caltableid", calTable.getLong("id"));
                detail.set("caltask", calTable.get("caltask"));
                detail.set("empnumber", calTable.getString("personv.empnumber"));
                detail.set("amount", sumAmount(calTable));
                detailHelper.saveOne(detail);
                calTable.set("allotstatus", "B");
                calTableHelper.saveOne(calTable);
            }
            // message is set only in the warning and failure branches, so each skipped record gets
            // one feedback row and an allotted one gets none.
            if (message != null) {
                DynamicObject feedback = feedbackHelper.generateEmptyDynamicObject();
                feedback.set("caltask", calTable.get("caltask"));
                feedback.set("caltableid", calTable.getLong("id"));
                feedback.set("message", message);
                feedback.set("feedbacktime", new Date());
                feedbackHelper.saveOne(feedback);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        // totalCount covers every entity passed in. Successes are not stored but equal totalCount
        // minus failedCount minus totalWarningCount; for example, 10 - 2 - 1 = 7.
        result.put("totalCount", e.getDataEntities().length);
        result.put("failedCount", failed);
        result.put("totalWarningCount", warning);
        result.put("failList", failList);
        // Stored in the app cache of the page whose id arrives as the pageId option.
        SWCAppCache.get(getOption().getVariableValue("pageId")).put("createAllotResult", result);
    }

    /**
     * Null amounts are skipped rather than treated as errors, and no entries gives zero. Example:
     * entries 100, null and 50.5 sum to 150.5.
     */
    private static BigDecimal sumAmount(DynamicObject calTable) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
            BigDecimal amount = entry.getBigDecimal("calamountvalue");
            if (amount != null) {
                sum = sum.add(amount);
            }
        }
        return sum;
    }
}
