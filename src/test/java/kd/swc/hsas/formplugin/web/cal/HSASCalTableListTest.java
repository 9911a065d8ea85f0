/*
 * Exercises the calculation-table list form end to end through CalTableListScenario. base() builds
 * a payroll task with its calculation records, record() edits one of them, and run() plays
 * scripted steps and returns what the host printed. The tests cover browsing with the task header,
 * a discarded task, header links with their permission check, display settings, and adding and
 * deleting persons. They also cover audit and unaudit, finish and revoke, result cover, import,
 * scheme views, filters and add-by-rule progress. State changes are checked by reading host.Store
 * after a run, and screen effects by matching the output text.
 */
package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.record;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Store;

class HSASCalTableListTest {

    @Test
    void browseListsTheTaskRecordsWithItsHeader() {
        // A plain load with one collapse click: the header shows the task and payroll group names,
        // and the grid lists only SF-1 and SF-2.
        String out = run(base(), "[{'click': 'collapseall'}]");
        assertTrue(out.contains("caltaskvalue: text May payroll"), out);
        assertTrue(out.contains("payrollgroupvalue: text Group A"), out);
        assertTrue(out.contains("client entryentity data: rowcount=2 page=1/1"), out);
        assertTrue(out.contains("salaryfileNum=SF-1, calstate=已核算") && out.contains("salaryfileNum=SF-2, calstate=已审核"), out);
        assertFalse(out.contains("SF-3"), out);
        assertTrue(out.contains("entryentity: collapse true"), out);
    }

    @Test
    void discardedTaskOpensDisabled() {
        JSONObject scenario = base();
        // A taskstatus of '3' in the open parameters: the output names the buttons passed to
        // enable and sends the cover-data view flag as false.
        scenario.getJSONObject("open").getJSONObject("customParams").put("taskstatus", "3");
        String out = run(scenario, "[]");
        assertTrue(out.contains("enable addcalperson,delcalperson,save,import"), out);
        assertTrue(out.contains(",viewcalresultcoverdata=false"), out);
    }

    @Test
    void headerLinksOpenTheHistoryRecordsAndTheTask() {
        // Each header link opens its history form by pkId: payroll group 301, calculation rule
        // 501, pay subject 601; the task image opens the task itself.
        String out = run(base(), "[{'click': 'payrollgroupvalue'}, {'click': 'calrulevalue'}, {'click': 'paysubjectvalue'}, {'click': 'taskimg'}]");
        assertTrue(out.contains("showForm hsas_payrollgrphis MainNewTabPage {pkId=301}"), out);
        assertTrue(out.contains("showForm hsas_calrulehis MainNewTabPage {pkId=501}"), out);
        assertTrue(out.contains("showForm hsbs_paysubjecthis MainNewTabPage {pkId=601}"), out);
        assertTrue(out.contains("showForm hsas_calpayrolltask MainNewTabPage {pkId=3000000001}"), out);
        // Without superUser, the same rule link gives the no-permission message instead of opening
        // the form.
        JSONObject noRight = base();
        noRight.getJSONObject("user").put("superUser", false);
        String denied = run(noRight, "[{'click': 'calrulevalue'}]");
        assertTrue(denied.contains("message: 无“计算规则查看历史”的权限，请联系管理员。"), denied);
    }

    @Test
    void displaySettingsApplyToTheGridAndAreStoredOnApplyAndSave() {
        JSONObject scenario = base();
        // Apply and applyandsave come from the toolbar; the row height 32 reaches the grid only in
        // the second round.
        String out = run(scenario, "[{'click': 'showset'}, {'setValue': 'isshowcurrency', 'value': true}, {'setValue': 'currencytype', 'value': '2'},"
            + " {'itemClick': 'toolbarap', 'item': 'apply'},"
            + " {'setValue': 'rowheight', 'value': 32}, {'itemClick': 'toolbarap', 'item': 'applyandsave'}]");
        // a row height nobody typed reads 0, which is refused
        assertTrue(out.contains("message: 行高设置不符合要求"), out);
        assertTrue(out.contains("isChange=true"), out);
        assertTrue(out.contains("client entryentity row height 32px"), out);
        // applyandsave leaves one hsas_displaysetting row, holding rowheight 32.
        assertEquals(1, Store.rows("hsas_displaysetting").size());
        assertEquals(32, Store.rows("hsas_displaysetting").get(0).getInt("rowheight"));
    }

    @Test
    void addPersonsOpensThePickerOrTheRuleList() {
        // Adding persons opens the file picker with the task id and org 10 under callback
        // addcalperson; adding by rule opens the rule list under callback addcalpersonbyrule.
        String out = run(base(), "[{'form': 'hsas_caltablelist', 'operate': 'donothing_addcalperson'}, {'form': 'hsas_caltablelist', 'operate': 'donothing_addcalpersonbyrule'}]");
        assertTrue(out.contains("showForm bos_list MainNewTabPage {payrolltaskdataid=3000000001, org=10") && out.contains("callback addcalperson"), out);
        assertTrue(out.contains("showForm hsas_calpersonaddcfglist Modal {taskId=3000000001, name=May payroll} callback addcalpersonbyrule"), out);
    }

    @Test
    void deletePersonsAfterConfirm() {
        // The first delete has nothing selected; the second, on row 0, asks to confirm one record,
        // and Yes removes record 11 from the store, leaving two.
        String out = run(base(), "[{'operate': 'donothing_delcalperson'}, {'selectRows': 'entryentity', 'rows': [0]},"
            + " {'operate': 'donothing_delcalperson'}, {'confirm': 'delcalperson', 'result': 'Yes'}]");
        assertTrue(out.contains("confirm delcalperson: 删除选中的1条记录后将无法恢复"), out);
        assertTrue(out.contains("success: 删除成功!"), out);
        assertEquals(null, Store.byId("hsas_caltable", 11L));
        assertEquals(2, Store.rows("hsas_caltable").size());
    }

    @Test
    void auditAndUnauditMoveTheRecordsAndWarnAboutAllotDetails() {
        JSONObject scenario = base();
        // Record 12 already has allocation detail 91 and allotstatus B; detail 92 belongs to
        // record 13, outside the selection.
        record(scenario, 12).put("allotstatus", "B");
        scenario.getJSONObject("data").put("hsas_allotdetail", JSON.parseArray("[{'id': 91, 'caltableid': 12}, {'id': 92, 'caltableid': 13}]"));
        // Auditing both rows passes record 11 and refuses SF-2, which is not in the calculated
        // state; unauditing row 1 then warns that its allocation details will be deleted.
        String out = run(scenario, "[{'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'donothing_audit'},"
            + " {'selectRows': 'entryentity', 'rows': [1]}, {'operate': 'donothing_unaudit'}, {'confirm': 'donothing_unaudit', 'result': 'Yes'}]");
        assertTrue(out.contains("共2条核算记录，1条审核成功，1条审核失败") && out.contains("SF-2：只有已核算的核算记录才能审核。"), out);
        assertTrue(out.contains("confirm donothing_unaudit: 反审核时，将会自动处理这些记录生成的费用分摊明细，是否确认？ / 已生成费用分摊明细将会被删除；"), out);
        assertTrue(out.contains("success: 反审核成功"), out);
        // Record 11 ends at calstate 3 and record 12 at 2, and one of the two allocation details
        // remains.
        assertEquals(3, Store.byId("hsas_caltable", 11L).getInt("calstate"));
        assertEquals(2, Store.byId("hsas_caltable", 12L).getInt("calstate"));
        assertEquals(1, Store.rows("hsas_allotdetail").size());
    }

    @Test
    void finishClosesTheTaskAndRevokeReopensIt() {
        JSONObject scenario = base();
        record(scenario, 11).put("calstate", 6);
        record(scenario, 12).put("calstate", 7);
        // Finishing records at calstate 6 and 7 is followed by the finishall confirm about closing
        // the task; Yes sets taskstatus '2', and record 12 reaches calstate 9.
        String out = run(scenario, "[{'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'donothing_finish'}, {'confirm': 'finishall', 'result': 'Yes'}]");
        assertTrue(out.contains("success: 结束成功"), out);
        assertTrue(out.contains("confirm finishall: 所有核算记录都已经结束，是否同时关闭核算任务？"), out);
        assertEquals("2", Store.byId("hsas_calpayrolltask", 3000000001L).getString("taskstatus"));
        assertEquals(9, Store.byId("hsas_caltable", 12L).getInt("calstate"));

        scenario = base();
        scenario.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("taskstatus", "2");
        record(scenario, 11).put("calstate", 9);
        // With the task closed, revoking record 11 first asks to reopen the task; Yes sets the
        // task back to '1' and the record from 9 to 6.
        out = run(scenario, "[{'selectRows': 'entryentity', 'rows': [0]}, {'operate': 'donothing_revoke'}, {'confirm': 'revokeCallBack', 'result': 'Yes'}]");
        assertTrue(out.contains("confirm revokeCallBack: 核算任务已经关闭，是否先对核算任务撤销关闭，再对核算记录撤销结束？"), out);
        assertTrue(out.contains("success: 核算记录和任务撤销成功。"), out);
        assertEquals("1", Store.byId("hsas_calpayrolltask", 3000000001L).getString("taskstatus"));
        assertEquals(6, Store.byId("hsas_caltable", 11L).getInt("calstate"));
    }

    @Test
    void revokeWithNoRecordSelectedLeavesTheClosedTaskClosed() {
        JSONObject scenario = base();
        scenario.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("taskstatus", "2");
        record(scenario, 11).put("calstate", 9);
        // With no record selected, the revoke stops at the tip, and the later Yes to
        // revokeCallBack changes neither the task nor record 11.
        String out = run(scenario, "[{'operate': 'donothing_revoke'}, {'confirm': 'revokeCallBack', 'result': 'Yes'}]");
        assertTrue(out.contains("tip: 请至少选择一条核算记录。"), out);
        assertEquals("2", Store.byId("hsas_calpayrolltask", 3000000001L).getString("taskstatus"));
        assertEquals(9, Store.byId("hsas_caltable", 11L).getInt("calstate"));
    }

    @Test
    void resultCoverOpensOnlyTheEligibleRecords() {
        // Both rows are selected but not both are eligible for result cover, so the not-all
        // confirm appears and is answered with Cancel; the cover form is opened for the task with
        // isEdit=true, and the cover-data view and item operation log follow.
        String out = run(base(), "[{'form': 'hsas_caltablelist', 'selectRows': 'entryentity', 'rows': [0, 1]}, {'form': 'hsas_caltablelist', 'operate': 'donothing_calresultcover'},"
            + " {'form': 'hsas_caltablelist', 'confirm': 'callBack_resultCover_notAll', 'result': 'Cancel'}, {'form': 'hsas_caltablelist', 'operate': 'donothing_viewcoverdata'}, {'form': 'hsas_caltablelist', 'operate': 'donothing_viewitemoplog'}]");
        assertTrue(out.contains("confirm callBack_resultCover_notAll: 只有核算状态为“未计算”或“已计算”时，才能进行计算结果覆盖。"), out);
        assertTrue(out.contains("showForm hsas_calresultcover Modal {payrolltaskdataid=3000000001") && out.contains("isEdit=true"), out);
        assertTrue(out.contains("showForm hsas_resultcoverdataview MainNewTabPage") && out.contains("resultCovered=true"), out);
        assertTrue(out.contains("list hsas_calitemoperatelist"), out);
    }

    @Test
    void importOpensTheWizardAndTheLog() {
        // Import opens the wizard for this list and task; import details lists bos_importlog
        // entries whose billno starts with the list's import prefix.
        String out = run(base(), "[{'form': 'hsas_caltablelist', 'selectRows': 'entryentity', 'rows': [0]}, {'form': 'hsas_caltablelist', 'operate': 'donothing_import'}, {'form': 'hsas_caltablelist', 'operate': 'donothing_importdetails'}]");
        assertTrue(out.contains("showForm hsas_caltableimportstart Modal {BillFormId=hsas_caltablelist, taskId=3000000001"), out);
        assertTrue(out.contains("list bos_importlog [billno like SWCCALTABLE_IMPORT_hsas_caltablelist%]"), out);
    }

    @Test
    void schemeViewsOpenTheListAndRedrawOnTheChosenView() {
        // Closing the scheme-view list with btn_viewcurrent and view 77 runs a refresh, so the
        // grid data is printed a second time.
        String out = run(base(), "[{'form': 'hsas_caltablelist', 'click': 'calschemeview'}, {'form': 'hsas_caltablelist', 'closedTo': 'calschemeviewlistclose', 'plugin': 'HSASCalTableList', 'returnData': {'operakey': 'btn_viewcurrent', 'viewselectId': 77}}]");
        assertTrue(out.contains("showForm hsas_calschemeviewlist Modal {calTaskId=3000000001"), out);
        assertTrue(out.contains("list hsas_calschemeview"), out);
        assertTrue(out.contains("operation donothing_refresh: success"), out);
        assertTrue(out.indexOf("client entryentity data: rowcount=2") < out.lastIndexOf("client entryentity data: rowcount=2"), out);
    }

    @Test
    void anotherUsersDisplaySettingLeavesTheAmountsInTheCalculationCurrency() {
        JSONObject scenario = base();
        // The only display setting belongs to user 1002, not the current 1001, so it is not
        // applied: SF-1 keeps its calculation amount 5000.00 instead of the original 700.
        scenario.getJSONObject("data").put("hsas_displaysetting", JSON.parseArray("[{'id': 1, 'caltask': {'id': 3000000001},"
            + " 'operateuser': {'id': 1002}, 'isshowcurrency': true, 'currencytype': 2, 'rowheight': 40}]"));
        record(scenario, 11).getJSONArray("hsas_caltableentry").getJSONObject(0).put("oriamountvalue", 700);
        String out = run(scenario, "[]");
        assertTrue(out.contains("salaryfileNum=SF-1, calstate=已核算, paystate=1, allotstatus=A, SI001=5000.00}"), out);
    }

    @Test
    void filtersOfferNonAmountItemsAndPermittedOrgs() {
        JSONObject scenario = base();
        scenario.put("user", JSON.parseObject("{'id': 1001, 'name': 'Ann', 'orgs': [10], 'adminOrgs': [21, 22]}"));
        // The serachKey open parameter shows up as the fast filter salaryfile.number = SF-2.
        scenario.getJSONObject("open").getJSONObject("customParams").put("serachKey", "SF-2");
        // A number-type item SI002, with value 21 on record 11, is added so the filter columns
        // include it; the amount item SI001 is not offered.
        scenario.getJSONObject("data").getJSONArray("hsbs_salaryitem").add(JSON.parseObject(
            "{'id': 72, 'number': 'SI002', 'name': 'Days', 'datatype': {'id': 2, 'number': 'num', 'name': 'Number'}}"));
        record(scenario, 11).getJSONArray("hsas_caltableentry").add(JSON.parseObject("{'salaryitem': {'id': 72, 'number': 'SI002'}, 'numvalue': 21}"));
        for (long id : new long[] {11, 12}) {
            record(scenario, id).put("adminorg", JSON.parseObject("{'id': 21}"));
        }
        // F7 lookups are limited to the user's orgs (10) for org.id and to the admin orgs (21, 22)
        // for adminorg.name.
        String out = run(scenario, "[{'filterInit': 'filtercontainerap'}, {'filterContainerF7': 'filtercontainerap', 'field': 'org.id'},"
            + " {'filterContainerF7': 'filtercontainerap', 'field': 'adminorg.name'}]");
        assertTrue(out.contains("filter column SI002") && !out.contains("filter column SI001"), out);
        assertTrue(out.contains("filtercontainerap: fast filter salaryfile.number = SF-2"), out);
        assertTrue(out.contains("filtercontainerap: f7 org.id [id in [10]]"), out);
        assertTrue(out.contains("filtercontainerap: f7 adminorg.name [id in [21, 22]]"), out);
    }

    @Test
    void theFileNumberFastFilterListsThatFileOnly() {
        JSONObject scenario = base();
        String out = run(scenario, "[{'filterInit': 'filtercontainerap'}, {'search': 'filtercontainerap',"
            + " 'values': {'fastfilter': [{'FieldName': ['salaryfile.number'], 'Value': ['SF-2']}]}}]");
        // Only the output after the search marker is checked, so the rows of the first load do not
        // count.
        String searched = out.substring(out.indexOf("filtercontainerap: search"));
        assertTrue(searched.contains("client entryentity data: rowcount=1 page=1/1") && !searched.contains("SF-1"), out);
    }

    @Test
    void aNegatedFilterOnSeveralFileNumbersListsTheOtherFiles() {
        // A != compare with two values keeps the rows matching neither value, leaving SF-2 alone.
        String out = run(base(), "[{'filterInit': 'filtercontainerap'}, {'search': 'filtercontainerap',"
            + " 'values': {'schemefilter': [{'FieldName': ['salaryfileNum'], 'Compare': ['!='], 'Value': ['SF-1', 'SF-3']}]}}]");
        String searched = out.substring(out.indexOf("filtercontainerap: search"));
        assertTrue(searched.contains("client entryentity data: rowcount=1 page=1/1") && searched.contains("salaryfileNum=SF-2")
            && !searched.contains("salaryfileNum=SF-1"), out);
    }

    @Test
    void addPersonsByRuleShowsTheProgressAndRefreshesAfterwards() {
        JSONObject scenario = base();
        // With proration on, the progress form opens with isUseRule 1, the task period and
        // showProrationListPage 1.
        scenario.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("ishandleproration", true);
        // The closedTo steps return 'openAddProgress' from the rule list and 'refresh' from the
        // progress form; the cover-data view flag is sent both false and true over the run.
        String out = run(scenario, "[{'form': 'hsas_caltablelist', 'operate': 'donothing_addcalpersonbyrule'},"
            + " {'form': 'hsas_caltablelist', 'closedTo': 'addcalpersonbyrule', 'plugin': 'HSASCalTableList', 'returnData': 'openAddProgress'},"
            + " {'form': 'hsas_caltablelist', 'closedTo': 'closeaddpersonprogress', 'plugin': 'HSASCalTableList', 'returnData': 'refresh'}]");
        assertTrue(out.contains("showForm hsas_addpersonprogress Modal {taskId=3000000001, name=May payroll, isUseRule=1, startDate=2026-05-01,"
            + " endDate=2026-05-31, showProrationListPage=1} callback closeaddpersonprogress"), out);
        assertTrue(out.contains(",viewcalresultcoverdata=false") && out.contains(",viewcalresultcoverdata=true"), out);
    }

    /** J05: a task that prorates automatically shows the proration bar beside the add bar. */
    @Test
    void addPersonsByRuleOnAnAutoProratingTaskShowsTheProrationBar() {
        JSONObject scenario = base();
        // isautoprorationtask is set on top of proration, so the proration bar is shown and
        // started right after the add bar.
        scenario.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).fluentPut("ishandleproration", true).put("isautoprorationtask", true);
        String out = run(scenario, "[{'form': 'hsas_caltablelist', 'operate': 'donothing_addcalpersonbyrule'},"
            + " {'form': 'hsas_caltablelist', 'closedTo': 'addcalpersonbyrule', 'plugin': 'HSASCalTableList', 'returnData': 'openAddProgress'}]");
        assertTrue(out.contains("showProrationbar=1") && out.contains("addprogressbarap: started\nprorateprogressbarap: started"), out);
    }
}
