/*
 * Checks the proration-check dialog from the calculation-table list. With the task's proration
 * switch off, the action only gives a tip. With it on, check-all and check-selected open
 * hsas_checkprorationtask with the file ids, record ids and period, and isOperable tells whether
 * the listed records may be edited.
 */
package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class HSASCalTableListCheckProrationPluginTest {

    @Test
    void checkProrationOpensTheTasksEditableOnlyForCalculableRecords() {
        JSONObject scenario = base();
        String out = run(scenario, "[{'operate': 'donothing_checkallprorationtask'}]");
        assertTrue(out.contains("tip: 该核算任务的分段开关已关闭，不可进行分段操作。"), out);

        scenario = base();
        // The switch is turned on and the period is given as open parameters, which the dialog
        // receives unchanged.
        scenario.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("ishandleproration", true);
        scenario.getJSONObject("open").getJSONObject("customParams").put("startdate", "2026-05-01");
        scenario.getJSONObject("open").getJSONObject("customParams").put("enddate", "2026-05-31");
        out = run(scenario, "[{'operate': 'donothing_checkallprorationtask'}, {'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'donothing_checkprorationtask'}]");
        // Check-all passes only file 801 and record 11, with isOperable true; selecting both rows
        // adds file 802 and record 12, and isOperable turns false.
        assertTrue(out.contains("showForm hsas_checkprorationtask Modal {calTaskId=3000000001, salaryFileIdSet=[801], calTableListStr=[11],"
            + " startDate=2026-05-01, endDate=2026-05-31, isAllFlag=true, isOperable=true}"), out);
        assertTrue(out.contains("salaryFileIdSet=[801,802], calTableListStr=[11,12], startDate=2026-05-01, endDate=2026-05-31, isAllFlag=false, isOperable=false}"), out);
    }

    @Test
    void theListOpenedFromItsTaskOpensTheProrationDialog() {
        JSONObject scenario = base();
        scenario.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("ishandleproration", true);
        // Here a list of tasks is opened instead; its name hyperlink opens the record list in a
        // container, and the period then reaches the dialog with a time part.
        scenario.put("open", JSONObject.parseObject("{'formId': 'bos_list', 'entity': 'hsas_calpayrolltask'}"));
        String out = run(scenario, "[{'hyperLink': 'name', 'row': 0}, {'operate': 'donothing_checkallprorationtask'}]");
        assertTrue(out.contains("startDate=2026-05-01 00:00:00, endDate=2026-05-31 00:00:00, isAllFlag=true"), out);
        assertTrue(out.contains("showForm hsas_calrecord_list InContainer"), out);
    }
}
