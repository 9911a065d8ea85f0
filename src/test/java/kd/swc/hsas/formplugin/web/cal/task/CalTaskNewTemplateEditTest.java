/*
 * Checks the edit form of a scheduled calculation-task template. It covers saving with the
 * schedule plan linked to the template, running the schedule job by hand after a confirmation, and
 * disabling the template's schedule. It also covers opening the log list and editing the plan
 * through the schedule dialog, which is then saved with the template. Each test works on its own
 * copy of tpl-edit.json.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.swc.hsas.formplugin.web.cal.Scenario;

class CalTaskNewTemplateEditTest {
    private final JSONObject scenario = Scenario.load("tpl-edit.json");

    @Test
    void saveCarriesTheCachedPlanAndNeedsOne() {
        // The first save stores template 10 with its plan, and the notify-way combo is filled from
        // the data before that. The test then switches to template 11 and removes its schedule, so
        // the second save must be cancelled with the tip that the schedule plan cannot be empty.
        String out = Scenario.run(scenario, "[{'operate': 'save'}]");
        assertTrue(out.contains("notifyway: combo items [Mail=email]"), out);
        assertTrue(out.contains("operation save: success count=1 ids=[10]"), out);
        scenario.getJSONObject("open").put("pkId", 11);
        scenario.getJSONObject("data").getJSONArray("hsas_caltasknewtpl").getJSONObject(1).remove("schedule");
        String none = Scenario.run(scenario, "[{'operate': 'save'}]");
        assertTrue(none.contains("tip: 任务创建调度计划不能为空"), none);
        assertTrue(none.contains("operation save cancelled"), none);
    }

    @Test
    void manualRunDispatchesTheJobAsTheUser() {
        // A manual run only dispatches after the confirm answer "Yes": job 601 is sent as user
        // 1001 and a message says it ran. Answering "No" must dispatch nothing.
        String out = Scenario.run(scenario, "[{'operate': 'donothing_manual'},"
            + " {'confirm': 'action_manaul_excutesch', 'result': 'Yes'}]");
        assertTrue(out.contains("dispatch job 601 BIZ as user 1001"), out);
        assertTrue(out.contains("message: 调度作业已执行"), out);
        String no = Scenario.run(scenario, "[{'operate': 'donothing_manual'},"
            + " {'confirm': 'action_manaul_excutesch', 'result': 'No'}]");
        assertFalse(no.contains("dispatch job"), no);
    }

    @Test
    void disableSwitchesTheScheduleOffAndViewLogOpensTheLogList() {
        // Disable sets enable=0 on schedule 501 only; schedule 502 in the same data keeps
        // enable=1. View-log then opens bos_list in a new tab filtered by template numbers.
        String out = Scenario.run(scenario, "[{'operate': 'disable'}, {'operate': 'donothing_viewlog'}]");
        assertTrue(out.contains("sch_schedule{id=501, number=S501, name=monthly plan, txtdesc=1st of month, enable=0"), out);
        assertTrue(out.contains("sch_schedule{id=502, number=S502, name=weekly plan, txtdesc=Mondays, enable=1"), out);
        assertTrue(out.contains("showForm bos_list MainNewTabPage {tplnumbers="), out);
    }

    @Test
    void scheduleDialogPlanIsSavedWithTheTemplate() {
        // Template 0 gets status A and its schedule 501 gets full plan fields, so the dialog opens
        // with an existing plan. The name and cron changes made there must reach schedule 501 when
        // the template is saved.
        scenario.getJSONObject("data").getJSONArray("hsas_caltasknewtpl").getJSONObject(0).put("status", "A");
        scenario.getJSONObject("data").getJSONArray("sch_schedule").getJSONObject(0).fluentPut("starttime", "2026-01-01 08:00:00")
            .fluentPut("endtime", "2026-12-31 08:00:00").fluentPut("cyclenum", 1).fluentPut("repeatmode", "def").fluentPut("plan", "0 0 8 1 * ?");
        String out = Scenario.run(scenario, "[{'click': 'scheduledesc'}, {'setValue': 'name', 'value': 'Monthly on the 2nd'},"
            + " {'setValue': 'plan', 'value': '0 0 8 2 * ?'}, {'operate': 'donothing'}, {'operate': 'save'}]");
        assertTrue(out.contains("showForm hsas_caltasknewtplsch2 Modal {schPlan="), out);
        assertTrue(out.contains("sch_schedule{id=501, number=S501, name=Monthly on the 2nd") && out.contains("plan=0 0 8 2 * ?}"), out);
    }
}
