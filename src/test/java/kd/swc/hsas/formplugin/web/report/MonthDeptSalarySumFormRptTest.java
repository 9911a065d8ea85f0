/*
 * Runs the monthly department salary-sum report over the shared ReportScenario data and checks its
 * columns and summed rows.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MonthDeptSalarySumFormRptTest {

    @Test
    void sumsTheChosenItemsPerDepartmentDownToTheLastLevelAndMonth() {
        // Filters org 100 under admin org 30, cut at level 2, on item 501 over two months, with no
        // scheme rows.
        String out = ReportScenario.run("hsas_monthdeptsalsumrpt", "",
            "'org': 100, 'adminorg': 30, 'lastlevel': 2, 'calcurrency': 1, 'period': 'A', 'salaryitem': [501]",
            "{'setDate': 'startperiod', 'value': '2026-04-01'}, {'setDate': 'endperiod', 'value': '2026-05-01'}");
        assertTrue(out.contains("report reportlistap columns [org_1, org_2, month, item_501] rows 2"), out);
        // R&D Lab (2000) rolls up into its level-2 parent R&D (1000), giving 3000. Results of org
        // 200 are left out, so Sales in April holds only result 13's 500.
        assertTrue(out.contains("{org_1=Company, org_2=R&D, month=2026/05, item_501=3000}"), out);
        assertTrue(out.contains("{org_1=Company, org_2=Sales, month=2026/04, item_501=500}"), out);
    }
}
