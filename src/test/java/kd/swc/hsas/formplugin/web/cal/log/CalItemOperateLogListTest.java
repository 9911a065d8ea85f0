/*
 * Lists item operation logs from item-log.json without any steps and checks which logs appear and
 * how their values are shown. Amounts use two decimals, date items show dates, and the index
 * column shows "-" for a record without proration and 汇总 for one with it. Logs 3 and 4 stay out by
 * default. The other tests narrow the user's orgs and employee groups and check rounding to the
 * item's precision.
 */
package kd.swc.hsas.formplugin.web.cal.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hsas.formplugin.web.cal.Scenario;

class CalItemOperateLogListTest {
    private final JSONObject scenario = Scenario.load("item-log.json");

    @Test
    void logsOfTheTaskAreListedWithFormattedValues() {
        String out = Scenario.run(scenario, null);
        assertTrue(out.contains("list hsas_calitemoperatelog: 2 rows"), out);
        assertTrue(out.contains("addvalue=19.50, index=-, hsas_caltable.isproration=0, btextvalue=100.50, atextvalue=120.00"), out);
        assertTrue(out.contains("index=汇总, hsas_caltable.isproration=1, btextvalue=2026-01-05, atextvalue=2026-02-01"), out);
        assertFalse(out.contains("{id=4,"), out);
        assertFalse(out.contains("{id=3,"), out);
    }

    @Test
    void rowsOfRecordsOutsideTheUsersOrgsAndEmployeeGroupsAreDropped() {
        // A user who is not a super user, with org 1, admin org 11 and employee group 1, sees only
        // records inside all of these.
        scenario.put("user", JSON.parseObject("{'id': 1002, 'superUser': false, 'orgs': [1], 'adminOrgs': [11], 'empGroups': [1]}"));
        // log 3's record is in the user's orgs but in employee group 2, not the user's
        scenario.getJSONObject("data").getJSONArray("hsas_caltable").getJSONObject(2).getJSONObject("salaryfilev").getJSONObject("empgroup").put("id", 2);
        String out = Scenario.run(scenario, null);
        // Only log 1 remains once log 3's record moves to employee group 2.
        assertTrue(out.contains("list hsas_calitemoperatelog: 1 rows"), out);
        assertTrue(out.contains("{id=1, caltask=88"), out);
    }

    @Test
    void valuesWithMoreDecimalsThanTheItemAreRoundedToItsPrecision() {
        JSONObject log = scenario.getJSONObject("data").getJSONArray("hsas_calitemoperatelog").getJSONObject(0);
        // Each of the three values has one decimal more than the item allows.
        log.put("boriamountvalue", new BigDecimal("100.505"));
        log.put("aoriamountvalue", new BigDecimal("120.125"));
        log.put("addvalue", new BigDecimal("19.625"));
        String out = Scenario.run(scenario, null);
        assertTrue(out.contains("list hsas_calitemoperatelog: 2 rows"), out);
        // Rounding is half up: 100.505 becomes 100.51, 120.125 becomes 120.13 and 19.625 becomes
        // 19.63, where half-even rounding would give 120.12 and 19.62.
        assertTrue(out.contains("addvalue=19.63, index=-, hsas_caltable.isproration=0, btextvalue=100.51, atextvalue=120.13"), out);
    }
}
