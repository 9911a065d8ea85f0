/*
 * Drives the result-cover form hsas_calresultcover through host scenarios and checks the text the
 * host prints. The form is opened editable and unpaged, as a child of hsas_caltablelist. Each test
 * passes scenario() a string of steps, and scenario() wraps them with the shared CalData fixtures,
 * the open parameters and a dump of hsas_caltable, where saved values are checked. Detail rows
 * feed their summary row, so edits, clears and deletes on a detail are traced both in the grid and
 * in the stored records.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class HSASCalResultCoverListTest {

    /** Grid rows: 0 Ann (201), 1 Bob (202), 2 Cid (203, summary), 3 and 4 its details (204, 205), 5 Dan (206, calculating). */
    private static String scenario(String steps) {
        // The steps string goes raw between the brackets of the 'steps' array, so callers pass
        // comma-separated step objects without brackets, and an empty string means no steps; the
        // save assertions match against the dumped hsas_caltable records.
        return "{'user': {'id': 1001, 'superUser': true}, 'data': {" + CalData.TASK_AND_ITEMS + ", " + CalData.CALTABLES + "},"
            + " "
            + "'open': {'formId': 'hsas_calresultcover', 'parentFormId': 'hsas_caltablelist',"
            + " "
            + "'customParams': {'payrolltaskdataid': 1, 'isEdit': true, 'isSplitPage': false}},"
            + " 'steps': [" + steps + "], 'dump': ['hsas_caltable']}";
    }

    @Test
    void editingADetailRecomputesItsSummaryAndSaveStoresBoth() {
        // Row 3 is detail 204 of Cid's summary 203; typing 1500 there makes the summary the sum of
        // its details, 1500 + 1800 = 3300.00, before the save.
        String out = String.join("\n", Host.run(scenario("{'cellEdit': 'S001', 'row': 3, 'value': '1500'}, {'operate': 'donothing_save'}")));
        // The detail cell, then its summary: 1500 + 1800.
        assertTrue(out.contains("client entryentity[3].S001=1500\nclient entryentity[2].S001=3300.00"), out);
        assertTrue(out.contains("success: 保存成功"), out);
        // The refresh that follows the save rebuilds the grid from the store, which the last
        // assertion reads.
        assertTrue(out.contains("operation donothing_refresh"), out);
        // Stored as covered results.
        assertTrue(out.contains("salaryitem=salaryitem{id=11, number=S001}, calamountvalue=1500, resultcover=true,"), out);
        assertTrue(out.contains("salaryitem=salaryitem{id=11, number=S001}, calamountvalue=3300.00, resultcover=true,"), out);
        // After the save the grid is rebuilt from the store.
        assertTrue(out.contains("id=203, pid=0, rowseq=3, salaryfileNum=F003") && out.contains("S001=3300.00, S002=c}"), out);
    }

    @Test
    void openedFromAListAppliedToOriginalCurrencyItShowsOriginalAmounts() {
        // This case starts from the list scenario instead of scenario(): record 11's first entry
        // gets an original-currency amount of 5500, and the list's page cache holds a display
        // setting keyed by the task id with currencytype 2.
        com.alibaba.fastjson.JSONObject scenario = CalTableListScenario.base();
        CalTableListScenario.record(scenario, 11).getJSONArray("hsas_caltableentry").getJSONObject(0).put("oriamountvalue", 5500);
        scenario.getJSONObject("open").put("pageCache", com.alibaba.fastjson.JSON.parseObject(
            "{'displaySetting_3000000001': '{\\'currencytype\\': 2, \\'isshowcurrency\\': false, \\'rowheight\\': 30}'}"));
        String out = CalTableListScenario.run(scenario, "[{'selectRows': 'entryentity', 'rows': [0]}, {'operate': 'donothing_calresultcover'}]");
        assertTrue(out.contains("open hsas_calresultcover"), out);
        // Searching only the text after the form opens keeps the match off the list grid, so
        // SI001=5500.00 must come from the opened cover form.
        assertTrue(out.substring(out.indexOf("open hsas_calresultcover")).contains("SI001=5500.00"), out);
    }

    @Test
    void refusedCellsAreListedAndKeptAndMistakesAreNamed() {
        // Steps in order: clear with nothing selected, select detail row 3 and delete it, edit
        // Dan's row 5, which is still calculating, then save and close.
        String out = String.join("\n", Host.run(scenario("{'operate': 'donothing_clear'}, {'gridSelect': 'entryentity', 'rows': [3]},"
            + " {'operate': 'donothing_delete'}, {'cellEdit': 'S001', 'row': 5, 'value': '700'}, {'operate': 'donothing_save'}, {'close': true}")));
        assertTrue(out.contains("tip: 请至少选择一个发薪档案。"), out);
        // A detail row alone is not deleted; the tip asks for a summary row instead.
        assertTrue(out.contains("tip: 请选择汇总行进行删除。"), out);
        // Dan's record is being calculated: the save is refused and listed per file and item.
        assertTrue(out.contains("showForm hsbp_operationresult Modal {message=保存失败, failList=[档案编号为F006的核算记录中Base pay项目的核算状态不允许修改。]}"), out);
        // The refused edit stays pending, so closing asks first.
        assertTrue(out.contains("confirm continue_close: 检测到您有更改内容，是否不保存直接退出？"), out);
    }

    @Test
    void deletingASummaryWithOneOfItsDetailsAlsoSelectedDeletesEachRowOnce() {
        // Rows 2 and 3 are summary 203 and its detail 204: the details go first (3, 4) and the
        // summary last (2), and row 3 is deleted once even though it was picked both directly and
        // through its summary.
        String out = String.join("\n", Host.run(scenario("{'gridSelect': 'entryentity', 'rows': [2, 3]}, {'operate': 'donothing_delete'}")));
        // Cid's summary and its two details go; Dan's row (5) stays.
        assertTrue(out.contains("client entryentity delete rows [3, 4, 2]\n"), out);
    }

    @Test
    void clearingADetailBlanksItAndRecomputesItsSummary() {
        // Row 3 is detail 204; after the clear, its summary sums only the remaining detail.
        String out = String.join("\n", Host.run(scenario("{'gridSelect': 'entryentity', 'rows': [3]}, {'operate': 'donothing_clear'},"
            + " {'operate': 'donothing_save'}")));
        // Detail 204 (1200) is blanked; its summary becomes the other detail's 1800.
        assertTrue(out.contains("client entryentity[3].S001=\nclient entryentity[2].S001=1800.00"), out);
        assertTrue(out.contains("success: 保存成功"), out);
        // After the save, the summary is stored at 1800.00 as a covered result.
        assertTrue(out.contains("salaryitem=salaryitem{id=11, number=S001}, calamountvalue=1800.00, resultcover=true,"), out);
    }
}
