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
        assertTrue(out.contains("progress 100: 保存任务已完成"), out);
        assertTrue(out.contains("customdata {failCount=3, success=true, successCount=7}"), out);
        assertNull(SWCAppCache.get("SWC_CAL_501").get("calInfo_T-1", Map.class));
        assertNull(SWCAppCache.get("SWC_CAL_501").get("task_record_501", String.class));
    }

    @Test
    void calTaskStopsOnCancelWithoutFeedback() {
        String out = run("{'appCache': {'SWC_CAL_7': {'calrecord_progress_7': {'sucesscount': 1}, 'isCancel_7': true, 'task_record_7': 'x'}},"
            + " 'open': {'type': 'task', 'plugins': ['kd.swc.hsas.formplugin.task.CalTask'], 'taskId': 'T-7',"
            + " 'params': {'calRecordId': 7, 'calCount': 4}}}");
        assertTrue(out.contains("progress 25: 保存进度为：25%"), out);
        assertTrue(out.contains("task stopped"), out);
        assertFalse(out.contains("customdata"), out);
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
        assertEquals(1, Store.rows("hsbp_taskrecord").size());
        assertEquals(89L, Store.rows("hsbp_taskrecord").get(0).getLong("businesstaskid"));
    }

    @Test
    void addPersonTaskEndsAfterOneReportOnStatusTwo() {
        String out = run("{'user': {'id': 1001}, 'appCache': {'hsas': {'cache_addperson_key_5': {'status': 2, 'total': 9, 'finish': 7}}},"
            + " 'open': {'type': 'task', 'plugins': ['kd.swc.hsas.formplugin.task.AddPersonTask'], 'params': {'taskId': 5}}}");
        assertTrue(out.contains("progress 78: 添加人员进度为：78%"), out);
        assertTrue(out.contains("task done"), out);
    }

    private static String click(String plugin, boolean ended, String cache, String params) {
        return run("{'user': {'id': 1001}, " + cache + " 'open': {'type': 'taskClick', 'plugins': ['kd.swc.hsas.formplugin.task." + plugin + "'],"
            + " 'taskId': 'T-9', 'taskEnd': " + ended + ", 'job': {'appId': 'hsas', " + params + "}}, 'steps': [{'click': 'ball'}]}");
    }

    @Test
    void calTaskClickOpensTheProgressFormWithTheCachedParams() {
        String out = click("CalTaskClick", false, "'appCache': {'SWC_CAL_501': {'calInfo_T-9': {'calTaskId': 88, 'calTimes': 2}}},",
            "'params': {'calRecordId': 501}");
        assertTrue(out.contains("showForm hsas_calprogress Modal {calTaskId=88, calTimes=2, ServiceAppId=hsas, sch_clientjobinfo="), out);
        assertTrue(out.contains("sch_taskid=T-9"), out);
    }

    @Test
    void taskClicksOnEndedOrExpiredJobs() {
        String ended = click("CalTaskClick", true, "", "'params': {'calRecordId': 501}");
        assertTrue(ended.contains("message: 任务已经结束，可进入核算任务查看计算结果"), ended);
        assertTrue(ended.contains("task removed T-9"), ended);

        String expired = click("CalTaskClick", false, "", "'params': {'calRecordId': 501}");
        assertTrue(expired.contains("message: 任务信息已过期，请重试"), expired);
        assertFalse(expired.contains("task removed"), expired);

        String prorationExpired = click("ProrationTaskClick", false, "", "'params': {}");
        assertTrue(prorationExpired.contains("message: 任务信息已过期，请重试"), prorationExpired);
        assertTrue(prorationExpired.contains("task removed T-9"), prorationExpired);
    }

    @Test
    void prorationTaskClickOpensItsProgressForm() {
        String out = click("ProrationTaskClick", false, "'appCache': {'SWC_CAL': {'handle_param_T-9': {'calTaskId': 88, 'prorationCount': 12, 'other': 1}}},",
            "'params': {}");
        assertTrue(out.contains("showForm hsas_prorationprogress Modal {calTaskId=88, prorationCount=12, ServiceAppId=hsas"), out);
        assertFalse(out.contains("other"), out);
    }

    @Test
    void addPersonTaskClickOpensProgressWhileRunning() {
        String out = click("AddPersonTaskClick", false, "", "'params': {'taskId': 88}, 'formParams': {'taskId': 88, 'name': 'May'}");
        assertTrue(out.contains("showForm hsas_addpersonprogress Modal {taskId=88, name=May, ServiceAppId=hsas, sch_taskid=T-9, openByProgressBall=1}"), out);
    }

    @Test
    void addPersonTaskClickAfterTheEndOpensTheProrationCheckOfTheAddedRecords() {
        String out = run("{'data': {'hsas_caltable': [{'id': 11, 'caltask': {'id': 88}, 'salaryfile': {'id': 301}},"
            + " {'id': 12, 'caltask': {'id': 88}, 'salaryfile': {'id': 302}}, {'id': 13, 'caltask': {'id': 87}, 'salaryfile': {'id': 301}}]},"
            + " 'appCache': {'hsas': {'cache_addperson_key_88': {'status': 2, 'total': 2, 'finish': 2, 'fileIds': [301, 302]}}},"
            + " 'open': {'type': 'taskClick', 'plugins': ['kd.swc.hsas.formplugin.task.AddPersonTaskClick'], 'taskId': 'T-9', 'taskEnd': true,"
            + " 'job': {'appId': 'hsas', 'params': {}, 'formParams': {'taskId': 88, 'showProrationListPage': '1',"
            + " 'startDate': '2024-05-01', 'endDate': '2024-05-31'}}}, 'steps': [{'click': 'ball'}]}");
        assertTrue(out.contains("task removed T-9"), out);
        assertTrue(out.contains("showForm hsas_checkprorationtask Modal {calTaskId=88, salaryFileIdSet=[301,302], calTableListStr=[11,12],"
            + " startDate=2024-05-01 00:00:00, endDate=2024-05-31 23:59:59, isAllFlag=true, isOperable=true}"), out);
    }
}
