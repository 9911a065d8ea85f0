// Stand-in for the payroll calculation application's service (hscs/IHSCSService): the calculation engine,
// adding persons to a task and proration handling, done plainly over the store.
package host.services.hscs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class IHSCSService {
    private IHSCSService() {
    }

    /**
     * Calculates one batch of a run: each chosen record (with its proration detail rows) becomes "calculated"
     * (calstate 2), unless it has no salary file, which fails at fetching data (a hsas_caldetail row with
     * failtype 2). Writes the batch counters cal_process_&lt;batchId&gt; {cal_success_count, cal_fail_count},
     * the run's saved counters calrecord_progress_&lt;recordId&gt; {sucesscount, failcount} and the run record.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> calculate(Long calTaskId, Long recordId, String batchId, List<Long> calTableIds) {
        IAppCache cache = AppCache.get(String.format("SWC_CAL_%s", recordId));
        int success = 0;
        int fail = 0;
        for (Long id : calTableIds) {
            DynamicObject row = Store.byId("hsas_caltable", id);
            if (row == null) {
                continue;
            }
            boolean ok = row.get("salaryfilev") != null || row.get("salaryfile") != null;
            List<DynamicObject> rows = new ArrayList<>(Store.find("hsas_caltable", new QFilter("calmainid", "=", id)));
            rows.add(row);
            for (DynamicObject r : rows) {
                DynamicObject copy = Store.copy(r);
                copy.set("calstate", ok ? "2" : "1");
                copy.set("caltime", new Date());
                Store.save(copy);
            }
            DynamicObject detail = new DynamicObject(Store.type("hsas_caldetail"));
            detail.set("record", recordId);
            detail.set("caltable", id);
            detail.set("calstatus", ok ? "1" : "2");
            detail.set("failtype", ok ? null : "2");
            detail.set("message", ok ? null : "no salary file");
            Store.save(detail);
            if (ok) {
                success++;
            } else {
                fail++;
            }
        }
        Map<String, Integer> batch = new HashMap<>();
        batch.put("cal_success_count", success);
        batch.put("cal_fail_count", fail);
        cache.put(String.format("cal_process_%s", batchId), batch);
        Map<String, Integer> saved = cache.get(String.format("calrecord_progress_%s", recordId), Map.class);
        Map<String, Integer> progress = new HashMap<>();
        progress.put("sucesscount", (saved == null || saved.get("sucesscount") == null ? 0 : saved.get("sucesscount")) + success);
        progress.put("failcount", (saved == null || saved.get("failcount") == null ? 0 : saved.get("failcount")) + fail);
        cache.put(String.format("calrecord_progress_%s", recordId), progress);
        DynamicObject record = Store.byId("hsas_calrecord", recordId);
        if (record != null) {
            DynamicObject copy = Store.copy(record);
            copy.set("sucesscount", (long) progress.get("sucesscount"));
            copy.set("failcount", (long) progress.get("failcount"));
            if (progress.get("sucesscount") + progress.get("failcount") >= copy.getInt("totalcount")) {
                copy.set("calstatus", "0");
                copy.set("endtime", new Date());
            }
            Store.save(copy);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("fail", fail);
        return result;
    }

    /**
     * Adds salary files to a payroll task: one uncalculated summary record (hsas_caltable, calstate 1) per
     * file not yet in the task, carrying the file and its org data and an entry row per salary item of the task's rule; on a task that prorates automatically
     * (ishandleproration and isautoprorationtask) the added files' proration tasks within the task's dates
     * are handled. The task's add-person progress (app cache "hsas", cache_addperson_key_&lt;taskId&gt;) ends
     * with every file done: the added ones are the successes (their file ids kept), the others failures,
     * and the proration counters count the proration tasks handled.
     */
    public static int addCalPerson(Long calTaskId, List<Long> salaryFileIds) {
        DynamicObject task = Store.byId("hsas_calpayrolltask", calTaskId);
        List<Long> addedFileIds = new ArrayList<>();
        int added = 0;
        for (Object rawId : salaryFileIds) {
            Long fileId = ((Number) rawId).longValue();
            DynamicObject file = Store.byId("hsas_salaryfile", fileId);
            if (file == null || !Store.find("hsas_caltable", new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfile.id", "=", fileId)).isEmpty()) {
                continue;
            }
            DynamicObject row = new DynamicObject(Store.type("hsas_caltable"));
            row.set("caltask", task == null ? null : Store.copy(task));
            row.set("calmainid", 0L);
            row.set("salaryfile", Store.copy(file));
            row.set("salaryfilev", Store.copy(file));
            row.set("org", file.get("org"));
            row.set("adminorg", file.get("adminorg"));
            row.set("belongPeriod", task == null ? null : task.get("payrolldate"));
            row.set("calstate", "1");
            row.set("isproration", "0");
            DynamicObject rule = task == null ? null : task.getDynamicObject("calrulev");
            for (DynamicObject ruleItem : rule == null ? new ArrayList<DynamicObject>() : rule.getDynamicObjectCollection("calruleitementry")) {
                row.getDynamicObjectCollection("hsas_caltableentry").addNew().set("salaryitem", ruleItem.get("salaryitem"));
            }
            Store.save(row);
            addedFileIds.add(fileId);
            added++;
        }
        int prorations = 0;
        int prorated = 0;
        if (task != null && task.getBoolean("ishandleproration") && task.getBoolean("isautoprorationtask") && !addedFileIds.isEmpty()) {
            List<DynamicObject> prorationTasks = autoProrationTasks(task, addedFileIds);
            prorations = prorationTasks.size();
            prorated = handleAutoProration(calTaskId, prorationTasks);
        }
        IAppCache cache = AppCache.get("hsas");
        String key = String.format("cache_addperson_key_%s", calTaskId);
        Object progress = cache.get(key, Object.class);
        if (progress instanceof kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo) {
            kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo info = (kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo) progress;
            info.setFinish(salaryFileIds.size());
            info.setSuccess(added);
            info.setFail(salaryFileIds.size() - added);
            info.setRemain(0);
            info.setFileIds(addedFileIds);
            info.setProrationTotal(prorations);
            info.setProrationFinish(prorations);
            info.setProrationSuccess(prorated);
            info.setProrationFail(prorations - prorated);
            info.setProrationRemain(0);
            info.setStatus(2);
            cache.put(key, info);
        }
        return added;
    }

    /** The completed proration tasks (status C) of the files dated within the task's dates, whole days, as the proration check finds them. */
    private static List<DynamicObject> autoProrationTasks(DynamicObject task, List<Long> fileIds) {
        Date startDate = HandleProrationHelper.turnStrToDateTime(HandleProrationHelper.turnDateToStr(task.getDate("startdate")) + " 00:00:00");
        Date endDate = HandleProrationHelper.turnStrToDateTime(HandleProrationHelper.turnDateToStr(task.getDate("enddate")) + " 23:59:59");
        return Store.find("hsas_prorationtask", new QFilter("prorationdate", ">=", startDate), new QFilter("prorationdate", "<=", endDate),
            new QFilter("salaryfile", "in", fileIds), new QFilter("status", "=", "C"));
    }

    /**
     * Handles proration tasks as the proration check does with every task marked: each becomes a relation marked
     * to be handled, then the files' marked relations are handled. Returns the number handled.
     */
    private static int handleAutoProration(Long calTaskId, List<DynamicObject> prorationTasks) {
        if (prorationTasks.isEmpty()) {
            return 0;
        }
        List<Map<String, Object>> newList = new ArrayList<>();
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject prorationTask : prorationTasks) {
            Map<String, Object> item = new HashMap<>(3);
            item.put("id", prorationTask.getLong("id"));
            item.put("salaryFileId", prorationTask.getLong("salaryfile.id"));
            item.put("isHandle", "1");
            newList.add(item);
            fileIds.add(prorationTask.getLong("salaryfile.id"));
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HandleProrationHelper.createAndSaveNewCalRel(newList, new SWCDataServiceHelper("hsas_calprorationrel"), calTaskId, userId);
        return handleProration(calTaskId, userId, fileIds);
    }

    /**
     * Prorates a payroll task's records for the given salary files: each relation (hsas_calprorationrel) of
     * the task marked to be handled (ishandle 1) for one of the files becomes handled (handlestate 1) and its
     * record is marked prorated (isproration 1); the task's handle state goes back to 0 and the progress
     * ends. Returns the number of relations handled.
     */
    public static int handleProration(Long calTaskId, Long userId, List<Long> salaryFileIds) {
        int handled = 0;
        List<Long> files = new ArrayList<>();
        for (Object id : salaryFileIds) {
            files.add(((Number) id).longValue());
        }
        for (DynamicObject rel : Store.find("hsas_calprorationrel", new QFilter("caltask", "=", calTaskId), new QFilter("ishandle", "=", "1"))) {
            Object file = rel.get("salaryfile");
            long fileId = file instanceof DynamicObject ? ((DynamicObject) file).getLong("id") : file == null ? 0L : ((Number) file).longValue();
            if (!files.contains(fileId)) {
                continue;
            }
            DynamicObject copy = Store.copy(rel);
            copy.set("handlestate", "1");
            Store.save(copy);
            DynamicObject calTable = rel.get("caltableid") == null ? null : Store.byId("hsas_caltable", rel.get("caltableid"));
            if (calTable != null) {
                DynamicObject row = Store.copy(calTable);
                row.set("isproration", "1");
                Store.save(row);
            }
            handled++;
        }
        DynamicObject task = Store.byId("hsas_calpayrolltask", calTaskId);
        if (task != null) {
            DynamicObject copy = Store.copy(task);
            copy.set("handlestate", "0");
            Store.save(copy);
        }
        return handled;
    }
}
