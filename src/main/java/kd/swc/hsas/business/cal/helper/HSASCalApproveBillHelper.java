package kd.swc.hsas.business.cal.helper;

/**
 * HSASCalApproveBillHelper
 */
public class HSASCalApproveBillHelper {
    /** The result of submitting approval bills: success count, or the reasons of the bills that failed. */
    public void showSubmitBillResult(kd.bos.entity.operate.result.OperationResult result, kd.bos.form.IFormView view) {
        showBillResult(result, view, kd.bos.dataentity.resource.ResManager.loadKDString("提交", "HSASCalApproveBillHelper_0", "swc-hsas-business"));
    }

    /** The result of taking back approval bills. */
    public void showUnsubmitBillResult(kd.bos.entity.operate.result.OperationResult result, kd.bos.form.IFormView view) {
        showBillResult(result, view, kd.bos.dataentity.resource.ResManager.loadKDString("撤销", "HSASCalApproveBillHelper_1", "swc-hsas-business"));
    }

    /** The result of deleting approval bills. */
    public void showDeleteBillResult(kd.bos.entity.operate.result.OperationResult result, kd.bos.form.IFormView view) {
        showBillResult(result, view, kd.bos.dataentity.resource.ResManager.loadKDString("删除", "HSASCalApproveBillHelper_2", "swc-hsas-business"));
    }

    private void showBillResult(kd.bos.entity.operate.result.OperationResult result, kd.bos.form.IFormView view, String operation) {
        if (result == null) {
            return;
        }
        java.util.List<kd.bos.entity.operate.result.IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        int success = result.getSuccessPkIds() == null ? 0 : result.getSuccessPkIds().size();
        if (errors == null || errors.isEmpty()) {
            view.showSuccessNotification(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%1$s成功%2$s张审批单。", "HSASCalApproveBillHelper_3", "swc-hsas-business"), operation, success));
            return;
        }
        java.util.List<String> lines = new java.util.ArrayList<>(errors.size());
        errors.forEach(info -> lines.add(info.getMessage()));
        String message = String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%1$s成功%2$s张，失败%3$s张。", "HSASCalApproveBillHelper_4", "swc-hsas-business"), operation, success, errors.size());
        view.showForm(kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper.getOperationResultParameter(operation, message, lines));
    }

    /**
     * The calculation records of the given tasks that sit on an approval bill (hsas_approvebill, entry
     * calentryentity) in the given approve status, each mapped to 1.
     */
    public java.util.Map<Long, Integer> getMatchCalTableIds(java.util.List<Long> calTaskIds, String approveStatus) {
        java.util.Map<Long, Integer> result = new java.util.HashMap<>(16);
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("calentryentity.caltask", "in", calTaskIds);
        filter.and("approvestatus", "=", approveStatus);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("hsas_approvebill",
            "id,calentryentity.caltableid", new kd.bos.orm.query.QFilter[] {filter})) {
            result.put(row.getLong("calentryentity.caltableid"), 1);
        }
        return result;
    }

    /** Each calculation record of the task that sits on an approval bill, mapped to that bill's id. */
    public java.util.Map<Long, Long> getApproveBillIdMap(Long calTaskId) {
        java.util.Map<Long, Long> result = new java.util.HashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("hsas_approvebill",
            "id,calentryentity.caltableid", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("calentryentity.caltask", "=", calTaskId)})) {
            result.put(row.getLong("calentryentity.caltableid"), row.getLong("id"));
        }
        return result;
    }
}
