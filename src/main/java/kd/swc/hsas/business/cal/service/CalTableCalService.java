/*
 * The steps run in a fixed order: check the ids and the task, save the run record and count the
 * run on the task, flag the records, fill the cache, then send the batches. The record is saved
 * before anything else is written because its id names the cache region, the cache keys and every
 * batch id. The parameters are cached before the first batch is sent.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * Starts a calculation run of a payroll task: it records the run (hsas_calrecord), puts the chosen
 * calculation records in state "calculating" (remembering their previous state for a cancel), splits them
 * into batches and hands each batch to the calculation engine (hscs/IHSCSService.calculate).
 * <p>
 * App cache region "SWC_CAL_&lt;recordId&gt;": cache_caltableIdList_key_&lt;recordId&gt; (the chosen ids),
 * cache_caltablestate_key_&lt;recordId&gt; (id -&gt; previous calstate), "&lt;taskId&gt;_&lt;recordId&gt;" -&gt;
 * {calBatchIdList}; the engine writes cal_process_&lt;batchId&gt; and calrecord_progress_&lt;recordId&gt;.
 */
public class CalTableCalService {
    private static final Log logger = LogFactory.getLog(CalTableCalService.class);
    /** Records per engine batch. */
    public static final int BATCH_SIZE = 500;
    /** calstate of a record being calculated. */
    public static final String CALSTATE_CALING = "5";

    /** Starts the run and returns the id of its calculation record (hsas_calrecord). */
    public Long cal(Long calTaskId, List<Long> chosenIds, Map<String, Object> paramMap) {
        // The ids may come back from a JSON cache as Integers.
        List<Long> calTableIdList = new ArrayList<>();
        // A null id list is read as an empty one, so it ends in the "nothing to calculate" error
        // below instead of a NullPointerException.
        for (Object id : chosenIds == null ? new ArrayList<>() : chosenIds) {
            // Each element is read through Number, so Integer and Long ids both work; an element
            // that is not a number throws ClassCastException.
            calTableIdList.add(((Number) id).longValue());
        }
        if (calTableIdList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有可计算的核算记录。", "CalTableCalService_0", "swc-hsas-business"));
        }
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(calTaskId);
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("核算任务不存在。", "CalTableCalService_1", "swc-hsas-business"));
        }
        String userId = RequestContext.get().getUserId();
        // Only a Date under "starttime" is used as the run's start; a missing value or a value of
        // another type falls back to the current time.
        Date startTime = paramMap.get("starttime") instanceof Date ? (Date) paramMap.get("starttime") : new Date();

        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        // The run number counts the task's existing runs before this record is saved. For example,
        // two earlier records give run 3 and a report number "<task number>-3".
        int runNo = recordHelper.count(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}) + 1;
        record.set("caltask", task);
        record.set("totalcount", calTableIdList.size());
        record.set("sucesscount", 0);
        record.set("failcount", 0);
        record.set("calstatus", "1");
        record.set("starttime", startTime);
        record.set("creator", userId);
        record.set("reportnum", task.getString("number") + "-" + runNo);
        // saveOne hands back the new primary key, which is cast to Long here and names the cache
        // region below.
        Long recordId = (Long) recordHelper.saveOne(record);

        // The task's run counter is raised once per call, however many records are chosen.
        task.set("calcount", task.getInt("calcount") + 1);
        taskHelper.updateOne(task);

        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // The "in" on calmainid also picks up the proration detail records of the chosen
        // summaries, so these are flagged as calculating too. Their previous states are kept for a
        // cancel, but they are not put in any batch.
        QFilter ids = new QFilter("id", "in", calTableIdList);
        ids.or("calmainid", "in", calTableIdList);
        DynamicObject[] calTables = calTableHelper.query("id,calstate", new QFilter[] {ids, new QFilter("caltask.id", "=", calTaskId)});
        Map<String, String> oldStates = new HashMap<>();
        for (DynamicObject calTable : calTables) {
            // Previous states are keyed by the record id as a string, together with the real
            // calstate before it is overwritten on the next line.
            oldStates.put(String.valueOf(calTable.getPkValue()), calTable.getString("calstate"));
            calTable.set("calstate", CALSTATE_CALING);
        }
        calTableHelper.update(calTables);

        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", recordId));
        appCache.put(String.format("cache_caltableIdList_key_%s", recordId), new ArrayList<>(calTableIdList));
        appCache.put(String.format("cache_caltablestate_key_%s", recordId), oldStates);
        List<String> batchIds = new ArrayList<>();
        List<List<Long>> batches = new ArrayList<>();
        // The chosen ids are cut into slices of BATCH_SIZE. For example, 1,200 ids give batches
        // <recordId>_1 and _2 with 500 ids each and <recordId>_3 with 200.
        for (int i = 0; i < calTableIdList.size(); i += BATCH_SIZE) {
            batchIds.add(recordId + "_" + (i / BATCH_SIZE + 1));
            batches.add(new ArrayList<>(calTableIdList.subList(i, Math.min(i + BATCH_SIZE, calTableIdList.size()))));
        }
        // The caller's map is copied, so the caller does not see the batch list. The start time is
        // dropped because it is already stored on the run record.
        Map<String, Object> calParams = new HashMap<>(paramMap);
        calParams.put("calBatchIdList", batchIds);
        calParams.remove("starttime");
        appCache.put(String.format("%s_%s", calTaskId, recordId), calParams);
        logger.info(String.format("cal start: task %s, record %s, %s records in %s batches", calTaskId, recordId, calTableIdList.size(), batchIds.size()));
        // Batches are sent one at a time, in batch-number order, each with its own id list.
        for (int i = 0; i < batches.size(); i++) {
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "calculate", calTaskId, recordId, batchIds.get(i), batches.get(i));
        }
        return recordId;
    }
}
