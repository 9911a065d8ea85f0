/*
 * Checks the template list. It covers the change reminder opened from a row's change-status link,
 * disabling schedules for selected templates, and the log list filtered to the selected template.
 * Each test refreshes the list first and then runs its steps on a fresh copy of tpl-list.json.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.swc.hsas.formplugin.web.cal.Scenario;

class CalTaskNewTemplateListTest {
    private final JSONObject scenario = Scenario.load("tpl-list.json");

    @Test
    void changeReminderIsClosedAndItsRecordsMarked() {
        // The confirm text lists group, effective date, changer and change time. Answering Yes
        // marks change record 31 with ismark=1 and leaves the changestatus of template 11 empty.
        String out = Scenario.run(scenario, "[{'refresh': true}, {'hyperLink': 'changestatus', 'row': 0},"
            + " {'confirm': 'payrollgrp_modify_tips', 'result': 'Yes'}]");
        assertTrue(out.contains("Group 1：生效日期为2026-03-01，变更人为Ann，变更时间为2026-02-20 10:00:00"), out);
        assertTrue(out.contains("hsas_payrollgrpchgrec{id=31, caltasknewtpl=caltasknewtpl{id=10}, ismark=1"), out);
        assertTrue(out.contains("{id=11, number=TPL02, name=Weekly, status=C, enable=1, changestatus=, schedule=502}"), out);
    }

    @Test
    void disableSwitchesOffOnlyTheSchedulesOfSubmittedTemplates() {
        // Templates 11 and 12 are selected, but only schedule 502 is switched off. Schedule 503
        // stays enabled, and 501 is untouched because its template was not selected.
        String out = Scenario.run(scenario, "[{'refresh': true}, {'select': [11, 12]}, {'operate': 'disable'}]");
        assertTrue(out.contains("sch_schedule{id=502, number=S502, enable=0}"), out);
        assertTrue(out.contains("sch_schedule{id=503, number=S503, enable=1}"), out);
        assertTrue(out.contains("sch_schedule{id=501, number=S501, enable=1}"), out);
    }

    @Test
    void logListShowsOnlyTheSelectedTemplatesLogs() {
        // Selecting only template 11 (TPL02) must bring back exactly one log row, the one with
        // that number.
        String out = Scenario.run(scenario, "[{'refresh': true}, {'select': [11]}, {'operate': 'donothing_viewlog'}]");
        assertTrue(out.contains("list hsas_caltasknewlog: 1 rows\n  {id=42, tplnumber=TPL02}"), out);
    }
}
