/*
 * Opens the hsas_showallformula list with a formulaBaseIdList custom parameter. The list shows
 * only the given formula bases, in that order. Selecting one and running viewformula opens its
 * formula read-only with the base locked. scenario prepends three bases with long ids and one
 * formula to the shared DATA by string replacement, then wraps them in a super-user run.
 */
package kd.swc.hsas.formplugin.web.formula;

import static kd.swc.hsas.formplugin.web.formula.FormulaScenario.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ViewAllFormulaListTest {

    /** Formula bases as a calculation rule hands them over (long ids), and the formula of one of them. */
    static String scenario(String customParams, String steps) {
        // Replacing each array's opening bracket puts the new rows first and keeps every seeded
        // row.
        String data = DATA.replace("\"hsas_formulabase\": [", "\"hsas_formulabase\": ["
            + "{\"id\": 7000000000001, \"number\": \"FB101\", \"name\": \"基本工资公式\", \"status\": \"C\", \"areatype\": \"1\"},"
            + "{\"id\": 7000000000002, \"number\": \"FB102\", \"name\": \"津贴公式\", \"status\": \"C\", \"areatype\": \"1\"},"
            + "{\"id\": 7000000000003, \"number\": \"FB103\", \"name\": \"扣款公式\", \"status\": \"C\", \"areatype\": \"1\"},")
            .replace("\"hsas_formula\": [", "\"hsas_formula\": [{\"id\": 7100000000003, \"number\": \"F103\", \"status\": \"C\","
                + " \"formulabase\": {\"id\": 7000000000003, \"name\": \"扣款公式\", \"areatype\": \"1\"}, \"originalexp\": \"SL[基本工资] * 0.1\"},");
        return "{" + SUPER + ", " + data + ", \"open\": {\"formId\": \"hsas_showallformula\", "
            + "\"customParams\": " + customParams + "}, \"steps\": " + steps + "}";
    }

    @Test
    void listsTheGivenFormulasInTheirOrderAndOpensOne() {
        // The ids are deliberately neither ascending nor in seed order.
        String out = run(scenario("{\"formulaBaseIdList\": [7000000000003, 7000000000001]}",
            "[{\"select\": [7000000000003]}, {\"operate\": \"viewformula\"}]"));
        assertTrue(out.contains("list hsas_formulabase: 2 rows\n  {id=7000000000003, number=FB103") && out.contains("\n  {id=7000000000001, number=FB101"), out);
        // The order follows the parameter, and bases not listed are left out.
        assertTrue(out.indexOf("FB103") < out.indexOf("FB101") && !out.contains("FB102") && !out.contains("FB001"), out);
        // the formula setting page of that base opens read-only, its base locked
        assertTrue(out.contains("showForm hsas_formula Modal {formulabaseId=7000000000003, comefromcalruleorgroup=true, pkId=7100000000003}"), out);
        assertTrue(out.contains("visible bar_modifyafteraudit=false") && out.contains("enable formulabase=false"), out);
        assertTrue(out.contains("readOnly=true, value=SL[基本工资] * 0.1}"), out);

        // without ids the list is as loaded
        out = run(scenario("{}", "[]"));
        // Without a list every base is shown: the three added here plus those already in DATA.
        assertTrue(out.contains("list hsas_formulabase: 6 rows"), out);
        assertFalse(out.contains("showForm"), out);
    }
}
