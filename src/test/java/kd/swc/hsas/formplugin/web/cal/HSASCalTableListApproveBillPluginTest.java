/*
 * Covers approval-bill creation and lookup from the calculation-table list. The first test picks a
 * template in the view dialog, closes the result dialog, then opens the bill detail and template
 * lists, and checks the stored bill and the record states. The second counts matching records for
 * create-for-all and refuses a detail view for a record without a bill.
 */
package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class HSASCalTableListApproveBillPluginTest {

    @Test
    void createApproveBillFromTheChosenTemplateAndOpenIt() {
        JSONObject scenario = base();
        // Template 41 has two versions: 42 is the latest and 43 is not, and the created bill must
        // point at 42.
        scenario.getJSONObject("data").put("hsas_approvebilltplhis", JSON.parseArray("[{'id': 42, 'bo': 41, 'islastversion': 1}, {'id': 43, 'bo': 41, 'islastversion': 0}]"));
        // the task's earlier bill; its first one was deleted
        scenario.getJSONObject("data").put("hsas_approvebill", JSON.parseArray("[{'id': 90, 'billno': 'SPD-00002'}]"));
        // The closedTo steps deliver what the dialogs return: template 41 for the selected records
        // only (isAll false), then an empty result.
        String out = run(scenario, "[{'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'createapprove'},"
            + " {'closedTo': 'calapproveviewclose', 'plugin': 'HSASCalTableListApproveBillPlugin', 'returnData': {'isAll': false, 'approveBillTplId': 41}},"
            + " {'closedTo': 'createapproveresultclose', 'plugin': 'HSASCalTableListApproveBillPlugin', 'returnData': {}},"
            + " {'form': 'hsas_caltablelist', 'operate': 'showapprovedetail'}, {'form': 'hsas_caltablelist', 'operate': 'to_apvtpl'}]");
        // Only record 12 gets a bill; record 11 fails, matching the one-success, one-failure
        // title.
        assertTrue(out.contains("showForm hsas_calviewapprovebill Modal {isAll=false, successList=[12], calTaskId=3000000001"), out);
        assertTrue(out.contains("title=共2条核算记录，1条成功生成审批单，1条失败"), out);
        assertEquals(2, Store.rows("hsas_approvebill").size());
        // The new bill is the second stored one; its number must differ from the existing
        // SPD-00002, and it is passed as defaultApproveBillNo when the bill list opens.
        DynamicObject bill = Store.rows("hsas_approvebill").get(1);
        assertNotEquals("SPD-00002", bill.getString("billno"));
        assertTrue(out.contains("showForm bos_list MainNewTabPage {defaultTaskNumber=T-01, defaultApproveBillNo=" + bill.getString("billno") + "}"), out);
        assertTrue(out.contains("list hsas_approvebill [id in ["), out);
        assertTrue(out.contains("list hsas_approvebilltpl"), out);
        assertEquals(42L, bill.getLong("approvebilltplv"));
        // Billing moves record 12 to calstate 4 and leaves record 11 at 2.
        assertEquals(4, Store.byId("hsas_caltable", 12L).getInt("calstate"));
        assertEquals(2, Store.byId("hsas_caltable", 11L).getInt("calstate"));
    }

    @Test
    void createForAllCountsTheMatchingRecordsAndShowDetailNeedsABill() {
        // Create-for-all counts the two list records, one of them matching, without a selection;
        // showapprovedetail on row 0 then finds no bill for that record.
        String out = run(base(), "[{'form': 'hsas_caltablelist', 'operate': 'createapproveall'}, {'form': 'hsas_caltablelist', 'selectRows': 'entryentity', 'rows': [0]}, {'form': 'hsas_caltablelist', 'operate': 'showapprovedetail'}]");
        assertTrue(out.contains("showForm hsas_createapproveallbill Modal {totalSize=2, matchSize=1, notMatchSize=1} callback createapprovebillallresult"), out);
        assertTrue(out.contains("error: 所选记录未生成审批单，无对应可查询数据"), out);
    }
}
