/*
 * Each selected calculation record is reloaded and passed to apply, which checks the state the
 * operation key needs and changes the loaded object in memory. For unaudit and disapprove, apply
 * also deletes allocation or pay detail rows straight away. Only once apply agrees are the record
 * and its detail rows written, or deleted for donothing_delcalperson. Refusals gather in one
 * ValidateResult attached at the end, so accepted records in the same batch still go through.
 */
package kd.swc.hsas.opplugin.cal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The record-lifecycle operations of hsas_caltable run from the calculation-result list: audit, unaudit,
 * direct approve and disapprove, finish and revoke finish, and deleting persons from the task. Each record
 * must be in the state its step starts from; a record that is not is refused, as a validation result, with its
 * salary file number. A summary record takes its proration detail rows (calmainid = its id) along.
 */
public class CalTableStateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        String key = e.getOperationKey();
        ValidateResult refused = new ValidateResult();
        for (DynamicObject target : e.getDataEntities()) {
            // A record no longer in the database is skipped with no error.
            DynamicObject calTable = calTableHelper.queryOne(target.getPkValue());
            if (calTable == null) {
                continue;
            }
            // Every refusing branch of apply returns before setting anything or deleting rows, so
            // a refused record is left exactly as stored.
            String error = apply(key, calTable);
            if (error != null) {
                refused.addErrorInfo(new OperateErrorInfo(
                    String.format("%s：%s", calTable.getString("salaryfile.number"), error), target.getPkValue()));
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            rows.add(calTable);
            // Detail rows are found by calmainid equal to this record's id and reloaded in full,
            // since the query fetches only id. Each takes the summary's new calstate so both stay
            // in step. A record with no details yields a list holding just itself.
            for (DynamicObject detail : calTableHelper.query("id", new QFilter[] {new QFilter("calmainid", "=", calTable.getLong("id"))})) {
                DynamicObject detailRow = calTableHelper.queryOne(detail.getPkValue());
                detailRow.set("calstate", calTable.get("calstate"));
                rows.add(detailRow);
            }
            // Deletion removes the summary and each detail one by one; every other key writes them
            // all back in one update call.
            if ("donothing_delcalperson".equals(key)) {
                for (DynamicObject row : rows) {
                    calTableHelper.deleteOne(row.getPkValue());
                }
            } else {
                calTableHelper.update(rows.toArray(new DynamicObject[0]));
            }
        }
        // The refusals are attached only when at least one record was refused.
        if (!refused.getAllErrorInfo().isEmpty()) {
            getOperationResult().getValidateResult().addValidateError(refused);
        }
    }

    /** The record has been released from on-hold. */
    private static boolean isReleased(DynamicObject calTable) {
        // onholdstatus is stored as text, so the enum code is turned into a string before
        // comparing.
        return String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(calTable.getString("onholdstatus"));
    }

    /** The record has pay details (its pay state is set and past "not created"). */
    private static boolean hasPayDetail(DynamicObject calTable) {
        String payState = calTable.getString("paystate");
        // A null or empty paystate counts as having no pay detail, the same as UNCREATE.
        return payState != null && !payState.isEmpty() && !PayStateEnum.UNCREATE.getCode().equals(payState);
    }

    /** Moves the record on by one step of the operation; returns why it cannot, or null. */
    private String apply(String key, DynamicObject calTable) {
        // The state is read once before the switch, so each check sees the stored state, not the
        // one a case sets.
        int state = calTable.getInt("calstate");
        switch (key) {
            case "donothing_audit":
                if (state != CalStateEnum.CALED.getCode()) {
                    return ResManager.loadKDString("只有已核算的核算记录才能审核。", "CalTableStateOp_0", "swc-hsas-opplugin");
                }
                calTable.set("calstate", CalStateEnum.AUDIT.getCode());
                return null;
            case "donothing_unaudit":
                if (state != CalStateEnum.AUDIT.getCode()) {
                    return ResManager.loadKDString("只有已审核的核算记录才能反审核。", "CalTableStateOp_1", "swc-hsas-opplugin");
                }
                calTable.set("calstate", CalStateEnum.CALED.getCode());
                // When allotstatus is B, the allocation details are deleted and the status reset
                // to A, as the delete-allot operation does.
                if ("B".equals(calTable.getString("allotstatus"))) {
                    new SWCDataServiceHelper("hsas_allotdetail").deleteByFilter(
                        new QFilter[] {new QFilter("caltableid", "=", calTable.getLong("id"))});
                    calTable.set("allotstatus", "A");
                }
                // 解薪的记录：已生成的发放明细废弃
                if (isReleased(calTable) && hasPayDetail(calTable)) {
                    new SWCDataServiceHelper("hsas_paydetail").deleteByFilter(
                        new QFilter[] {new QFilter("caltableid", "=", calTable.getLong("id"))});
                    calTable.set("paystate", PayStateEnum.UNCREATE.getCode());
                }
                return null;
            case "approve":
                if (state != CalStateEnum.AUDIT.getCode()) {
                    return ResManager.loadKDString("只有已审核的核算记录才能审批。", "CalTableStateOp_2", "swc-hsas-opplugin");
                }
                calTable.set("calstate", CalStateEnum.APPROVAL.getCode());
                return null;
            case "disapprove":
                if (state != CalStateEnum.APPROVAL.getCode()) {
                    return ResManager.loadKDString("只有已审批的核算记录才能反审批。", "CalTableStateOp_3", "swc-hsas-opplugin");
                }
                String payState = calTable.getString("paystate");
                // With option isdeldetail true (default false), pay details are deleted and
                // paystate reset unless the pay state blocks it. For example, UNPAY is cleared,
                // CREATEDBILL on a released record is cleared, and CREATEDBILL on a record not
                // released is refused.
                if (Boolean.parseBoolean(getOption().getVariableValue("isdeldetail", "false"))) {
                    // 只删除未发放的明细（已解薪的记录还有已生成代发单的明细）；发放中、已发放的记录不能反审批
                    if (hasPayDetail(calTable) && !PayStateEnum.UNPAY.getCode().equals(payState)
                        && !(PayStateEnum.CREATEDBILL.getCode().equals(payState) && isReleased(calTable))) {
                        return ResManager.loadKDString("已生成发放明细，不能反审批。", "CalTableStateOp_4", "swc-hsas-opplugin");
                    }
                    new SWCDataServiceHelper("hsas_paydetail").deleteByFilter(
                        new QFilter[] {new QFilter("caltableid", "=", calTable.getLong("id"))});
                    calTable.set("paystate", PayStateEnum.UNCREATE.getCode());
                } else if (hasPayDetail(calTable)) {
                    return ResManager.loadKDString("已生成发放明细，不能反审批。", "CalTableStateOp_4", "swc-hsas-opplugin");
                }
                calTable.set("calstate", CalStateEnum.AUDIT.getCode());
                return null;
            case "donothing_finish":
                // Finish accepts both APPROVAL and APPROVALED; revoke later sends the record back
                // to one of these two.
                if (state != CalStateEnum.APPROVAL.getCode() && state != CalStateEnum.APPROVALED.getCode()) {
                    return ResManager.loadKDString("只有审批通过的核算记录才能结束。", "CalTableStateOp_5", "swc-hsas-opplugin");
                }
                calTable.set("calstate", CalStateEnum.SETTLE_ACCOUNTS.getCode());
                return null;
            case "donothing_revoke":
                if (state != CalStateEnum.SETTLE_ACCOUNTS.getCode()) {
                    return ResManager.loadKDString("只有已结账的核算记录才能撤销结束。", "CalTableStateOp_6", "swc-hsas-opplugin");
                }
                List<Long> taskIds = new ArrayList<>(1);
                taskIds.add(calTable.getLong("caltask.id"));
                // The lookup for the record's task with "F" returns a map keyed by calculation
                // record id. A record found in it returns to APPROVALED, and any other to
                // APPROVAL.
                Map<Long, Integer> passed = new HSASCalApproveBillHelper().getMatchCalTableIds(taskIds, "F");
                calTable.set("calstate", passed.containsKey(calTable.getLong("id")) ? CalStateEnum.APPROVALED.getCode()
                    : CalStateEnum.APPROVAL.getCode());
                return null;
            case "donothing_delcalperson":
                // This case changes nothing; the caller deletes the record and its details once it
                // returns null.
                if (state != CalStateEnum.UNCAL.getCode() && state != CalStateEnum.CALED.getCode()) {
                    return ResManager.loadKDString("只有未核算或已核算的核算记录才能删除。", "CalTableStateOp_7", "swc-hsas-opplugin");
                }
                return null;
            default:
                // An unknown key is accepted unchanged, so the caller still updates the record and
                // its details.
                return null;
        }
    }
}
