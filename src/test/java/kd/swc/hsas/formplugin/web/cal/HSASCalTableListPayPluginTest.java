/*
 * Covers direct approve and disapprove, unaudit, and pay-detail creation on the calculation-table
 * list, reading host.Store after each run. Disapproval first shows hsas_disapproveconfirm with
 * success, warning, failure and release counts; ticking its checkbox and confirming carries it out
 * and deletes the pay details of the records it moves. Pay-detail creation converts a record's
 * amount from its calculation currency to its pay currency through the task's exchange-rate table.
 * A record whose currency pair has no rate fails with a message naming the table and the pair.
 */
package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.record;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Store;

class HSASCalTableListPayPluginTest {

    @Test
    void directApproveThenDisapproveDeletingPayDetails() {
        // Record 11 is approved with paystate '2' and has pay detail 71; detail 72 belongs to
        // record 13, which is not in the grid.
        JSONObject scenario = base();
        record(scenario, 11).put("calstate", 6);
        record(scenario, 11).put("paystate", "2");
        scenario.getJSONObject("data").put("hsas_paydetail", JSON.parseArray("[{'id': 71, 'caltableid': 11, 'paystate': '2'}, {'id': 72, 'caltableid': 13, 'paystate': '2'}]"));
        // Row 1 (record 12) is approved directly, then both rows are disapproved, with the
        // checkbox ticked before confirm.
        String out = run(scenario, "[{'selectRows': 'entryentity', 'rows': [1]}, {'operate': 'approve'},"
            + " {'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'disapprove'}, {'setValue': 'checkbox', 'value': true}, {'click': 'confirm'}]");
        assertTrue(out.contains("success: 直接审批成功"), out);
        // Record 11, approved with paystate '2', is the warning and record 12 the success.
        assertTrue(out.contains("showForm hsas_disapproveconfirm Modal {totalnum=2, successnum=1, warningnum=1, failnum=0, releasenum=0} callback disapprove"), out);
        assertTrue(out.contains("success: 直接反审批成功"), out);
        // Both records end at calstate 3, and one of the two pay details remains.
        assertEquals(3, Store.byId("hsas_caltable", 11L).getInt("calstate"));
        assertEquals(3, Store.byId("hsas_caltable", 12L).getInt("calstate"));
        assertEquals(1, Store.rows("hsas_paydetail").size());

        // a record whose salary slip is released is not counted among those whose pay details are deleted
        scenario = base();
        record(scenario, 11).put("calstate", 6);
        record(scenario, 11).put("paystate", "2");
        record(scenario, 11).put("salarystatus", "3");
        record(scenario, 12).put("calstate", 6);
        record(scenario, 12).put("paystate", "2");
        out = run(scenario, "[{'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'disapprove'}]");
        // Record 11, now with salarystatus '3', fails; record 12, in the state record 11 had
        // above, is the warning, so no record succeeds.
        assertTrue(out.contains("showForm hsas_disapproveconfirm Modal {totalnum=2, successnum=0, warningnum=1, failnum=1, releasenum=0}"), out);
    }

    @Test
    void unauditDiscardsReleasedPayDataAndDisapproveKeepsPaidRecords() {
        JSONObject scenario = base();
        record(scenario, 12).put("onholdstatus", "3");
        record(scenario, 12).put("paystate", "2");
        scenario.getJSONObject("data").put("hsas_paydetail", JSON.parseArray("[{'id': 73, 'caltableid': 12}]"));
        // Record 12, with onholdstatus '3' and paystate '2', is unaudited after the Yes answer:
        // paystate drops to '1' and its pay detail 73 is removed.
        run(scenario, "[{'selectRows': 'entryentity', 'rows': [1]}, {'operate': 'donothing_unaudit'}, {'confirm': 'donothing_unaudit', 'result': 'Yes'}]");
        assertEquals("1", Store.byId("hsas_caltable", 12L).getString("paystate"));
        assertEquals(0, Store.rows("hsas_paydetail").size());

        scenario = base();
        record(scenario, 11).put("calstate", 6);
        record(scenario, 11).put("paystate", "5");
        record(scenario, 12).put("calstate", 6);
        record(scenario, 12).put("paystate", "2");
        scenario.getJSONObject("data").put("hsas_paydetail", JSON.parseArray("[{'id': 71, 'caltableid': 11}, {'id': 72, 'caltableid': 12}]"));
        // Record 11, with paystate '5', is the one failure and keeps calstate 6 and its pay detail
        // 71; record 12 moves to 3 and loses detail 72.
        String out = run(scenario, "[{'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'disapprove'}, {'setValue': 'checkbox', 'value': true}, {'click': 'confirm'}]");
        assertTrue(out.contains("failnum=1"), out);
        assertEquals(6, Store.byId("hsas_caltable", 11L).getInt("calstate"));
        assertEquals(3, Store.byId("hsas_caltable", 12L).getInt("calstate"));
        assertEquals(71L, Store.rows("hsas_paydetail").get(0).getLong("id"));
        assertEquals(1, Store.rows("hsas_paydetail").size());
    }

    @Test
    void createPayDetailsAtTheExchangeRateThenAgencyBills() {
        JSONObject scenario = base();
        // The task's rate table 'Rates' holds one rate, currency 1 (CNY) to 2 (USD) at 0.5, and
        // none to 3 (EUR).
        scenario.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("exratetable", JSON.parseObject("{'id': 1, 'name': 'Rates'}"));
        scenario.getJSONObject("data").put("bd_exrate", JSON.parseArray("[{'id': 1, 'exratetable': {'id': 1}, 'orgcur': {'id': 1}, 'cur': {'id': 2}, 'excval': 0.5}]"));
        for (long id : new long[] {11, 12}) {
            record(scenario, id).put("calstate", 6);
            record(scenario, id).put("calcurrency", JSON.parseObject("{'id': 1, 'number': 'CNY'}"));
        }
        record(scenario, 11).put("paycurrency", JSON.parseObject("{'id': 2, 'number': 'USD'}"));
        record(scenario, 12).put("paycurrency", JSON.parseObject("{'id': 3, 'number': 'EUR'}"));
        // The first view runs before any detail exists; after creation, the closedTo step answers
        // the sync question with issplit false, and the last view follows the created details.
        String out = run(scenario, "[{'operate': 'donothing_viewpaydetail'}, {'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'createpay'},"
            + " {'closedTo': 'createbilltogether', 'plugin': 'HSASCalTableListPayPlugin', 'returnData': {'issplit': false}}, {'form': 'hsas_caltablelist', 'operate': 'donothing_viewpaydetail'}]");
        assertTrue(out.contains("所选记录未生成明细，无对应可查询数据。"), out);
        assertTrue(out.contains("context=共2条核算记录，1条生成明细成功，1条失败。发放明细是否同步生成薪资代发单？"), out);
        assertTrue(out.contains("汇率表-Rates中找不到CNY/EUR的汇率"), out);
        assertTrue(out.contains("list hsas_agencypaybill [id in ["), out);
        assertTrue(out.contains("{defaultTaskNumber=T-01, defaultEmpNumbers=[E1], defaultTaskDate=2026-05-31}"), out);
        assertEquals(1, Store.rows("hsas_paydetail").size());
        // Record 11's amount of 5000 at 0.5 gives payamount 2500 and sets its paystate to '2';
        // record 12 gets no detail because CNY/EUR has no rate.
        assertEquals(2500, Store.rows("hsas_paydetail").get(0).getBigDecimal("payamount").intValue());
        assertEquals(1, Store.rows("hsas_agencypaybill").size());
        assertEquals("2", Store.byId("hsas_caltable", 11L).getString("paystate"));
    }
}
