/*
 * Generates periods on the pay node scheme from paynode.json, then edits the dynamic entry form.
 * That form names its date fields per pay node, such as starttime_61 for node 61. One test follows
 * an edited start date back into the scheme and through the save. The other checks that an end
 * date before its start is reset, that clearing needs a selected row, and that the save is
 * cancelled while cleared dates stay empty.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.swc.hsas.formplugin.web.cal.Scenario;

class PayNodeDynamicEntryPluginTest {
    private final JSONObject scenario = Scenario.load("paynode.json");

    @Test
    void editedDateGoesToTheSchemeAndIsSaved() {
        // Asks the host to print the stored hsas_paynodescm data, which the assertions below read.
        scenario.put("dump", new String[] {"hsas_paynodescm"});
        String out = Scenario.run(scenario, "[{'operate': 'donothing_generate'},"
            + " {'form': 'hsas_paynodedyent', 'setDate': 'starttime_61', 'value': '2026-02-20 10:00:00', 'row': 0},"
            + " {'operate': 'save'}]");
        assertTrue(out.contains("open hsas_paynodedyent"), out);
        assertTrue(out.contains("operation save: success"), out);
        assertTrue(out.contains("paynode=hsbs_paynode{id=61, name=Payday}, starttime=Fri Feb 20 10:00:00 UTC 2026, endtime=Sat Feb 28 18:00:00 UTC 2026"), out);
        // The second period was not edited, so it keeps its generated times.
        assertTrue(out.contains("starttime=Fri Mar 27 09:00:00 UTC 2026, endtime=Sat Mar 28 18:00:00 UTC 2026"), out);
    }

    @Test
    void wrongOrderIsResetAndClearedRowsMustBeRefilledBeforeSaving() {
        String out = Scenario.run(scenario, "[{'operate': 'donothing_generate'},"
            + " {'form': 'hsas_paynodedyent', 'setDate': 'endtime_61', 'value': '2026-03-01 00:00:00', 'row': 1},"
            + " {'form': 'hsas_paynodedyent', 'operate': 'donothing_clear'},"
            + " {'form': 'hsas_paynodedyent', 'selectRows': 'entryentity', 'rows': [0]},"
            + " {'form': 'hsas_paynodedyent', 'operate': 'donothing_clear'}, {'operate': 'save'}]");
        // Row 1's end of 03-01 falls before its start of 03-27, so the value is refused with a
        // tip.
        assertTrue(out.contains("tip: 截止日期不能小于开始日期"), out);
        assertTrue(out.contains("tip: 请选中一行再进行操作"), out);
        assertTrue(out.contains("operation donothing_rebuild"), out);
        // The save names each emptied date by its line and pay node.
        assertTrue(out.contains("第1行：发薪节点“Payday“”开始日期") && out.contains("第2行：发薪节点“Payday“”截止日期"), out);
        assertTrue(out.contains("operation save cancelled"), out);
    }
}
