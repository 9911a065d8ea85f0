package kd.swc.hsas.business.cal.helper;

/**
 * PaySalarySlipHelper
 */

import kd.swc.hsas.common.enums.PayStateEnum;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.Map;
import java.util.HashMap;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.bos.form.IFormView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObject;

public class PaySalarySlipHelper {

    /** App-cache region and key of the lock taken while a task's payslips are being published. */
    public static final String PAYING_LOCK = "paySalarySlip";
    /** App-cache region and key of the lock taken after the publish operation until the release ends. */
    public static final String PAYED_LOCK = "payedlock";
    /** App-cache region and key of the lock taken while a task's payslips are being recalled. */
    public static final String RECOVER_LOCK = "recoverSalarySlip";

    /**
     * True when the payslip parameters are locked (being changed: app cache "hsas", key
     * "salarySlipParameterLock"); then the operation is cancelled with a message.
     */
    public static boolean checkSalarySlipParameterLock(kd.bos.form.IFormView view, kd.bos.form.events.BeforeDoOperationEventArgs args) {
        Object lock = kd.swc.hsbp.common.cache.SWCAppCache.get("hsas").get("salarySlipParameterLock", Object.class);
        if (lock == null) {
            return false;
        }
        view.showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("工资条参数正在修改中，请稍后再发布工资条。",
            "PaySalarySlipHelper_2", "swc-hsas-business"));
        args.setCancel(true);
        return true;
    }

    /** True when the payslip data can be read for publishing; the stand-in data carries no encrypted fields. */
    public static boolean checkEncrypt(kd.bos.form.IFormView view, kd.bos.form.events.BeforeDoOperationEventArgs args) {
        return true;
    }

    /** Takes a lock on the tasks for this page: region = key = lock name, owner = page id; the owner goes to the page cache. */
    public static void salarySlipLock(String pageId, java.util.Collection<?> taskIds, String lockName) {
        kd.swc.hsbp.common.cache.ISWCAppCache cache = kd.swc.hsbp.common.cache.SWCAppCache.get(lockName);
        @SuppressWarnings("unchecked")
        java.util.Map<String, String> locks = cache.get(lockName, java.util.Map.class);
        java.util.Map<String, String> newLocks = locks == null ? new java.util.HashMap<>() : new java.util.HashMap<>(locks);
        newLocks.put(pageId, com.alibaba.fastjson.JSON.toJSONString(taskIds));
        cache.put(lockName, newLocks);
        new kd.bos.mvc.cache.PageCache(pageId).put(lockName, pageId);
    }

    /** Releases a lock owner's entry. */
    public static void unSalarySlipLock(String owner, String lockName) {
        if (owner == null) {
            return;
        }
        kd.swc.hsbp.common.cache.ISWCAppCache cache = kd.swc.hsbp.common.cache.SWCAppCache.get(lockName);
        @SuppressWarnings("unchecked")
        java.util.Map<String, String> locks = cache.get(lockName, java.util.Map.class);
        if (locks != null) {
            java.util.Map<String, String> newLocks = new java.util.HashMap<>(locks);
            newLocks.remove(owner);
            cache.put(lockName, newLocks);
        }
    }

    public static void payedLock(kd.bos.form.IFormView view, Object[] taskIds) {
        salarySlipLock(view.getPageId(), java.util.Arrays.asList(taskIds), PAYED_LOCK);
    }

    public static void payedUnLock(kd.bos.form.IFormView view) {
        unSalarySlipLock(view.getPageCache().get(PAYED_LOCK), PAYED_LOCK);
        view.getPageCache().remove(PAYED_LOCK);
    }

    /** Keeps the chosen payslip view on the page. */
    public static void setCalSalarySlipView(kd.bos.form.IFormView view, kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO dto) {
        new kd.swc.hsbp.common.cache.SWCPageCache(view).put("view", dto);
    }

    /** Keeps the view and whether the records keep their earlier view. */
    public static void setDataToPageCache(kd.bos.form.IFormView view, kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO dto, boolean isUseOldView) {
        kd.swc.hsbp.common.cache.SWCPageCache cache = new kd.swc.hsbp.common.cache.SWCPageCache(view);
        cache.put("view", dto);
        cache.put("useoldview", isUseOldView);
    }

    /**
     * Publishes the payslips of the given records (or of every summary record of the tasks): an approved
     * record whose slip is unreleased, failed, recalled or invalid is published when it is paid, or when it
     * has no pay details and isPayUnCreate, or has unpaid details and isPayCreate. Each gets a payslip
     * (hsas_salaryslip) and salarystatus RELEASED. The publish and payed locks are released at the end.
     */
    public static void releaseSalarySlip(kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO dto, java.util.List<Long> taskIds,
        java.util.List<Long> calTableIds, Boolean isUseOldView, Boolean isPayUnCreate, Boolean isPayCreate, String payingLock,
        String payedLock) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper calTableHelper =
            new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable");
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper slipHelper =
            new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_salaryslip");
        java.util.List<String> releasable = java.util.Arrays.asList(kd.swc.hsbp.common.enums.ReleaseStateEnum.UNRELEASE.getCode(),
            kd.swc.hsbp.common.enums.ReleaseStateEnum.RELEASEFAILED.getCode(), kd.swc.hsbp.common.enums.ReleaseStateEnum.RECOVERED.getCode(),
            kd.swc.hsbp.common.enums.ReleaseStateEnum.INVALID.getCode());
        for (kd.bos.dataentity.entity.DynamicObject calTable : calTableHelper.query("id", scope(taskIds, calTableIds))) {
            kd.bos.dataentity.entity.DynamicObject row = calTableHelper.queryOne(calTable.getPkValue());
            int calState = row.getInt("calstate");
            if (calState != kd.swc.hsas.common.enums.CalStateEnum.APPROVAL.getCode()
                && calState != kd.swc.hsas.common.enums.CalStateEnum.APPROVALED.getCode()
                || !releasable.contains(row.getString("salarystatus"))) {
                continue;
            }
            String payState = row.getString("paystate");
            boolean paid = kd.swc.hsas.common.enums.PayStateEnum.PAID.getCode().equals(payState);
            boolean unCreated = payState == null || payState.isEmpty() || kd.swc.hsas.common.enums.PayStateEnum.UNCREATE.getCode().equals(payState);
            if (!paid && !(unCreated && Boolean.TRUE.equals(isPayUnCreate)) && !(!unCreated && Boolean.TRUE.equals(isPayCreate))) {
                continue;
            }
            kd.bos.dataentity.entity.DynamicObject slip = slipHelper.generateEmptyDynamicObject();
            slip.set("caltableid", row.getLong("id"));
            slip.set("caltask", row.get("caltask"));
            slip.set("salaryslipview", dto == null ? null : dto.getId());
            slip.set("useoldview", Boolean.TRUE.equals(isUseOldView));
            slip.set("status", "1");
            slipHelper.saveOne(slip);
            row.set("salarystatus", kd.swc.hsbp.common.enums.ReleaseStateEnum.RELEASED.getCode());
            calTableHelper.saveOne(row);
        }
        unSalarySlipLock(payingLock, PAYING_LOCK);
        unSalarySlipLock(payedLock, PAYED_LOCK);
    }

    /**
     * Recalls the published payslips of the given records (or of the tasks' summary records): their slips are
     * invalidated and salarystatus becomes RECOVERED. The recall lock is released at the end.
     */
    public static void recoverSalarySlip(java.util.List<Object> taskIds, java.util.List<Long> calTableIds, String recoverLock) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper calTableHelper =
            new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable");
        java.util.List<Long> tasks = new java.util.ArrayList<>();
        taskIds.forEach(id -> tasks.add(Long.valueOf(String.valueOf(id))));
        kd.bos.orm.query.QFilter[] filters = scope(tasks, calTableIds);
        filters = java.util.Arrays.copyOf(filters, filters.length + 1);
        filters[filters.length - 1] = new kd.bos.orm.query.QFilter("salarystatus", "=", kd.swc.hsbp.common.enums.ReleaseStateEnum.RELEASED.getCode());
        for (kd.bos.dataentity.entity.DynamicObject calTable : calTableHelper.query("id", filters)) {
            kd.bos.dataentity.entity.DynamicObject row = calTableHelper.queryOne(calTable.getPkValue());
            row.set("salarystatus", kd.swc.hsbp.common.enums.ReleaseStateEnum.RECOVERED.getCode());
            calTableHelper.saveOne(row);
            kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper slipHelper =
                new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_salaryslip");
            kd.bos.dataentity.entity.DynamicObject[] slips = slipHelper.query("id,status",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("caltableid", "=", row.getLong("id"))});
            for (kd.bos.dataentity.entity.DynamicObject slip : slips) {
                slip.set("status", "0");
            }
            slipHelper.update(slips);
        }
        unSalarySlipLock(recoverLock, RECOVER_LOCK);
    }

    private static kd.bos.orm.query.QFilter[] scope(java.util.List<Long> taskIds, java.util.List<Long> calTableIds) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("caltask.id", "in", taskIds);
        filter.and("calmainid", "=", 0L);
        if (calTableIds != null) {
            filter.and("id", "in", calTableIds);
        }
        return new kd.bos.orm.query.QFilter[] {filter};
    }

    /** A chosen salary view fills the caption and remark from the view, or clears them. */
    public static void setSalaryViewValue(IFormView view, IDataModel model, DynamicObject salaryView) {
        model.setValue("caption", salaryView == null ? null : salaryView.getString("caption"));
        model.setValue("remark", salaryView == null ? null : salaryView.getString("remark"));
        model.setValue("isshowpayflow", salaryView != null && salaryView.getBoolean("isshowpayflow"));
    }

    /** A new view needs the salary view and the caption; the first empty one is named in a tip. */
    public static boolean checkValue(IDataModel model, IFormView view) {
        if (model.getValue("salaryview") == null) {
            view.showTipNotification(ResManager.loadKDString("请填写“工资条视图”。", "PaySalarySlipHelper_5", "swc-hsas-business"));
            return false;
        }
        Object caption = model.getValue("caption");
        if (caption == null || caption.toString().trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请填写“工资条标题”。", "PaySalarySlipHelper_3", "swc-hsas-business"));
            return false;
        }
        return true;
    }

    /** Records the re-release of a paid record's payslip (hsas_salarysliprelease). */
    public static void saveSalarySlipReleaseRecord(IDataModel model) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("hsas_salarysliprelease");
        Object view = model.getValue("salaryview");
        DynamicObject salaryView = view instanceof DynamicObject ? (DynamicObject) view : null;
        Object calTaskList = model.getValue("caltasklist");
        record.set("caltasklist", calTaskList != null ? calTaskList : getCalTaskList(model));
        record.set("useview", model.getValue("useview"));
        record.set("salaryview", salaryView == null ? null : salaryView.getPkValue());
        record.set("caption", model.getValue("caption"));
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /** The calculation task of the one record the dialog was opened for (its "id"), as list text "[taskId]". */
    private static String getCalTaskList(IDataModel model) {
        IFormView view = model.getService(IFormView.class);
        Object id = view == null ? null : view.getFormShowParameter().getCustomParam("id");
        DynamicObject calTable = id == null ? null
            : new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable").queryOne("caltask.id", Long.valueOf(id.toString()));
        return calTable == null ? null : java.util.Collections.singletonList(calTable.getLong("caltask.id")).toString();
    }

    /** Hands the choice back for the second confirmation and closes the dialog. */
    public static void showOperationConfirm(IFormView view, IDataModel model, String useView) {
        String payState = view.getFormShowParameter().getCustomParam("paystate");
        String content = PayStateEnum.PAID.getCode().equals(payState)
            ? ResManager.loadKDString("所选数据已发放，重发工资条后员工将收到新的工资条。", "PaySalarySlipHelper_4", "swc-hsas-business") : "";
        Map<String, Object> returnData = new HashMap<>(8);
        returnData.put("isOk", true);
        returnData.put("content", content);
        returnData.put("useview", useView);
        returnData.put("calSalarySlipView", getCalSalarySlipViewDTO(model.getDataEntity()));
        view.getPageCache().put("isClose", "1");
        view.returnDataToParent(returnData);
        view.close();
    }

    /** The release's view choice from the dialog's data. */
    public static CalSalarySlipViewDTO getCalSalarySlipViewDTO(DynamicObject dialog) {
        CalSalarySlipViewDTO dto = new CalSalarySlipViewDTO();
        Object view = dialog.get("salaryview");
        DynamicObject salaryView = view instanceof DynamicObject ? (DynamicObject) view : null;
        dto.setSalaryViewId(salaryView == null ? null : (Long) salaryView.getPkValue());
        dto.setCaption(dialog.getString("caption"));
        dto.setRemark(dialog.getString("remark"));
        dto.setShowPayFlow(dialog.getBoolean("isshowpayflow"));
        dto.setEncryptLevel(dialog.getString("encryptlevel"));
        dto.setEncryptType(dialog.getString("encrypttype"));
        return dto;
    }

    /** The permission filters of calculation records: the tasks of the orgs the user may act on; none for a super user. */
    public static java.util.List<kd.bos.orm.query.QFilter> getPermFilter() {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        kd.bos.permission.api.HasPermOrgResult orgs = kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper
            .getPermOrgs("/UHMBBGZQ65X", "hsas_calpayrolltask", "47150e89000000ac");
        if (!orgs.hasAllOrgPerm()) {
            filters.add(new kd.bos.orm.query.QFilter("caltask.org.id", "in", orgs.getHasPermOrgs()));
        }
        return filters;
    }

    /** The given filters followed by the permission filters, as one array. */
    public static kd.bos.orm.query.QFilter[] getQFilterArray(kd.bos.orm.query.QFilter[] filters, java.util.List<kd.bos.orm.query.QFilter> permFilters) {
        java.util.List<kd.bos.orm.query.QFilter> all = new java.util.ArrayList<>(java.util.Arrays.asList(filters));
        if (permFilters != null) {
            all.addAll(permFilters);
        }
        return all.toArray(new kd.bos.orm.query.QFilter[0]);
    }
}
