/*
 * Tests the pay node scheme form from paynode.json. Generation adds one entry per calculation
 * period, each with one subentry per pay node timed by the version rules. Periods that end before
 * the bill's effective date are rejected. The tests also check required fields and whether the
 * node version is valid on the effective date, and they regenerate over existing periods once the
 * overwrite is confirmed.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Session;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.formplugin.web.cal.Scenario;

class PayNodeScmEditTest {
    private final JSONObject scenario = Scenario.load("paynode.json");

    /**
     * Renders the top form's periods as the period number followed by "node:start/end" for each
     * subentry, in MM-dd HH:mm, with "-" for an empty date.
     */
    private static List<String> periods() {
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
        List<String> out = new ArrayList<>();
        for (DynamicObject row : Session.top().getModel().getEntryEntity("entryentity")) {
            StringBuilder sb = new StringBuilder(row.getString("calperiod.periodnumber"));
            for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
                // The node may be a loaded object or a bare value, so either its id or the value
                // itself is printed.
                sb.append(' ').append(sub.get("paynode") instanceof DynamicObject ? sub.getString("paynode.id") : sub.get("paynode")).append(':')
                    .append(sub.getDate("starttime") == null ? "-" : f.format(sub.getDate("starttime"))).append('/')
                    .append(sub.getDate("endtime") == null ? "-" : f.format(sub.getDate("endtime")));
            }
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    void generateAddsPeriodsWithTimesFromTheVersionRules() {
        String out = Scenario.run(scenario, null);
        // Of three periods, 2026-01 ends before the effective date, so 2 are added and 1 fails.
        assertTrue(out.contains("message=共3行期间数据，添加成功2条，添加失败1条, failList=[2026-01,Jan：期间截止日期早于单据生效日期，添加失败]"), out);
        assertTrue(out.contains("showForm hsas_paynodedyent InContainer"), out);
        // In 2026-02, node 61 runs from 02-24 09:00 to 02-28 18:00, while node 62 has no start and
        // ends at 02-06 00:00.
        assertEquals("[2026-02 61:02-24 09:00/02-28 18:00 62:-/02-06 00:00, 2026-03 61:03-27 09:00/03-28 18:00 62:-/03-06 00:00]",
            periods().toString());
    }

    @Test
    void generateChecksRequiredFieldsAndTheVersionDates() {
        Object end = scenario.getJSONObject("open").getJSONObject("values").remove("endcalperiod"); // never filled in
        String missing = Scenario.run(scenario, "[{'operate': 'donothing_generate'}]");
        // The period is put back so the later runs in this method have every required field.
        scenario.getJSONObject("open").getJSONObject("values").put("endcalperiod", end);
        assertTrue(missing.contains("tip: 请先添加：“endcalperiod”"), missing);
        assertTrue(missing.contains("operation donothing_generate cancelled"), missing);
        // A version ending 2026-02-01 is no longer valid on the scheme's effective date.
        scenario.getJSONObject("data").getJSONArray("hsbs_paynodegrphis").getJSONObject(0).put("bsled", "2026-02-01");
        String expired = Scenario.run(scenario, null);
        assertTrue(expired.contains("tip: 当前生效日期下，发薪节点时间组合版本不可用，请重新选择。"), expired);
        scenario.getJSONObject("data").getJSONArray("hsbs_paynodegrphis").getJSONObject(0).put("bsled", "2099-12-31");
        // With the effective date moved to 2026-04-01, every period from 2026-01 to 2026-03 ends
        // earlier, so each one fails and generation is cancelled.
        scenario.getJSONObject("open").getJSONObject("values").put("bsed", "2026-04-01");
        String late = Scenario.run(scenario, null);
        assertTrue(late.contains("operation donothing_generate cancelled"), late);
        assertTrue(late.contains("添加失败"), late);
    }

    @Test
    void overwriteChosenForRepeatedPeriodsHoldsAfterTheDeletionIsConfirmed() {
        // Generates, edits row 0's start, narrows the end period, generates again and confirms the
        // overwrite.
        Scenario.run(scenario, "[{'operate': 'donothing_generate'},"
            + " {'form': 'hsas_paynodedyent', 'setDate': 'starttime_61', 'value': '2026-02-20 10:00:00', 'row': 0},"
            + " {'form': 'hsas_paynodescm', 'setValue': 'endcalperiod', 'value': 3102},"
            + " {'form': 'hsas_paynodescm', 'operate': 'donothing_generate'},"
            + " {'confirm': 'donothing_generate_rebuild', 'result': 'Yes'},"
            + " {'closed': 'donothing_generate_callback', 'returnData': true}]");
        // One period remains, and node 61 starts at the generated 02-24 09:00 again, not the
        // edited 02-20 10:00, so the overwrite replaced the edit.
        assertEquals("[2026-02 61:02-24 09:00/02-28 18:00 62:-/02-06 00:00]", periods().toString());
    }
}
