/*
 * Exercises the allocation-detail actions of the calculation-table list through
 * CalTableListScenario. base() builds the task data, record() edits one calculation record in it,
 * and run() plays the steps and returns the printed output. After each run, the test reads
 * host.Store for the allocation details, feedback rows and record statuses the actions left
 * behind.
 */
package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.record;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Store;

class HSASCalTableListAllotPluginTest {

    @Test
    void createViewAndDeleteAllotDetails() {
        JSONObject scenario = base();
        // Record 12 is set to calstate 6 so it can receive an allocation detail, while record 11
        // (SF-1) keeps its base state and is refused as not approved.
        record(scenario, 12).put("calstate", 6);
        // The delete with nothing selected only yields the tip; creation then runs on both rows,
        // and the view steps open the detail list filtered by employee numbers and the feedback
        // list newest first.
        String out = run(scenario, "[{'form': 'hsas_caltablelist', 'operate': 'donothing_delallot'}, {'form': 'hsas_caltablelist', 'selectRows': 'entryentity', 'rows': [0, 1]}, {'form': 'hsas_caltablelist', 'operate': 'donothing_createallot'},"
            + " {'form': 'hsas_caltablelist', 'operate': 'donothing_viewallotdetail'}, {'form': 'hsas_caltablelist', 'operate': 'donothing_viewfeedback'}]");
        assertTrue(out.contains("tip: 请先选择至少一条需要删除分摊明细的汇总记录！"), out);
        assertTrue(out.contains("message=共选择2条记录，成功1条，失败1条，警告0条。详细信息请查看分摊反馈表, failList=[SF-1：核算记录未审批通过，不能生成分摊明细。]"), out);
        assertTrue(out.contains("showForm bos_list MainNewTabPage {personEmpnumber=[E1, E2], caltaskNumber=T-01, allotbillStatus=allotbill}"), out);
        assertTrue(out.contains("list hsas_allotfeedback [caltask = 3000000001][] order feedbacktime desc"), out);
        // One detail of 6000 is stored, for record 12, whose allotstatus moves to B, and one
        // feedback row is written.
        assertEquals(1, Store.rows("hsas_allotdetail").size());
        assertEquals(6000, Store.rows("hsas_allotdetail").get(0).getBigDecimal("amount").intValue());
        assertEquals("B", Store.byId("hsas_caltable", 12L).getString("allotstatus"));
        assertEquals(1, Store.rows("hsas_allotfeedback").size());

        scenario = base();
        record(scenario, 12).put("allotstatus", "B");
        // Detail 91 is already tied to record 12, whose allotstatus is B, so the confirmed delete
        // has a row to remove and the status returns to A.
        scenario.getJSONObject("data").put("hsas_allotdetail", com.alibaba.fastjson.JSON.parseArray("[{'id': 91, 'caltableid': 12}]"));
        out = run(scenario, "[{'selectRows': 'entryentity', 'rows': [1]}, {'operate': 'donothing_delallot'}, {'confirm': 'donothing_delallot', 'result': 'Yes'}]");
        assertTrue(out.contains("confirm donothing_delallot: 删除的分摊明细将无法恢复"), out);
        assertTrue(out.contains("success: 删除成功！"), out);
        assertEquals(0, Store.rows("hsas_allotdetail").size());
        assertEquals("A", Store.byId("hsas_caltable", 12L).getString("allotstatus"));
    }
}
