/*
 * Checks the calculate action and the calculation history on the calculation-table list.
 * Calculating needs a selection, then opens hsas_calconfirm with counts and the task's rule and
 * subject history ids. Returning a calRecordId from that dialog opens the progress form. The
 * second test lists past calculation records and reads or updates the hsbp_taskrecord rows linked
 * to them.
 */
package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Store;

class HSASCalTableListCalPluginTest {

    @Test
    void calculateCountsTheEligibleRecordsThenOpensTheProgress() {
        JSONObject scenario = base();
        // calTimes from the open parameters is carried through to the progress form as calTimes=2.
        scenario.getJSONObject("open").getJSONObject("customParams").put("calTimes", 2);
        String out = run(scenario, "[{'operate': 'donothing_cal'}, {'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'donothing_cal'},"
            + " {'form': 'hsas_caltablelist', 'closedTo': 'hsas_calconfirm', 'plugin': 'HSASCalTableListCalPlugin', 'returnData': {'calRecordId': 5}}]");
        assertTrue(out.contains("tip: 请至少选择一条记录进行计算"), out);
        // Of the two selected records, one is uncalculated and one calculated, giving totalCount 2
        // = unCalCount 1 + calCount 1.
        assertTrue(out.contains("showForm hsas_calconfirm Modal {calTaskId=3000000001, totalCount=2, unCalCount=1, calCount=1, salaryItemCount=1,"
            + " calRuleHisId=501, paySubjectHisId=601, startdate=2026-05-01, enddate=2026-05-31, ishandleproration=false}"), out);
        assertTrue(out.contains("showForm hsas_calprogress Modal {calRecordId=5, calTimes=2, calTaskId=3000000001, calTaskName=May payroll}"), out);
    }

    @Test
    void historyListAndRunningCalculations() {
        JSONObject scenario = base();
        // Calculation record 5 has calstatus '1' and 6 has '2'; the task records point at them
        // through businesstaskid, and task record 3 points at 9, which has no calculation record.
        scenario.getJSONObject("data").put("hsas_calrecord", JSON.parseArray("[{'id': 5, 'caltask': {'id': 3000000001}, 'calstatus': '1'},"
            + " {'id': 6, 'caltask': {'id': 3000000001}, 'calstatus': '2'}]"));
        scenario.getJSONObject("data").put("hsbp_taskrecord", JSON.parseArray("[{'id': 1, 'creator': 1001, 'businesstaskid': 5, 'tasktype': '1', 'taskstatus': '2', 'platformtaskid': 'P5', 'platforminfo': '{\"jobInfo\": {\"taskId\": \"P5\", \"name\": \"Calc May\"}}'},"
            + " {'id': 2, 'creator': 1001, 'businesstaskid': 6, 'tasktype': '1', 'taskstatus': '2', 'platformtaskid': 'P6', 'platforminfo': '{}'},"
            + " {'id': 3, 'creator': 1001, 'businesstaskid': 9, 'tasktype': '1', 'taskstatus': '2', 'platformtaskid': 'P9', 'platforminfo': '{}'}]"));
        // The history view lists the task's calculation records newest first, and the calculate
        // attempt is refused with the task-is-calculating error.
        String out = run(scenario, "[{'operate': 'donothing_viewcalreporthis'}, {'form': 'hsas_caltablelist', 'selectRows': 'entryentity', 'rows': [0]}, {'form': 'hsas_caltablelist', 'operate': 'donothing_cal'}]");
        assertTrue(out.contains("list hsas_calrecord [caltask.id = 3000000001][] order starttime desc"), out);
        // Only task record 1 carries jobInfo in platforminfo, and its task id and name are what
        // the host shows.
        assertTrue(out.contains("show task P5 Calc May on "), out);
        assertTrue(out.contains("error: 当前核算任务正在计算中，请在计算完成后再【donothing_cal】"), out);
        // Task record 2 ends with taskstatus '1', and task record 3, whose business task is
        // absent, ends with '3'.
        assertEquals("1", Store.byId("hsbp_taskrecord", 2L).getString("taskstatus"));
        assertEquals("3", Store.byId("hsbp_taskrecord", 3L).getString("taskstatus"));
    }
}
