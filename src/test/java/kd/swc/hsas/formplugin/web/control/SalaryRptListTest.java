/*
 * Tests the salary detail report's grid. runDetailReport builds one scenario: a super user in org
 * 100, a default display scheme with three columns and three calculation rows. It opens
 * hsas_salarydetailrpt, clears the admin-org filter, sets the start and end periods and queries,
 * then appends the test's own steps. The tests check paging and value formatting, the
 * column-settings dialog, and how the user's grid configuration is saved, updated by a later width
 * change and deleted on reset.
 */
package kd.swc.hsas.formplugin.web.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class SalaryRptListTest {

    /** The detail report, queried over three calculation results, with the given steps after the query. */
    private static String runDetailReport(String steps) {
        // The steps argument is spliced inside the steps array after the query step. It must
        // therefore be one or more comma-separated step objects, without a leading or trailing
        // comma.
        return String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true, 'orgId': 100}, 'data': {"
            + " 'bos_org': [{'id': 100, 'name': 'HQ'}], 'bd_currency': [{'id': 1, 'name': 'CNY'}],"
            + " 'hsas_salaryrptdisplayschm': [{'id': 9, 'name': 'Mine', 'reportformid': 'hsas_salarydetailrpt', 'defaultscheme': true, 'creator': {'id': 1001},"
            + "   'entryentity': [{'fieldvalue': 'person.name', 'displayname': 'Name'}, {'fieldvalue': 'caltask.payrolldate', 'displayname': 'Month'},"
            + "   {'fieldvalue': 'person.gender', 'displayname': 'Gender'}]}],"
            + " 'hsas_caltable': [{'id': 11, 'org': {'id': 100}, 'calcurrency': {'id': 1}, 'person': {'name': 'Ann', 'gender': '2'}, 'caltask': {'payrolldate': '2026-05-31 00:00:00'}},"
            + "  {'id': 12, 'org': {'id': 100}, 'calcurrency': {'id': 1}, 'person': {'name': 'Bob', 'gender': '1'}, 'caltask': {'payrolldate': '2026-05-31 00:00:00'}},"
            + "  {'id': 13, 'org': {'id': 100}, 'calcurrency': {'id': 1}, 'person': {'name': 'Cid', 'gender': '9'}, 'caltask': {'payrolldate': '2026-04-30 00:00:00'}}]},"
            + " "
            + "'open': {'formId': 'hsas_salarydetailrpt', "
            + "'values': {'org': 100, 'calcurrency': 1, 'period': 'B'}},"
            + " 'steps': [{'setValue': 'muladminorgval', 'value': null}, {'setDate': 'startperiod', 'value': '2026-04-01'},"
            + "  {'setDate': 'endperiod', 'value': '2026-05-01'}, {'query': 'reportlistap'}, " + steps + "]}"));
    }

    @Test
    void sendsPagesOfFormattedRowsAndOpensTheColumnSettings() {
        // getVirtualData with args 1 and 2 requests one page. The expected page holds two rows,
        // numbered 2 and 3 (Bob and Cid), so it starts after the first of the three results.
        String out = runDetailReport("{'reportGrid': 'reportlistap', 'call': 'getVirtualData', 'args': [1, 2]},"
            + "  {'reportGrid': 'reportlistap', 'call': 'setHasSettingRow', 'args': [true]},"
            + "  {'reportGrid': 'reportlistap', 'call': 'listFieldsControl', 'args': [[{'k': 'person.name', 'w': 120}]]}");
        // datacount reports the whole query's 3 rows, not the 2 rows of the page.
        assertTrue(out.contains("datacount=3"), out);
        // Gender codes '1' and '9' come out as text labels, and payroll timestamps are cut to
        // year/month, e.g. 2026-04-30 00:00:00 becomes 2026/04.
        assertTrue(out.contains("rows=[[2, Bob, 2026/05, 男], [3, Cid, 2026/04, 未知]]"), out);
        // Turning on the setting row opens the ide_gridconfig dialog as a modal. The
        // listFieldsControl call's width 120 for person.name reappears as JSON in the output.
        assertTrue(out.contains("showForm ide_gridconfig Modal"), out);
        assertTrue(out.contains("\"colWidth\":120,\"fieldKey\":\"person.name\""), out);
    }

    @Test
    void columnSettingsDialogSavesTheUsersGridConfigAndResetDeletesIt() {
        // The dialog closes with action setConfig and a JSON string with two columns: person.name
        // at width 150, and person.gender at width 60 and hidden.
        String out = runDetailReport("{'closedControl': 'reportlistap', 'actionId': 'reportFieldControl', 'returnData': {'action': 'setConfig',"
            + "   'gridConfig': '[{\"fieldKey\": \"person.name\", \"colWidth\": 150}, {\"fieldKey\": \"person.gender\", \"colWidth\": 60, \"hide\": true}]'}},"
            + "  {'reportGrid': 'reportlistap', 'call': 'postColWidth', 'args': ['person.name', '180']},"
            + "  {'closedControl': 'reportlistap', 'actionId': 'reportFieldControl', 'returnData': {'action': 'reset'}},"
            + "  {'reportGrid': 'reportlistap', 'call': 'postColWidth', 'args': ['person.name', '90']}");
        // the saved config is the one a later width change updates; after the reset there is none to update
        assertTrue(out.contains("grid config saved hsas_salarydetailrpt/reportlistap [person.name w150, person.gender hidden w60]\n"), out);
        // postColWidth moved person.name from 150 to 180 while gender kept its hidden flag and
        // width 60. The width change therefore edits the saved config instead of replacing it.
        assertTrue(out.contains("grid config saved hsas_salarydetailrpt/reportlistap [person.name w180, person.gender hidden w60]\n"), out);
        assertTrue(out.contains("grid config deleted hsas_salarydetailrpt/reportlistap"), out);
        // After the reset deleted the config, the postColWidth of 90 must not produce a saved
        // config.
        assertFalse(out.contains("person.name w90"), out);
    }
}
