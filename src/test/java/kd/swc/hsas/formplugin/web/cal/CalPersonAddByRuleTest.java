/*
 * Turns the shared list scenario's task into an auto-prorating one of payroll group 370. It adds
 * two matching salary files, their versions, one add-by-rule setup and one proration task, then
 * runs the rule-based add through the host.
 */
package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Adding persons by rule to an auto-prorating task, from the calculation list: files 901 and 902 match, 902 has a proration task in May. */
class CalPersonAddByRuleTest {
    private static JSONObject scenario() {
        JSONObject scenario = base();
        // base() parses a fresh object, so this in-place edit of the one payroll task stays within
        // this call.
        scenario.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0)
            .fluentPut("payrollgroup", JSON.parseObject("{\"id\": 370}")).fluentPut("ishandleproration", true).put("isautoprorationtask", true);
        // %1$d reuses the single argument, so file 901 gets number SF-901 and person 1901.
        String file = "'id': %1$d, 'number': 'SF-%1$d', 'org': {'id': 10}, 'person': {'id': 1%1$d}";
        // Version ids append 1 to the file id, e.g. 9011, and both versions sit in admin org 71,
        // the org the rule filters on.
        String version = "'id': %1$d1, 'boid': %1$d, 'person': {'id': 1%1$d}, 'payrollgroup': {'id': 370}, 'adminorg': {'id': 71}, 'bsed': '2026-01-01', 'bsled': '2999-12-31'";
        // The rule is a JSON string inside JSON, so its quotes are escaped once for Java and again
        // for the outer parse; the later single-quote swap leaves them alone.
        String rule = "{\\\"filterRow\\\": [{\\\"fieldName\\\": \\\"adminorg.id\\\", \\\"compareType\\\": \\\"67\\\", \\\"value\\\": [{\\\"value\\\": 71}]}]}";
        scenario.getJSONObject("data").putAll(JSON.parseObject(("{'hsas_salaryfile': [{" + String.format(file, 901) + "}, {" + String.format(file, 902) + "}],"
            + " 'hsas_salaryfilehis': [{" + String.format(version, 901) + "}, {" + String.format(version, 902) + "}],"
            + " 'hsas_calperaddcfg': [{'id': 6201, 'status': 'C', 'enable': '1', 'scene': '1', 'org': {'id': 10}}],"
            + " 'hsas_calperaddcfghis': [{'id': 62011, 'bo': 6201, 'bsed': '2026-01-01', 'bsled': '2999-12-31', 'datastatus': '1', 'rulecontent': '" + rule + "'}],"
            + " 'hsas_prorationtask': [{'id': 3200000701, 'salaryfile': {'id': 902}, 'status': 'C', 'prorationdate': '2026-05-14'}]}").replace('\'', '"')));
        return scenario;
    }

    /**
     * Shared opening steps run the add-by-rule operation, select rule version 62011 and press add;
     * each test appends the rest of the steps and the closing bracket.
     */
    private static final String ADD = "[{'operate': 'donothing_addcalpersonbyrule'}, {'select': [62011], 'form': 'hsas_calpersonaddcfglist'},"
        + " {'click': 'btn_add', 'form': 'hsas_calpersonaddcfglist'}, ";

    @Test
    void theAddedPersonsLandInTheListAndTheirProrationIsCounted() {
        String out = run(scenario(), ADD + "{'runJobs': true}, {'progress': 'prorateprogressbarap', 'form': 'hsas_addpersonprogress'},"
            + " {'close': true, 'form': 'hsas_addpersonprogress'}]");
        // Only 902 has a May proration task, so there is one success and nothing failed or
        // pending.
        assertTrue(out.contains("proratesuccesscount: text 1\nproratefailcount: text 0\nproratetodocount: text 0"), out);
        String list = out.substring(out.lastIndexOf("client entryentity data"));
        // The last grid dump holds four rows: the task's two records plus both added files.
        assertTrue(list.startsWith("client entryentity data: rowcount=4") && list.contains("salaryfileNum=SF-901") && list.contains("salaryfileNum=SF-902"), out);
    }

    @Test
    void closingTheBallsPageAfterTheJobUnlocksTheList() {
        String out = run(scenario(), ADD + "{'close': true, 'form': 'hsas_addpersonprogress'}, {'taskClick': 'click', 'form': 'hsas_caltablelist'},"
            + " {'runJobs': true}, {'close': true, 'form': 'hsas_addpersonprogress'}]");
        // Only the output after the ball's removal is searched, so the unlock must come from the
        // close that follows the job.
        assertTrue(out.substring(out.indexOf("task removed")).contains(",viewcalresultcoverdata=true"), out);
    }
}
