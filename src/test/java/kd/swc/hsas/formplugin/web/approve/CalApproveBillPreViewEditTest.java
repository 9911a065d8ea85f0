/*
 * Opens the approval bill preview with a template's overview settings and a rule version that
 * names the total and net salary items. It checks that the overview is built only from the records
 * listed on the preview. The rule version id reaches the form as the calRuleVid custom parameter.
 * Its item ids 1001 and 1002 decide which record entries are summed, averaged or counted.
 */
package kd.swc.hsas.formplugin.web.approve;

import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalApproveBillPreViewEditTest {
    @Test
    void previewAggregatesTheChosenRecordsWithTheTemplatesOverview() {
        // Three records exist, but the preview lists only 201 and 202, so record 203 with 9999
        // must not count; 档案数 is disabled and must not show.
        String out = run("""
            {"user": {"id": 1001, "superUser": true},
             "data": {
              "hsas_calrulehis": [{"id": 70, "totalsalary": {"id": 1001}, "netsalary": {"id": 1002}}],
              "hsas_caltable": [
               {"id": 5000000201, "personv": {"id": 11, "empnumber": "E1"}, "salaryfilev": {"id": 21, "number": "F1"},
                "hsas_caltableentry": [{"id": 1, "salaryitem": {"id": 1001}, "calamountvalue": 5000}, {"id": 2, "salaryitem": {"id": 1002}, "calamountvalue": 4000}]},
               {"id": 5000000202, "personv": {"id": 12, "empnumber": "E2"}, "salaryfilev": {"id": 22, "number": "F2"},
                "hsas_caltableentry": [{"id": 3, "salaryitem": {"id": 1001}, "calamountvalue": 3000}, {"id": 4, "salaryitem": {"id": 1002}, "calamountvalue": 2500}]},
               {"id": 5000000203, "personv": {"id": 13, "empnumber": "E3"}, "salaryfilev": {"id": 23, "number": "F3"},
                "hsas_caltableentry": [{"id": 5, "salaryitem": {"id": 1001}, "calamountvalue": 9999}]}],
              "hsas_approvebilltpl": [{"id": 1, "overviewentryentity": [
                {"id": 11, "datasource": "1", "displayname": "人数", "valuetype": "1", "isenable": true, "fieldtype": "text"},
                {"id": 12, "datasource": "1", "displayname": "档案数", "valuetype": "1", "isenable": false, "fieldtype": "text"},
                {"id": 13, "datasource": "1", "displayname": "应发合计", "valuetype": "2", "isenable": true, "fieldtype": "amount"},
                {"id": 14, "datasource": "1", "displayname": "实发均值", "valuetype": "3", "isenable": true, "fieldtype": "amount"}]}],
              "hsas_approvebillpreview": [{"id": 800, "approvebilltpl": {"id": 1},
                "calentryentity": [{"id": 81, "caltableid": 5000000201}, {"id": 82, "caltableid": 5000000202}]}]},
             "open": {"formId": "hsas_approvebillpreview", "pkId": 800,
                      "parameter": "kd.bos.bill.BillShowParameter", "customParams": {"calRuleVid": "70"}},
             "steps": [{"click": "showoverview"}]}""");
        // Worked figures: 人数 counts 2 records. 应发合计 sums item 1001 as 5000 + 3000 = 8000.00. 实发均值
        // (value type 3) averages item 1002 as (4000 + 2500) / 2 = 3250.00.
        assertTrue(out.contains("overviewtext: text 人数：2    应发合计：8000.00    实发均值：3250.00"), out);
        assertTrue(out.contains("overviewtext: text 人数：2\n应发合计：8000.00\n实发均值：3250.00"), out);
        // The detail view is embedded with ispreview=true, and the overview toggle then shows the
        // one-item-per-line form and the 收起 label.
        assertTrue(out.contains("showForm hsas_calapprovebilldetail InContainer {ispreview=true}"), out);
        assertTrue(out.contains("showoverview: text 收起"), out);
    }

    @Test
    void aCountedTotalSalaryCountsTheChosenRecordsThatHaveIt() {
        // Record 201 holds only item 1001 and record 202 only item 1002, so counting total salary
        // tells records that have it from those that lack it.
        String out = run("""
            {"user": {"id": 1001, "superUser": true},
             "data": {
              "hsas_calrulehis": [{"id": 70, "totalsalary": {"id": 1001}, "netsalary": {"id": 1002}}],
              "hsas_caltable": [
               {"id": 5000000201, "personv": {"id": 11, "empnumber": "E1"}, "hsas_caltableentry": [{"id": 1, "salaryitem": {"id": 1001}, "calamountvalue": 5000}]},
               {"id": 5000000202, "personv": {"id": 12, "empnumber": "E2"}, "hsas_caltableentry": [{"id": 3, "salaryitem": {"id": 1002}, "calamountvalue": 3000}]}],
              "hsas_approvebilltpl": [{"id": 1, "overviewentryentity": [
                {"id": 11, "datasource": "1", "displayname": "人数", "valuetype": "1", "isenable": true, "fieldtype": "text"},
                {"id": 12, "datasource": "1", "displayname": "档案数", "valuetype": "1", "isenable": false, "fieldtype": "text"},
                {"id": 13, "datasource": "1", "displayname": "应发合计", "valuetype": "1", "isenable": true, "fieldtype": "amount"}]}],
              "hsas_approvebillpreview": [{"id": 800, "approvebilltpl": {"id": 1},
                "calentryentity": [{"id": 81, "caltableid": 5000000201}, {"id": 82, "caltableid": 5000000202}]}]},
             "open": {"formId": "hsas_approvebillpreview", "pkId": 800,
                      "parameter": "kd.bos.bill.BillShowParameter", "customParams": {"calRuleVid": "70"}}}""");
        // Value type 1 on the amount item counts the records holding item 1001; only 201 does,
        // which gives 1, not 2.
        assertTrue(out.contains("overviewtext: text 人数：2    应发合计：1"), out);
    }
}
