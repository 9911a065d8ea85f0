package kd.swc.hsas.formplugin.web.formula;

import static kd.swc.hsas.formplugin.web.formula.FormulaScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FormulaBaseListTest {

    @Test
    void modifySaveAndSetAndOpenTheFormula() {
        String out = run(baseList(SUPER, "hsas_formulabase", "{}", "["
            + "{\"select\": [11, 4000000000012]}, {\"operate\": \"donothing_modify\"},"
            + "{\"select\": [4000000000012]}, {\"operate\": \"donothing_modify\"},"
            + "{\"setLocaleValue\": \"name\", \"value\": \"绩效奖金公式\"}, {\"operate\": \"saveandsetting\"}, {\"close\": true},"
            + "{\"hyperLink\": \"name\", \"row\": 0}]"));
        assertTrue(out.contains("tip: 只能选择一条数据进行修改\noperation donothing_modify cancelled"), out);
        // a created base opens for editing, with the list's create org
        assertTrue(out.contains("showForm hsas_formulabase Modal {pkId=4000000000012, useorgId=100} callback donothing_modify"), out);
        assertTrue(out.contains("operation saveandsetting: success count=1 ids=[4000000000012]"), out);
        assertEquals("绩效奖金公式", row("hsas_formulabase", 4000000000012L).getLocaleString("name").getLocaleValue());
        // "save and set": the new base's formula setting opens, then the list refreshes
        int setting = out.indexOf("showForm hsas_formula MainNewTabPage {mainorgId=100, formulabaseId=4000000000012, isNewAddFlag=true}");
        assertTrue(setting > out.indexOf("close hsas_formulabase") && out.indexOf("operation refresh: success", setting) > 0, out);
        // the name link opens the base's formula, in the formula's own state
        assertTrue(out.contains("showForm hsas_formula MainNewTabPage {mainorgId=100, formulabaseId=11, isNewAddFlag=false, pkId=21}"), out);

        // an audited base opens read-only; closing it without saving changes nothing in the list
        out = run(baseList(SUPER, "hsas_formulabase", "{}", "[{\"select\": [11]}, {\"operate\": \"donothing_modify\"}, {\"close\": true}]"));
        assertTrue(out.contains("showForm hsas_formulabase Modal {pkId=11, useorgId=100} callback donothing_modify"), out);
        assertTrue(out.contains("open hsas_formulabase") && !out.contains("showForm hsas_formula MainNewTabPage"), out);

        // a plain save refreshes the list once the base closes
        out = run(baseList(SUPER, "hsas_formulabase", "{}", "[{\"select\": [4000000000012]}, {\"operate\": \"donothing_modify\"},"
            + "{\"setValue\": \"areatype\", \"value\": \"1\"}, {\"operate\": \"save\"}, {\"close\": true}]"));
        assertTrue(out.indexOf("operation refresh: success") > out.indexOf("close hsas_formulabase"), out);
        assertEquals("1", row("hsas_formulabase", 4000000000012L).getString("areatype"));
    }

    @Test
    void pickerAndFilterHideProrationItemsAndFollowTheCreateOrg() {
        String out = run(baseList(SUPER, "bos_listf7", "{}", "[{\"filterF7\": \"salaryitem.name\"}]"));
        assertTrue(out.contains("list hsas_formulabase: 2 rows"), out);
        assertFalse(out.contains("出勤天数分子"), out);
        assertTrue(out.contains("filter f7 salaryitem.name filters [useorg.id = 100"), out);
        out = run(baseList(SUPER, "bos_listf7", "{\"isNotFilterDataFlag\": true}", "[]"));
        assertTrue(out.contains("list hsas_formulabase: 3 rows"), out);
        out = run(baseList(SUPER, "hsas_formulabase", "{}", "[]"));
        assertTrue(out.contains("list hsas_formulabase: 3 rows"), out);
        // without a create org in the page, the list works for the user's current org
        String user = "\"user\": {\"id\": 1001, \"superUser\": true, \"orgId\": 300}";
        out = run(baseList(user, "hsas_formulabase", "{}", "[{\"select\": [11]}, {\"operate\": \"donothing_modify\"}]")
            .replace("\"pageCache\": {\"createOrg\": \"100\"}, ", ""));
        assertTrue(out.contains("showForm hsas_formulabase Modal {pkId=11, useorgId=300} callback donothing_modify"), out);
    }
}
