package kd.swc.hsas.formplugin.web.basedata.personrule;

import static kd.swc.hsas.formplugin.web.basedata.personrule.RuleScenario.R;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class CalPersonAddRuleEditTest {
    private static String card(String ruleContent, String steps) {
        return RuleScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {" + RuleScenario.HIS_ROWS + ","
            + "  'hsas_calperaddcfg': [{'id': 31, 'name': 'HR staff', 'org': {'id': 1}, 'rulecontent': '" + ruleContent + "'},"
            + "   {'id': 32, 'name': 'Other', 'org': {'id': 1}}]},"
            + " "
            + "'open': {'formId': 'hsas_calperaddcfg', 'pkId': 31" + "},"
            + " 'steps': [" + steps + "]}");
    }

    @Test
    void ruleGridOverSalaryFileHistoryIsSavedAndPreviewed() {
        String hr = RuleScenario.rule(new String[] {"", "adminorg.name", "67", "HR", ""});
        String out = card(hr, "{'operate': 'save'}, {'operate': 'donothing_preview'}");
        assertTrue(out.contains("name hsas_calperaddcfg - HR staff"), out);
        // Only the start of the column list is asserted, beginning with two unnamed columns.
        assertTrue(out.contains("rulegrid: columns [null, null, startpaydate(开始发薪年月), adminorg.name(挂靠行政组织), isescrowstaff(代管员工)"), out);
        assertTrue(out.contains("operation save: success count=1 ids=[31]"), out);
        // Preview opens modally with the rule content, the permission entity and the rule's org 1,
        // and returns to the callback hsas_previewpersoncfg.
        assertTrue(out.contains("showForm hsas_previewpersoncfg Modal {rulecontent={\"filterRow\": [{\"leftBracket\": \"\", \"fieldName\": \"adminorg.name\""), out);
        assertTrue(out.contains("permEntity=hsas_calperaddcfg, org=1} callback hsas_previewpersoncfg"), out);
        assertTrue(Store.byId("hsas_calperaddcfg", 31L).getString("rulecontent").contains("\"value\": \"HR\""));
    }

    @Test
    void emptyOrUnbalancedRulesAreNotSaved() {
        // A left bracket with no right bracket in the only row.
        String open = RuleScenario.rule(new String[] {"(", "adminorg.name", "67", "HR", ""});
        String out = card(open, "{'operate': 'submit'}");
        assertTrue(out.contains("error: 左括号与右括号不匹配，请重新设置！"), out);
        assertTrue(out.contains("operation submit cancelled"), out);
        String empty = card("", "{'operate': 'audit'}");
        assertTrue(empty.contains("error: 有内容未按要求填写：“规则设置”内容配置至少一行完整的规则逻辑。"), empty);
        // Neither the unbalanced submit nor the empty audit leaves a status on rule 31.
        assertEquals(null, Store.byId("hsas_calperaddcfg", 31L).get("status"));
    }
}
