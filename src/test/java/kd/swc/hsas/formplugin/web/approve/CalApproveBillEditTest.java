/*
 * Runs approval bill edit scenarios built with json(...), each opened by a hyperlink on the first
 * list row, and checks the journal text. The overview line is asserted with its worked figures.
 * Changing one item's value type in the scenario text changes what that item shows. Other tests
 * cover save and submit keeping only eligible records, and a bill with no template.
 */
package kd.swc.hsas.formplugin.web.approve;

import static kd.swc.hsas.formplugin.web.approve.ApprovalBillScenario.json;
import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalApproveBillEditTest {
    @Test
    void billShowsItsOverviewSummaryAndEveryViewWhenOpenedByNumber() {
        String out = run(json("", "", "", """
            {"hyperLink": "billno", "row": 0}, {"form": "hsas_approvebill", "click": "showoverview"},
            {"form": "hsas_approvebill", "operate": "refreshoverview"}"""));
        // counts of the three records, the sum of total salary, the average net salary (a record without it is left out)
        assertTrue(out.contains("overviewtext: text 人数：3    档案数：3    应发合计：11100.50    实发合计：4500.00"), out);
        // The same figures must also appear with one item per line, and the toggle button label
        // must read 收起 (collapse).
        assertTrue(out.contains("overviewtext: text 人数：3\n档案数：3\n应发合计：11100.50\n实发合计：4500.00"), out);
        assertTrue(out.contains("showoverview: text 收起"), out);
        assertTrue(out.contains("qrcodeap: url AB001"), out);
        // One tab page per template view, keyed tabpageap_0 and tabpageap_1 in view order and
        // named Detail and Summary.
        assertTrue(out.contains("key=tabpageap_0, type=tabpage, name=Detail, items=[]}}, {id=null, item={id=null, key=tabpageap_1, type=tabpage, name=Summary"), out);
        // The first tab embeds the detail report in its container, filtered by id to the bill's
        // three records.
        assertTrue(out.contains("showForm hsas_salarydetailrpt_inh InContainer {openway=2, filter={\"cP\":\"in\",\"property\":\"id\","
            + "\"value\":[\"5000000201\",\"5000000202\",\"5000000203\"]}, sumtypesign=1, isshowzero=false, isshownull=false, displayscheme=61,"
            + " isshowtotal=true"), out);
        assertTrue(out.contains("approvalRecord approvalrecordap businessKey=900"), out);
    }

    @Test
    void saveAndSubmitKeepOnlyEligibleRecordsAndListTheOthers() {
        String out = run(json("", "", "", """
            {"hyperLink": "billname", "row": 0}, {"form": "hsas_approvebill", "operate": "save"},
            {"form": "hsas_approvebill", "operate": "submit"}"""));
        // Save reports 3 records, 2 kept and 1 dropped because its status is neither rejected nor
        // audited, with a failure list naming the deleted record.
        assertTrue(out.contains("showForm hsbp_operationresult Modal {message=共3条核算记录，2条保存成功，1条核算状态不为审批不通过或已审核，"
            + "无法添加，已为您自动剔除, failList=[Bob(E2)的核算记录已被删除。]}"), out);
        assertTrue(out.contains("success: 提交成功1张审批单。") && out.contains("status EDIT"), out);
        // Only text after the store dump is checked, so earlier journal lines cannot satisfy the
        // assertions below.
        String stored = out.substring(out.indexOf("store hsas_approvebill:"));
        assertTrue(stored.contains("billstatus=B"), stored);
        // Records 201 and 202 stay, 201 at seq 1, and 203 is no longer stored.
        assertTrue(stored.contains("seq=1, caltableid=5000000201") && stored.contains("caltableid=5000000202")
            && !stored.contains("caltableid=5000000203"), stored);
        // Totals are recounted from the two kept records: 2 people and 2 salary files.
        assertTrue(stored.contains("totalpersonnum=2") && stored.contains("totalsalaryfilenum=2"), stored);
    }

    @Test
    void billWithoutTemplateSaysSoAndHidesModifyAndSubmit() {
        // Renaming the template key in the scenario leaves the bill with no template, so the form
        // shows the error, hides submit and builds no overview.
        String out = run(json("", "", "", "{\"hyperLink\": \"billno\", \"row\": 0}")
            .replace("\"approvebilltplv\":", "\"oldtpl\":"));
        assertTrue(out.contains("error: 审批单模板功能上线，导致历史数据不可用，请选择审批单模板生成新的审批单。"), out);
        assertTrue(out.contains("visible bar_submit=false"), out);
        assertFalse(out.contains("overviewtext"), out);
    }

    @Test
    void aYesNoItemIsCountedInTheOverview() {
        // Enabling the boolean item adds it to the overview line; its count of 3 matches the three
        // records.
        String out = run(json("", "", "", "{\"hyperLink\": \"billno\", \"row\": 0}")
            .replace("\"isenable\": false, \"fieldtype\": \"boolean\"", "\"isenable\": true, \"fieldtype\": \"boolean\""));
        assertTrue(out.contains("实发合计：4500.00    Flag：3"), out);
    }

    @Test
    void aCountedTotalSalaryCountsTheRecordsThatHaveIt() {
        // Switching total salary from value type 2 to 1 turns its sum of 11100.50 into a count of
        // the records that have it, 3 here.
        String out = run(json("", "", "", "{\"hyperLink\": \"billno\", \"row\": 0}")
            .replace("\"displayname\": \"应发合计\", \"valuetype\": \"2\"", "\"displayname\": \"应发合计\", \"valuetype\": \"1\""));
        assertTrue(out.contains("overviewtext: text 人数：3    档案数：3    应发合计：3    实发合计：4500.00"), out);
    }
}
