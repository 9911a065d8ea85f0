package kd.swc.hsas.business.calpayrolltask;

/**
 * CalPayrollTaskHelper
 */
public class CalPayrollTaskHelper {
    /** The payroll task's chosen fields, flat (dotted keys); null when it does not exist. */
    public static kd.bos.dataentity.entity.DynamicObject queryOriginalTaskInfoById(String selectFields, Long calTaskId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("hsas_calpayrolltask", selectFields,
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", calTaskId)});
    }

    /** The whole payroll task; null when it does not exist. */
    public static kd.bos.dataentity.entity.DynamicObject queryTaskInfoById(Long calTaskId) {
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }

    /**
     * The calculation-result list (hsas_caltablelist) of a payroll task, in a new tab, with the task's
     * id, number, name, state, org and dates ("yyyy-MM-dd HH:mm:ss", as the proration dialog reads them) as its custom parameters.
     */
    public static kd.bos.form.FormShowParameter getCalTableListForm(Long calTaskId) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("hsas_caltablelist");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        parameter.setCustomParam("payrolltaskdataid", calTaskId);
        kd.bos.dataentity.entity.DynamicObject task = queryOriginalTaskInfoById(
            "id,number,name,taskstatus,org.id,org.name,startdate,enddate", calTaskId);
        if (task != null) {
            parameter.setCustomParam("payrolltaskdatanumber", task.getString("number"));
            parameter.setCustomParam("name", task.getString("name"));
            parameter.setCustomParam("taskstatus", task.getString("taskstatus"));
            parameter.setCustomParam("org", String.valueOf(task.getLong("org.id")));
            parameter.setCustomParam("orgName", task.getString("org.name"));
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (task.getDate("startdate") != null) {
                parameter.setCustomParam("startdate", format.format(task.getDate("startdate")));
            }
            if (task.getDate("enddate") != null) {
                parameter.setCustomParam("enddate", format.format(task.getDate("enddate")));
            }
            parameter.setCaption(task.getString("name"));
        }
        return parameter;
    }

    /** 核算名单重建中（caltablestatus = "2"）时提示稍候，重建异常（"3"）时先询问是否重建，否则直接打开名单 */
    public static void checkCalTableState(kd.bos.form.plugin.AbstractFormPlugin plugin, Long taskId, kd.bos.form.FormShowParameter form) {
        kd.bos.dataentity.entity.DynamicObject task = queryOriginalTaskInfoById("id,caltablestatus", taskId);
        String status = task == null ? null : task.getString("caltablestatus");
        if ("2".equals(status)) {
            showDialogIKnowItLoading(plugin);
        } else if ("3".equals(status)) {
            showDialogConfirmRebuild(plugin, String.valueOf(taskId));
        } else {
            plugin.getView().showForm(form);
        }
    }

    /** 重建核算名单数据：任务的重建状态置为完成 */
    public static void rebuildCalTableOther(long taskId, kd.bos.form.IFormView view) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper helper = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask");
        kd.bos.dataentity.entity.DynamicObject task = helper.queryOne(taskId);
        if (task == null) {
            return;
        }
        task.set("caltablestatus", "1");
        helper.updateOne(task);
        view.showSuccessNotification(kd.bos.dataentity.resource.ResManager.loadKDString("核算名单数据重建完成。", "CalPayrollTaskHelper_1", "swc-hsas-business"));
    }

    /**
     * The task's states: caltablestatus (its calculation list: "1" ready, "2" being rebuilt, "3"
     * rebuild failed), taskstatus and calpersoncount (its main calculation records).
     */
    public static java.util.Map<String, Object> getStatusMap(Long calTaskId) {
        java.util.Map<String, Object> map = new java.util.HashMap<>(4);
        kd.bos.dataentity.entity.DynamicObject task = queryOriginalTaskInfoById("id,caltablestatus,taskstatus", calTaskId);
        map.put("caltablestatus", task == null ? null : task.getString("caltablestatus"));
        map.put("taskstatus", task == null ? null : task.getString("taskstatus"));
        map.put("calpersoncount", new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable").count(
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("caltask.id", "=", calTaskId), new kd.bos.orm.query.QFilter("calmainid", "=", 0L)}));
        return map;
    }

    /** The task's main calculation records that are not calculated yet. */
    public static int countUncalPerson(Long calTaskId) {
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable").count(new kd.bos.orm.query.QFilter[] {
            new kd.bos.orm.query.QFilter("caltask.id", "=", calTaskId), new kd.bos.orm.query.QFilter("calmainid", "=", 0L),
            new kd.bos.orm.query.QFilter("calstate", "=", kd.swc.hsas.common.enums.CalStateEnum.UNCAL.getCode())});
    }

    /** The calculation list is being rebuilt: the user can only wait. */
    public static void showDialogIKnowItLoading(kd.bos.form.plugin.AbstractFormPlugin plugin) {
        plugin.getView().showConfirm(kd.bos.dataentity.resource.ResManager.loadKDString("核算名单数据正在重建中，请稍后再试。",
            "CalPayrollTaskHelper_2", "swc-hsas-business"), kd.bos.form.MessageBoxOptions.OK,
            new kd.bos.form.ConfirmCallBackListener("datarebuildloading", plugin));
    }

    /** Rebuilding the calculation list failed: ask whether to rebuild it; the task id comes back as the custom value. */
    public static void showDialogConfirmRebuild(kd.bos.form.plugin.AbstractFormPlugin plugin, String calTaskId) {
        plugin.getView().showConfirm(kd.bos.dataentity.resource.ResManager.loadKDString("核算名单数据重建异常，是否重新生成？",
            "CalPayrollTaskHelper_0", "swc-hsas-business"), null, kd.bos.form.MessageBoxOptions.YesNo,
            kd.bos.form.ConfirmTypes.Default, new kd.bos.form.ConfirmCallBackListener("datarebuildexception", plugin), null, calTaskId);
    }

    /**
     * The salary files (hsas_salaryfile) passing the filters whose effective period (bsed..bsled, open when
     * empty) overlaps the given range.
     */
    public static java.util.Set<Long> getBoIdByDateRange(java.util.Date startDate, java.util.Date endDate, java.util.List<kd.bos.orm.query.QFilter> filters) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        kd.bos.dataentity.entity.DynamicObject[] files = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_salaryfile")
            .query("id,bsed,bsled", filters.toArray(new kd.bos.orm.query.QFilter[0]));
        for (kd.bos.dataentity.entity.DynamicObject file : files) {
            java.util.Date from = file.getDate("bsed");
            java.util.Date to = file.getDate("bsled");
            boolean startsInTime = from == null || endDate == null || !from.after(endDate);
            boolean endsInTime = to == null || startDate == null || !to.before(startDate);
            if (startsInTime && endsInTime) {
                ids.add(file.getLong("id"));
            }
        }
        return ids;
    }

    /** The salary files already in the payroll task (its calculation records). */
    public static java.util.Set<Long> getSalaryFileIds(Long calTaskId) {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject row : new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable")
            .query("id,salaryfile", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("caltask.id", "=", calTaskId)})) {
            ids.add(row.getLong("salaryfile.id"));
        }
        return ids;
    }

    /**
     * The task's number: its payroll group number and payroll month as the prefix, then the next
     * free serial of that prefix among the stored tasks (three digits). Returns prefix,
     * serialIndex and number.
     */
    public static java.util.Map<String, Object> getSerialNumber(kd.bos.dataentity.entity.DynamicObject task, boolean preview) {
        kd.bos.dataentity.entity.DynamicObject group = task.getDynamicObject("payrollgroup");
        java.util.Date payrollDate = task.getDate("payrolldate");
        String prefix = (group == null ? "" : group.getString("number")) + (payrollDate == null ? "" : new java.text.SimpleDateFormat("yyyyMM").format(payrollDate));
        int serialIndex = 1;
        long taskId = task.getLong("id");
        for (kd.bos.dataentity.entity.DynamicObject other : kd.bos.servicehelper.QueryServiceHelper.query("hsas_calpayrolltask", "id,number",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "like", prefix + "%")})) {
            String rest = other.getString("number").substring(prefix.length());
            if (rest.matches("\\d+") && other.getLong("id") != taskId) {
                serialIndex = Math.max(serialIndex, Integer.parseInt(rest) + 1);
            }
        }
        java.util.Map<String, Object> map = new java.util.HashMap<>(4);
        map.put("prefix", prefix);
        map.put("serialIndex", serialIndex);
        map.put("number", prefix + String.format("%03d", serialIndex));
        return map;
    }

    /** The number the task would get now. */
    public static String getCalTaskNumber(kd.bos.dataentity.entity.DynamicObject task) {
        return (String) getSerialNumber(task, true).get("number");
    }
}
