/*
 * Opens a new formula base page from the base list with create org 100. It steps through salary
 * item picking, area type and country changes and a save, then checks the dumped hsas_formulabase
 * values in the log.
 */
package kd.swc.hsas.formplugin.web.formula;

import static kd.swc.hsas.formplugin.web.formula.FormulaScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FormulaBaseEditTest {

    static String scenario(String steps) {
        // Adds countries 86 and 65 and org 100 before the formula examples in DATA.
        String data = DATA.replace("\"hsbs_formulaexample\": [", "\"bd_country\": [{\"id\": 86, \"name\": \"中国\"}, {\"id\": 65, \"name\": \"新加坡\"}],"
                + " \"bos_org\": [{\"id\": 100, \"name\": \"总部\"}], \"hsbs_formulaexample\": [");
        return "{" + SUPER + ", " + data + ", \"open\": {\"formId\": \"hsas_formulabase\", "
            + "\"parentFormId\": \"hsas_formulabase_list\", \"values\": {\"createorg\": 100}" + "},"
            + " \"steps\": " + steps + ", \"dump\": [\"hsas_formulabase\"]}";
    }

    @Test
    void salaryItemNeedsAnAreaAndFollowsItAndTheOrg() {
        // The picker is tried three times: with no country, after area '2', and after country 65.
        // Item 503 is then set. The area change back to '1' is cancelled, and the change to
        // country 86 is confirmed.
        String out = run(scenario("[{\"f7\": \"salaryitem\"},"
            + "{\"setValue\": \"areatype\", \"value\": \"2\"}, {\"f7\": \"salaryitem\"},"
            + "{\"setValue\": \"country\", \"value\": 65}, {\"f7\": \"salaryitem\"},"
            + "{\"setValue\": \"salaryitem\", \"value\": 503},"
            + "{\"setValue\": \"areatype\", \"value\": \"1\"}, {\"confirm\": \"change_areatype_confirmcallback\", \"result\": \"Cancel\"},"
            + "{\"setValue\": \"country\", \"value\": 86}, {\"confirm\": \"change_country_confirmcallback\", \"result\": \"OK\"},"
            + "{\"setLocaleValue\": \"name\", \"value\": \"新加坡津贴公式\"}, {\"operate\": \"save\"}]"));
        assertTrue(out.contains("error: 请选择国家地区后再选择“薪酬项目”。\nf7 salaryitem cancelled"), out);
        assertTrue(out.contains("visible country=true"), out);
        // The split with limit -1 gives occurrences plus one pieces, so exactly two pickers are
        // cancelled: the ones opened before country 65 is set.
        assertEquals(2, out.split("f7 salaryitem cancelled", -1).length - 1, out);
        // the org's salary items of the global area and of the chosen country; a picker that does not hide proration items
        assertTrue(out.contains("f7 salaryitem rows [501, 502, 503, 505, 504]") && out.contains("params {isNotFilterDataFlag=true}"), out);
        assertTrue(out.contains("confirm change_areatype_confirmcallback: 切换后将清空“薪酬项目”，请确定是否切换。"), out);
        // The confirmed country change clears the salary item.
        assertTrue(out.contains("area changed: cleared [salaryitem] null"), out);
        assertTrue(out.contains("operation save: success"), out);
        // Saving keeps area '2' and country 86, and no salary item is stored.
        assertTrue(out.contains("localeid=zh_CN") && out.contains("areatype=2") && out.contains("country=bd_country{id=86"), out);
        assertTrue(!out.contains("salaryitem=hsbs_salaryitem"), out);
    }
}
