/*
 * Sets the base task's status and runs list operations through the host, checking which ones the
 * task-state gate refuses.
 */
package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** J1: the task-state gate of the calculation list (AbstractHSASCalTableListBasePlugin.checkTaskOperation). */
class CalTableTaskGateTest {

    /**
     * Each call copies the base scenario and changes only the task's status.
     */
    private static String onTask(String state, String steps) {
        JSONObject scenario = base();
        // The base data has a single payroll task, so this is the task the list opens on.
        scenario.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("taskstatus", state);
        return run(scenario, steps);
    }

    @Test
    void closedAndDiscardedTasksBlockTheirOperations() {
        // With status 2, calculate and delete-detail are refused, but export is not.
        String closed = onTask("2", "[{'selectRows': 'entryentity', 'rows': [0]}, {'operate': 'donothing_cal'}, {'operate': 'donothing_deldetail'},"
            + " {'operate': 'donothing_export'}]");
        assertTrue(closed.contains("error: 核算任务已经关闭，不能再做计算操作。"), closed);
        assertTrue(closed.contains("error: 核算任务已经关闭，不能再做反审批操作。"), closed);
        // Export is not among the operations a closed task blocks.
        assertTrue(!closed.contains("不能再做引出操作"), closed);
        // With status 3, export and delete-detail are both refused.
        String disused = onTask("3", "[{'selectRows': 'entryentity', 'rows': [0]}, {'operate': 'donothing_export'}, {'operate': 'donothing_deldetail'}]");
        assertTrue(disused.contains("error: 核算任务已废弃，不能再做引出操作。"), disused);
        assertTrue(disused.contains("error: 核算任务已废弃，不能再做反审批操作。"), disused);
    }
}
