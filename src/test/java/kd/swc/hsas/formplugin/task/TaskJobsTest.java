/*
 * Drives the task plugins through Host.run with JSON scenarios, then checks the output lines the
 * host prints, the app cache and the stored rows. The calc-task cases seed progress and cancel
 * flags in the SWC_CAL_ region named after the calc record. The add-person cases seed the hsas
 * region. The ball cases open a progress dialog, send it to the background, click its ball, run
 * the queued jobs and click again.
 */
package kd.swc.hsas.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.swc.hsbp.common.cache.SWCAppCache;

class TaskJobsTest {

    /**
     * Joins the host's output lines with newlines so assertions can match text that spans lines.
     */
    private static String run(String scenario) {
        List<String> lines = Host.run(scenario);
        return String.join("\n", lines);
    }

    @Test
    void calTaskReportsTheCachedCountsAndCleansUp() {
        String out = run("{'appCache': {'SWC_CAL_501': {'calrecord_progress_501': {'sucesscount': 7, 'failcount': 3},"
            + " 'calInfo_T-1': {'calTaskId': 88}, 'task_record_501': 'x'}},"
            + " 'open': {'type': 'task', 'plugins': ['kd.swc.hsas.formplugin.task.CalTask'], 'taskId': 'T-1',"
            + " 'params': {'calRecordId': 501, 'calCount': 10}}}");
        // The expected 100 matches 7 succeeded plus 3 failed reaching calCount 10.
        assertTrue(out.contains("progress 100: 保存任务已完成"), out);
        assertTrue(out.contains("customdata {failCount=3, success=true, successCount=7}"), out);
        // Completion must drop the run's calInfo entry, keyed by taskId, and the task record from
        // the cache.
        assertNull(SWCAppCache.get("SWC_CAL_501").get("calInfo_T-1", Map.class));
        assertNull(SWCAppCache.get("SWC_CAL_501").get("task_record_501", String.class));
    }

    @Test
    void calTaskStopsOnCancelWithoutFeedback() {
        String out = run("{'appCache': {'SWC_CAL_7': {'calrecord_progress_7': {'sucesscount': 1}, 'isCancel_7': true, 'task_record_7': 'x'}},"
            + " 'open': {'type': 'task', 'plugins': ['kd.swc.hsas.formplugin.task.CalTask'], 'taskId': 'T-7',"
            + " 'params': {'calRecordId': 7, 'calCount': 4}}}");
        // 1 succeeded out of calCount 4 gives the 25% report before the cancel flag stops the
        // task.
        assertTrue(out.contains("progress 25: 保存进度为：25%"), out);
        assertTrue(out.contains("task stopped"), out);
        assertFalse(out.contains("customdata"), out);
        // Unlike the completed run, a cancelled one leaves its task record in the cache.
        assertEquals("x", SWCAppCache.get("SWC_CAL_7").get("task_record_7", String.class));
    }

    @Test
    void addPersonTaskReportsProgressThenDeletesTheRecord() {
        String out = run("{'user': {'id': 1001},"
            + " 'data': {'hsbp_taskrecord': [{'id': 1, 'creator': 1001, 'businesstaskid': 88, 'tasktype': '4'},"
            + " {'id': 2, 'creator': 1001, 'businesstaskid': 89, 'tasktype': '4'}]},"
            + " 'appCache': {'hsas': {'cache_addperson_key_88': {'status': 1, 'total': 200, 'finish': 199}}},"
            + " 'open': {'type': 'task', 'plugins': ['kd.swc.hsas.formplugin.task.AddPersonTask'], 'params': {'taskId': 88}}}");
        assertTrue(out.contains("progress 100: 添加人员已完成"), out);
        // Only the record whose businesstaskid matches taskId 88 is deleted; user 1001's record
        // for 89 stays.
        assertEquals(1, Store.rows("hsbp_taskrecord").size());
        assertEquals(89L, Store.rows("hsbp_taskrecord").get(0).getLong("businesstaskid"));
    }

    @Test
    void addPersonTaskEndsAfterOneReportOnStatusTwo() {
        // Status 2 with 7 of 9 done: 7/9 is about 77.8, which is expected as 78, and the task ends
        // after that one report.
        String out = run("{'user': {'id': 1001}, 'appCache': {'hsas': {'cache_addperson_key_5': {'status': 2, 'total': 9, 'finish': 7}}},"
            + " 'open': {'type': 'task', 'plugins': ['kd.swc.hsas.formplugin.task.AddPersonTask'], 'params': {'taskId': 5}}}");
        assertTrue(out.contains("progress 78: 添加人员进度为：78%"), out);
        assertTrue(out.contains("task done"), out);
    }

    /** CalTask handed to the background by the progress dialog of run 301; its ball is clicked while it runs, then after it ran. */
    @Test
    void calTaskBallOpensTheProgressFormThenTellsTheJobHasEnded() {
        String out = run("{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_caltable': [{'id': 206, 'caltask': {'id': 1}, 'calmainid': 0, 'calstate': '5'}]},"
            + " 'appCache': {'SWC_CAL_301': {'calrecord_progress_301': {'sucesscount': 1, 'failcount': 0}}},"
            + " 'open': {'formId': 'hsas_calprogress', 'parentFormId': 'hsas_caltablelist', 'customParams': {'calCount': 1, 'calTaskId': 1,"
            + " 'calRecordId': 301, 'starttime': '2026-05-01 10:00:00', 'calTaskName': 'May run', 'calTimes': 2}},"
            + " 'steps': [{'operate': 'donothing_minisize'}, {'taskClick': 'click'}, {'runJobs': true}, {'taskClick': 'click'}]}");
        // The expected text ends at a comma, so only the leading parameters taken from
        // customParams are checked.
        assertTrue(out.contains("showForm hsas_calprogress Modal {calRecordId=301, calCount=1, calTaskId=1, calTimes=2, calTaskName=May run,"), out);
        // After runJobs, the second click shows the ended message and the ball's task is removed.
        assertTrue(out.contains("message: 任务已经结束，可进入核算任务查看计算结果\ntask removed task-"), out);
    }

    /** The add-person job handed to the background when its dialog closes: its ball reopens the dialog, then opens the proration check of the added records. */
    @Test
    void addPersonBallOpensProgressWhileRunningThenTheProrationCheck() {
        String out = run("{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_caltable': [{'id': 11, 'caltask': {'id': 88}, 'salaryfile': {'id': 301}},"
            + " {'id': 12, 'caltask': {'id': 88}, 'salaryfile': {'id': 302}}, {'id': 13, 'caltask': {'id': 87}, 'salaryfile': {'id': 301}}]},"
            + " 'appCache': {'hsas': {'cache_addperson_key_88': {'status': 1, 'total': 2, 'finish': 2, 'fileIds': [301, 302]}}},"
            + " 'open': {'formId': 'hsas_addpersonprogress', 'parentFormId': 'hsas_caltablelist', 'customParams': {'taskId': 88, 'name': 'May',"
            + " 'showProrationListPage': '1', 'startDate': '2024-05-01', 'endDate': '2024-05-31'}},"
            + " 'steps': [{'close': true}, {'taskClick': 'click'}, {'runJobs': true}, {'taskClick': 'click'}]}");
        // The first click while the job runs reopens the progress form with the schedule task id
        // and the openByProgressBall flag.
        assertTrue(out.contains("ServiceAppId=null, sch_taskid=task-") && out.contains("openByProgressBall=1}"), out);
        // After the job, the expected file ids come from the cached fileIds. Calc tables 11 and 12
        // are those of task 88, while 13 belongs to task 87. The dates widen to the start and end
        // of their days.
        assertTrue(out.contains("showForm hsas_checkprorationtask Modal {calTaskId=88, salaryFileIdSet=[301,302], calTableListStr=[11,12],"
            + " startDate=2024-05-01 00:00:00, endDate=2024-05-31 23:59:59, isAllFlag=true, isOperable=true}"), out);
    }
}
