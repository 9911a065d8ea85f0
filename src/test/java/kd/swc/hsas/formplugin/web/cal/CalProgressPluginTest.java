package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class CalProgressPluginTest {

    /** Run 301 of task 1 over records 201 and 206: 201 is done, 206 (previously uncalculated) is still calculating. */
    private static String scenario(String steps) {
        return "{'user': {'id': 1001, 'superUser': true}, 'data': {" + CalData.TASK_AND_ITEMS + ", " + CalData.CALTABLES + ","
            + " 'hsas_calrecord': [{'id': 300, 'caltask': {'id': 1}, 'reportnum': 'T1-1'}, {'id': 301, 'caltask': {'id': 1}, 'reportnum': 'T1-2',"
            + " 'calstatus': '1'}]},"
            + " 'appCache': {'SWC_CAL_301': {'1_301': {'calBatchIdList': ['301_1']}, 'cal_process_301_1': {'cal_success_count': 1,"
            + " 'cal_fail_count': 0}, 'calrecord_progress_301': {'sucesscount': 1, 'failcount': 0},"
            + " 'cache_caltableIdList_key_301': [201, 206], 'cache_caltablestate_key_301': {'206': '1'}}},"
            + " "
            + "'open': {'formId': 'hsas_calprogress', 'parentFormId': 'hsas_caltablelist',"
            + " 'customParams': {'calCount': 2, 'calTaskId': 1,"
            + " 'calRecordId': 301, 'starttime': '2026-05-01 10:00:00', 'calTaskName': 'May run', 'calTimes': 2}},"
            + " 'steps': [" + steps + "], 'dump': ['hsas_caloperation']}";
    }

    @Test
    void barsFollowTheRunAndCancelRestoresTheCalculatingRecords() {
        String out = String.join("\n", Host.run(scenario("{'progress': 'calprogressbarap'}, {'progress': 'saveprogressbarap'},"
            + " {'operate': 'cancelcal'}, {'confirm': 'cancelcal', 'result': 'Yes'}, {'progress': 'calprogressbarap'}, {'close': true}")));
        // Two runs of the task so far; this one counts 2 records.
        assertTrue(out.contains("本次计算数量：<span style='font-size:12px;color:#007fff'>2</span>条核算记录"), out);
        assertTrue(out.contains("（第2次计算）"), out);
        // 1 of 2 calculated and saved: half way.
        assertTrue(out.contains("calsucccount: text 1\ncalfailcount: text 0\ncaltodocount: text 1"), out);
        assertTrue(out.contains("calprogressbarap: progress 50"), out);
        assertTrue(out.contains("confirm cancelcal: 未计算成功的核算记录将会终止计算，确定继续吗？"), out);
        // After the cancel the bar stops with "terminated"; the cancel is logged as operation type 7.
        assertTrue(out.contains("calprogressbarap: stopped"), out);
        assertTrue(out.contains("已终止"), out);
        assertTrue(out.contains("record=301, optype=7"), out);
        // Nothing is left calculating, so closing dispatches no background job.
        assertTrue(!out.contains("dispatch "), out);
    }

    /** 199 of 200 records done: the run is not complete, so neither bar shows 100 and the cancel button stays. */
    @Test
    void aRunWithARecordStillPendingIsNotShownComplete() {
        String out = String.join("\n", Host.run(scenario("{'progress': 'calprogressbarap'}, {'progress': 'saveprogressbarap'}")
            .replace("'calCount': 2", "'calCount': 200").replace("'cal_success_count': 1", "'cal_success_count': 199")
            .replace("'sucesscount': 1", "'sucesscount': 199")));
        assertTrue(out.contains("calprogressbarap: progress 99"), out);
        assertTrue(out.contains("saveprogressbarap: progress 99"), out);
        assertFalse(out.contains("已完成"), out);
        assertFalse(out.contains("visible btn_cancelcal=false"), out);
    }

    @Test
    void closingWhileCalculatingHandsTheRunToABackgroundJob() {
        String out = String.join("\n", Host.run(scenario("{'operate': 'donothing_minisize'}")));
        assertTrue(out.contains("dispatch kd.swc.hsas.formplugin.task.CalTask"), out);
        assertTrue(out.contains("calRecordId=301"), out);
        assertTrue(out.contains("close hsas_calprogress"), out);
    }
}
