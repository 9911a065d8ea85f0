// Stand-in for the shared library's proration helper: a payroll task's proration state, progress, background job and relations, over the store.
package kd.swc.hsbp.business.proration;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HandleProrationHelper {
    /** The calculation records of a payroll task for the given salary files. */
    public static DynamicObject[] queryCalTableIdList(Long calTaskId, List<Long> salaryFileIds) {
        return BusinessDataServiceHelper.load("hsas_caltable", "id", new QFilter[] {new QFilter("caltask.id", "=", calTaskId),
            new QFilter("salaryfile.id", "in", salaryFileIds)});
    }

    /** True while a proration job of the task is running (its handlestate is "1"). */
    public static boolean validatorCalTskIsInProration(Long calTaskId) {
        DynamicObject task = kd.bos.servicehelper.QueryServiceHelper.queryOne("hsas_calpayrolltask", "id,handlestate",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        return task != null && "1".equals(task.getString("handlestate"));
    }

    /** A date as yyyy-MM-dd; empty for none. */
    public static String turnDateToStr(java.util.Date date) {
        return date == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * The summary calculation records of the given ids: a proration detail row (calmainid != 0)
     * stands for its summary row. Order of first appearance, no duplicates; null for null input.
     */
    public static List<Long> getSummaryCaltableIdList(List<Long> calTableIds) {
        if (calTableIds == null) {
            return null;
        }
        java.util.LinkedHashSet<Long> ids = new java.util.LinkedHashSet<>();
        if (calTableIds.isEmpty()) {
            return new java.util.ArrayList<>();
        }
        java.util.Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache(calTableIds.toArray(), "hsas_caltable");
        for (Long id : calTableIds) {
            DynamicObject row = rows.get(id);
            long mainId = row == null ? 0L : row.getLong("calmainid");
            ids.add(mainId != 0L ? mainId : id);
        }
        return new java.util.ArrayList<>(ids);
    }

    /** "yyyy-MM-dd HH:mm:ss" text as a date; null for blank text. */
    public static java.util.Date turnStrToDateTime(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The running proration of a task goes on in the background of the main page: noted in the app cache "SWC_CAL". */
    public static void storeProrationTasktoBackground(Long calTaskId, kd.bos.form.IFormView view, String mainPageId) {
        kd.swc.hsbp.common.cache.SWCAppCache.get("SWC_CAL").put("handle_background_" + calTaskId, mainPageId);
        host.Journal.log("background proration task " + calTaskId + " on page " + mainPageId);
    }

    /**
     * Keeps only the salary files that have a completed proration task (hsas_prorationtask, status C) dated
     * within the range; the set is changed in place.
     */
    public static void filterSalaryFileWithoutProration(java.util.Set<Long> fileIds, java.util.Date startDate, java.util.Date endDate) {
        if (fileIds == null || fileIds.isEmpty()) {
            return;
        }
        java.util.Set<Long> withTask = new java.util.HashSet<>();
        for (DynamicObject task : host.Store.find("hsas_prorationtask", new QFilter("salaryfile", "in", new java.util.ArrayList<>(fileIds)),
            new QFilter("status", "=", "C"), new QFilter("prorationdate", ">=", startDate), new QFilter("prorationdate", "<=", endDate))) {
            withTask.add(task.getLong("salaryfile.id") != 0L ? task.getLong("salaryfile.id") : task.getLong("salaryfile"));
        }
        // ids compare by value: a set read back from JSON holds small ids as Integers
        ((java.util.Set<?>) fileIds).removeIf(id -> !withTask.contains(((Number) id).longValue()));
    }

    /**
     * Opens the proration progress dialog (hsas_prorationprogress) of a payroll task over the view; its close
     * comes back to the plug-in as "hsas_prorationprogress".
     */
    public static void openProrationHandleProgress(kd.bos.form.IFormView view, Object plugin, Integer count, Long calTaskId, boolean isAddPerson) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("hsas_prorationprogress");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        parameter.setCustomParam("prorationCount", count);
        parameter.setCustomParam("calTaskId", calTaskId);
        parameter.setCustomParam("isAddPerson", isAddPerson);
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(plugin, "hsas_prorationprogress"));
        view.showForm(parameter);
    }

    /** Sets the payroll task's proration handle state (1 = handling, 0 = not). */
    public static void updateCalTaskHandleState(Long calTaskId, String state) {
        DynamicObject task = host.Store.byId("hsas_calpayrolltask", calTaskId);
        if (task != null) {
            DynamicObject copy = host.Store.copy(task);
            copy.set("handlestate", state);
            host.Store.save(copy);
        }
    }

    /** A date-time as yyyy-MM-dd HH:mm:ss; empty for none. */
    public static String turnDateTimeToStr(java.util.Date date) {
        return date == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** Records the proration progress of a task (cache key handle_process_&lt;taskId&gt;): success, fail, todo, count, process. */
    public static void updateHandleProcess(java.util.Map<String, Object> process, int success, int fail, int todo, int count, int percent,
        kd.swc.hsbp.common.cache.ISWCAppCache appCache, Long calTaskId) {
        process.put("success", success);
        process.put("fail", fail);
        process.put("todo", todo);
        process.put("count", count);
        process.put("process", percent);
        process.put("status", percent >= 100 ? "2" : "1");
        appCache.put("handle_process_" + calTaskId, process);
    }

    /** Dispatches the background job that follows a task's proration, shown as a progress ball whose clicks ProrationTaskClick takes. */
    public static String dispatchProrationTask(java.util.Map<String, Object> params, Object plugin, String parentPageId, String rootPageId,
        long userId, String appId) {
        kd.bos.schedule.api.JobInfo jobInfo = new kd.bos.schedule.api.JobInfo();
        jobInfo.setName("proration " + params.get("taskName"));
        jobInfo.setAppId(appId);
        jobInfo.setRunByUserId(userId);
        jobInfo.setTaskClassname("kd.swc.hsas.formplugin.task.ProrationTask");
        jobInfo.setParams(new java.util.HashMap<>(params));
        kd.bos.schedule.form.JobFormInfo jobFormInfo = new kd.bos.schedule.form.JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(parentPageId);
        jobFormInfo.setRootPageId(rootPageId);
        jobFormInfo.setClickClassName("kd.swc.hsas.formplugin.task.ProrationTaskClick");
        String taskId = kd.bos.servicehelper.schedule.ScheduleServiceHelper.dispatch(jobInfo);
        kd.swc.hsbp.business.record.TaskRecordHelper.showTask(null, jobFormInfo, taskId, rootPageId);
        return taskId;
    }

    /**
     * Creates the calculation-proration relations (hsas_calprorationrel) of proration tasks that have none:
     * the task, its salary file and that file's record in the payroll task, the mark, state "3" (new).
     */
    public static void createAndSaveNewCalRel(List<java.util.Map<String, Object>> newList, kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper helper,
        Long calTaskId, Long userId) {
        List<DynamicObject> rels = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> item : newList) {
            Long fileId = ((Number) item.get("salaryFileId")).longValue();
            List<DynamicObject> calTables = host.Store.find("hsas_caltable", new QFilter("caltask.id", "=", calTaskId),
                new QFilter("salaryfile.id", "=", fileId), new QFilter("calmainid", "=", 0L));
            DynamicObject rel = new DynamicObject(host.Store.type("hsas_calprorationrel"));
            rel.set("prorationtask", host.Store.byId("hsas_prorationtask", item.get("id")) == null ? item.get("id")
                : host.Store.copy(host.Store.byId("hsas_prorationtask", item.get("id"))));
            rel.set("salaryfile", fileId);
            rel.set("caltask", calTaskId);
            rel.set("caltableid", calTables.isEmpty() ? null : calTables.get(0).getLong("id"));
            rel.set("ishandle", item.get("isHandle"));
            rel.set("handlestate", "3");
            rel.set("creator", userId);
            rel.set("createtime", new java.util.Date());
            rels.add(rel);
        }
        helper.save(rels.toArray(new DynamicObject[0]));
    }

    /** The salary items of each proration scheme version (hsas_prorationscheme, entry entryentity.salaryitem). */
    public static java.util.Map<Long, List<DynamicObject>> getProrationSchemeListMap(java.util.Set<Long> schemeIds) {
        java.util.Map<Long, List<DynamicObject>> map = new java.util.HashMap<>();
        for (DynamicObject scheme : host.Store.find("hsas_prorationscheme", new QFilter("id", "in", new java.util.ArrayList<>(schemeIds)))) {
            map.put(scheme.getLong("id"), new java.util.ArrayList<>(scheme.getDynamicObjectCollection("entryentity")));
        }
        return map;
    }

    /** The proration tasks whose scheme prorates at least one of the given salary items. */
    public static List<DynamicObject> filterInvalidItemProrationTask(kd.bos.dataentity.entity.DynamicObjectCollection tasks,
        java.util.Map<Long, List<DynamicObject>> schemeItems, List<Long> salaryItemIds) {
        List<DynamicObject> valid = new java.util.ArrayList<>();
        for (DynamicObject task : tasks) {
            List<DynamicObject> items = schemeItems.get(task.getLong("prorationschv.id"));
            if (items == null) {
                continue;
            }
            for (DynamicObject item : items) {
                if (salaryItemIds.contains(item.getLong("salaryitem.id"))) {
                    valid.add(task);
                    break;
                }
            }
        }
        return valid;
    }
}
