/*
 * Checks the schedule dialog used by templates. A helper fills the number, name, start and end
 * dates, cycle, repeat mode and cron plan, then presses donothing. A valid plan goes back to the
 * parent and closes the dialog. A duplicate number, a plan at seconds level, or a start after the
 * end is refused.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class CalTaskNewTplSchEditTest {
    /**
     * A null number skips the number step, so the code the dialog fills in itself is kept; the
     * test only checks its hsas_atpytk_ prefix. Schedules S1 and S2 already exist in the data, for
     * the duplicate case.
     */
    private static String run(String number, String start, String end, String plan) {
        return String.join("\n", Host.run("{'data': {'sch_schedule': [{'id': 1, 'number': 'S1'}, {'id': 2, 'number': 'S2'}]},"
            + " 'open': {'formId': 'hsas_caltasknewtplsch2'},"
            + " 'steps': [" + (number == null ? "" : "{'setValue': 'number', 'value': '" + number + "'},")
            + " {'setValue': 'name', 'value': 'Monthly run'}, {'setDate': 'starttime', 'value': '" + start + "'},"
            + " {'setDate': 'endtime', 'value': '" + end + "'}, {'setValue': 'cyclenum', 'value': 1},"
            + " {'setValue': 'repeatmode', 'value': 'def'}, {'setValue': 'plan', 'value': '" + plan + "'},"
            + " {'operate': 'donothing'}]}"));
    }

    @Test
    void checkedPlanGoesBackToTheTemplate() {
        String out = run(null, "2026-01-01 08:00:00", "2026-12-31 08:00:00", "0 0 8 1 * ?");
        assertTrue(out.contains("returnDataToParent hsas_caltasknewtplsch2{number=hsas_atpytk_"), out);
        assertTrue(out.contains("plan=0 0 8 1 * ?"), out);
        assertTrue(out.contains("close hsas_caltasknewtplsch2"), out);
    }

    @Test
    void badPlansAreRefused() {
        // S2 is already taken, so the duplicate-code error appears.
        String dup = run("S2", "2026-01-01 08:00:00", "2026-12-31 08:00:00", "0 0 8 1 * ?");
        assertTrue(dup.contains("error: \"编码\"已经存在"), dup);
        // "0/30 * * * * ?" fires every 30 seconds, which the dialog refuses as finer than minute
        // level.
        String seconds = run("S9", "2026-01-01 08:00:00", "2026-12-31 08:00:00", "0/30 * * * * ?");
        assertTrue(seconds.contains("只支持分钟级别的周期"), seconds);
        // The start is later than the end here, so the error appears and nothing is returned to
        // the parent.
        String dates = run("S9", "2026-12-31 08:00:00", "2026-01-01 08:00:00", "0 0 8 1 * ?");
        assertTrue(dates.contains("执行时间不能晚于失效时间"), dates);
        assertFalse(dates.contains("returnDataToParent"), dates);
    }
}
