/*
 * Clicks the preview link on the rule list as a non-super user. Preview needs the rule's preview
 * permission. Once it opens, the payroll group picker is limited to permitted orgs and the history
 * rows the rule matches are listed. perms becomes the user's permission list, and an empty string
 * leaves the user with none.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static kd.swc.hsas.formplugin.web.basedata.personrule.RuleScenario.R;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalPreviewPersonCfgPluginTest {
    private static String preview(String perms, String steps) {
        String hr = RuleScenario.rule(new String[] {"", "adminorg.name", "67", "HR", ""});
        return RuleScenario.run("{'user': {'id': 1001, 'superUser': false, 'perms': [" + perms + "], 'orgs': [1]},"
            + " 'data': {" + RuleScenario.HIS_ROWS + ","
            + "  'hsas_payrollgrp': [{'id': 7, 'name': 'G7', 'org': {'id': 1}}, {'id': 8, 'name': 'G8', 'org': {'id': 2}}],"
            + "  'hsas_calperaddcfg': [{'id': 31, 'name': 'HR staff', 'org': {'id': 1}, 'rulecontent': '" + hr + "'}]},"
            + " "
            + "'open': {'formId': 'hsas_calperaddcfg', 'type': 'list', 'entity': 'hsas_calperaddcfg'" + "},"
            + " 'steps': [{'hyperLink': 'preview', 'row': 0}" + steps + "]}");
    }

    @Test
    void ruleSelectsTheHistoryRowsOfThePayrollGroupInThePeriod() {
        // With the single permission granted, the steps pick group 7 for May 2024, confirm, try an
        // export, and close.
        String out = preview("'16/IOIS53MRK'", ", {'f7': 'payrollgroup'}, {'setValue': 'payrollgroup', 'value': 7},"
            + " {'setValue': 'startdate', 'date': '2024-05-01'}, {'setValue': 'enddate', 'date': '2024-05-31'},"
            + " {'operate': 'donothing_confirm'}, {'operate': 'exportlist'}, {'close': true}");
        assertTrue(out.contains("showForm hsas_previewpersoncfg Modal {permEntity=hsas_calperaddcfg, org=1, rulecontent="), out);
        // The picker keeps only the user's orgs and the rule's org 1, so G8 of org 2 is left out.
        assertTrue(out.contains("f7 payrollgroup hsas_payrollgrp filters [org.id in [1], org.id = 1]"), out);
        // Only 6011 matches: it is in group 7, valid over May and in HR. 6031 is in HR but in
        // group 8, and 6021 is in Sales.
        assertTrue(out.contains("list hsas_salaryfilehislist: 1 rows\n  {id=6011"), out);
        // Export is refused because the granted permission does not cover it.
        assertTrue(out.contains("error: 无“预览人员列表”的“引出”操作的功能权限。"), out);
        // Closing unwinds both forms, the list first.
        assertTrue(out.contains("close hsas_previewpersonlist\nclose hsas_previewpersoncfg"), out);
    }

    @Test
    void noPermissionOnTheRulesOrgShowsATipInsteadOfThePreview() {
        String out = preview("", "");
        assertTrue(out.contains("error: 无“核算人员添加规则”的“预览人员”操作的功能权限。"), out);
        // Without the permission the preview form is never shown.
        assertFalse(out.contains("showForm hsas_previewpersoncfg"), out);
    }
}
