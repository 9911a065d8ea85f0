/*
 * Replays actions on the period type list: opening period maintenance, auditing with a warning
 * about types that have no periods, and disabling after a prompt. scenario seeds three types and
 * takes the steps, and the types are dumped after the run.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** J11: the list of period types. */
class CalPeriodListTest {

    /**
     * Type 41 is enabled with one January period, 42 is enabled with no periods, and 43 is
     * disabled and audited.
     */
    private static String scenario(String steps) {
        return "{'user': {'id': 1001, 'superUser': true, 'orgId': 100}, 'data': {'hsas_calperiodtype': ["
            + "{'id': 41, 'number': 'PT1', 'name': 'Monthly', 'enable': '1', 'status': 'A', 'entryentity': [{'periodname': 'Jan',"
            + " 'startdate': '2026-01-01', 'enddate': '2026-01-31'}]},"
            + " {'id': 42, 'number': 'PT2', 'name': 'Weekly', 'enable': '1', 'status': 'A'},"
            + " {'id': 43, 'number': 'PT3', 'name': 'Old', 'enable': '0', 'status': 'C'}]},"
            + " 'open': {'formId': 'hsas_calperiodtypelist'"
            + "}, 'steps': [" + steps + "], 'dump': ['hsas_calperiodtype']}";
    }

    @Test
    void maintenanceOpensThePeriodFormOfAnEnabledType() {
        String out = String.join("\n", Host.run(scenario("{'select': [43]}, {'operate': 'donothing_maintenance'},"
            + " {'select': [41]}, {'operate': 'donothing_maintenance'}")));
        // Type 43 is disabled, so maintenance only shows a tip.
        assertTrue(out.contains("tip: 数据已为禁用状态，不允许维护期间。"), out);
        // Type 41 opens in a new tab with the user's org 100 as useorgId.
        assertTrue(out.contains("showForm hsas_calperiodtype MainNewTabPage {pkId=41, useorgId=100}"), out);
    }

    @Test
    void auditWarnsAboutEmptyPeriodsAndRunsAfterConfirmation() {
        // Only PT2 has an empty entry, so the audit first stops for a continue dialog; closing
        // that dialog with true lets the audit run.
        String out = String.join("\n", Host.run(scenario("{'select': [41, 42]}, {'operate': 'audit'},"
            + " {'closed': 'audit', 'returnData': true}, {'operate': 'listdisable'}, {'confirm': 'listdisable', 'result': 'Yes'}")));
        assertTrue(out.contains("showForm hsbp_operationconfirm Modal {title=存在期间分录内容为空的单据，是否继续？, messages=[PT2: 期间分录内容为空。],"
            + " showContinue=true} callback audit"), out);
        assertTrue(out.contains("operation audit cancelled"), out);
        // Confirmed: both types are audited, then disabled (listdisable is a disable).
        assertTrue(out.contains("id=41, number=PT1, name=Monthly, enable=0, status=C"), out);
        assertTrue(out.contains("id=42, number=PT2, name=Weekly, enable=0, status=C"), out);
        assertTrue(out.contains("confirm listdisable: 禁用选中的2行记录，将导致被禁用的期间类型下的所有期间将不可再用"), out);
        assertTrue(out.contains("operation listdisable: success count=2"), out);
    }
}
