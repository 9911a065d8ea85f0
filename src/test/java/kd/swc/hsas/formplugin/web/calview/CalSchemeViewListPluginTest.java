/*
 * Checks the scheme picker list that returns the user's choice to the calculation list. It covers
 * setting the default, which is kept to one per user, rule and version, viewing the current or all
 * schemes, adding, and the maintenance link. It also checks the refusals for no selection, an
 * existing default, a system scheme and missing permission.
 */
package kd.swc.hsas.formplugin.web.calview;

import static kd.swc.hsas.formplugin.web.calview.CalViewScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalSchemeViewListPluginTest {

    /**
     * The user fragment decides permission, and the list opens under the calculation list parent
     * for task 100; no control settings are added here.
     */
    private static String open(String user, String steps) {
        return "{" + user + ", " + DATA + ", " + "'open': {'formId': 'hsas_calschemeviewlist', " + "'customParams': {'calTaskId': 100}, "
            + CALC_LIST_PARENT + "}, 'steps': " + steps + "}";
    }

    @Test
    void setDefaultKeepsOneDefaultPerUserRuleAndVersion() {
        // Setting scheme 2 as default returns its id and the button key to the parent, and clears
        // the user's old default on scheme 1.
        String out = run(open(user(true), "[{'select': [2]}, {'click': 'btn_setdefault'},"
            + " {'confirm': 'setviewdefault_confirmcallback', 'result': 'Yes'}]"));
        assertTrue(out.contains("returnDataToParent {"), out);
        assertTrue(out.contains("viewselectId=2") && out.contains("operakey=btn_setdefault"), out);
        assertEquals("1", row("hsas_calschemeview", 2).getString("isdefault"));
        assertEquals("0", row("hsas_calschemeview", 1).getString("isdefault"));
        // another user's default of the same rule stays
        assertEquals("1", row("hsas_calschemeview", 3).getString("isdefault"));
    }

    @Test
    void choicesAndRefusals() {
        // View-current without a selection shows the tip. Scheme 1 is already the default and
        // scheme 4 is a system scheme, so set-default refuses both. Scheme 2 is then returned
        // after confirmation.
        String out = run(open(user(true), "[{'click': 'btn_viewcurrent'}, {'select': [1]}, {'click': 'btn_setdefault'},"
            + " {'select': [4]}, {'click': 'btn_setdefault'}, {'select': [2]}, {'click': 'btn_viewcurrent'},"
            + " {'confirm': 'currentview_confirmcallback', 'result': 'Yes'}]"));
        assertTrue(out.contains("tip: 请选择一个方案"), out);
        assertTrue(out.contains("error: 当前方案已经是默认方案"), out);
        assertTrue(out.contains("error: 当前方案是系统方案，不允许设置为默认方案"), out);
        assertTrue(out.contains("operakey=btn_viewcurrent") && out.contains("viewselectId=2"), out);

        // user(false) has no permission, so set-default is refused.
        out = run(open(user(false), "[{'select': [2]}, {'click': 'btn_setdefault'}]"));
        assertTrue(out.contains("error: 没有操作权限!"), out);

        // View-all and add return success straight away, without a selection or confirmation.
        out = run(open(user(true), "[{'click': 'btn_viewall'}]"));
        assertTrue(out.contains("returnDataToParent {operakey=btn_viewall, operaresult=success}"), out);
        out = run(open(user(true), "[{'click': 'btn_add'}]"));
        assertTrue(out.contains("returnDataToParent {operakey=btn_add, operaresult=success}"), out);

        // The name link on row 1 returns a maintenance request for scheme 2 with its name.
        out = run(open(user(true), "[{'hyperLink': 'name', 'row': 1}]"));
        assertTrue(out.contains("operakey=maintenance") && out.contains("operaresultId=2") && out.contains("operaresultName=精简"), out);
    }
}
