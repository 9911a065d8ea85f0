/*
 * Checks the salary sum report hsas_salarysumrpt through ReportScenario.run. The tests cover
 * per-department sums with a total row, and where the total label goes when an item column comes
 * first. They also cover refusal without org or currency, and the display settings dialog with
 * saved settings that hide the total or zero rows.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SalarySumFormRptTest {

    private static final String SCHEME = "{'fieldvalue': 'adminorg.name', 'displayname': 'Dept', 'isdimension': true},"
        + " {'fieldvalue': 'item_501', 'displayname': 'Base'}, {'fieldvalue': 'item_502', 'displayname': 'Net'}";

    private static final String MAY = "{'setDate': 'belongstartdate', 'value': '2026-05-01'}, {'setDate': 'belongenddate', 'value': '2026-05-31'},"
        + " {'setValue': 'muladminorgval', 'value': null}";

    @Test
    void sumsTheOrgsResultsOfThePeriodByDepartmentWithATotal() {
        String out = ReportScenario.run("hsas_salarysumrpt", SCHEME, "'org': 100, 'calcurrency': 1, 'period': 'A'", MAY);
        // personnum is appended even though the scheme lacks it; the three rows are two
        // departments and the total.
        assertTrue(out.contains("report reportlistap columns [adminorg.name, item_501, item_502, personnum] rows 3"), out);
        assertTrue(out.contains("{adminorg.name=R&D, item_501=1000, item_502=900, personnum=1}"), out);
        assertTrue(out.contains("{adminorg.name=R&D Lab, item_501=2000, item_502=1800, personnum=1}"), out);
        // Total: 1000 + 2000 = 3000, 900 + 1800 = 2700, and 1 + 1 = 2 persons.
        assertTrue(out.contains("item_501=3000, item_502=2700, personnum=2}"), out);
    }

    @Test
    void aSchemeStartingWithAnItemKeepsThatItemsTotal() {
        String out = ReportScenario.run("hsas_salarysumrpt", "{'fieldvalue': 'item_501', 'displayname': 'Base'},"
            + " {'fieldvalue': 'adminorg.name', 'displayname': 'Dept', 'isdimension': true}", "'org': 100, 'calcurrency': 1, 'period': 'A'", MAY);
        // 合计 (total) goes into the dimension column and item_501 keeps its sum; item_502 is absent
        // because the scheme lacks it.
        assertTrue(out.contains("{item_501=3000, adminorg.name=合计, personnum=2}"), out);
    }

    @Test
    void refusesAQueryWithoutOrgOrCurrency() {
        String out = ReportScenario.run("hsas_salarysumrpt", SCHEME, "'calcurrency': 1, 'period': 'A'", MAY);
        // The tip asks for the salary business unit and the query is refused.
        assertTrue(out.contains("tip: 请选择薪资业务单元。"), out);
        assertTrue(out.contains("query refused"), out);
        out = ReportScenario.run("hsas_salarysumrpt", SCHEME, "'org': 100, 'period': 'A'", MAY);
        // The tip asks for the accounting currency and nothing is listed.
        assertTrue(out.contains("tip: 请选择核算币别。"), out);
        assertFalse(out.contains("report reportlistap"), out);
    }

    @Test
    void displaySettingsDialogRefreshesOnChangeAndTheSavedSettingHidesTheTotal() {
        String out = ReportScenario.run("hsas_salarysumrpt", SCHEME, "'org': 100, 'calcurrency': 1, 'period': 'A'",
            MAY + ", {'itemClick': 'toolbarap', 'item': 'showset', 'operation': 'showset'}, {'closed': 'showset', 'returnData': {'isChange': true}},"
                + " {'query': 'reportlistap'}");
        assertTrue(out.contains("showForm hsas_salaryrptdisset Modal"), out);
        // reporttype 2 matches rpttype '2' in the saved settings below; the detail report's
        // setting uses '1'.
        assertTrue(out.contains("reporttype=2"), out);
        assertTrue(out.contains("refresh"), out);
        assertTrue(out.contains("rows 3"), out);
        out = ReportScenario.run("hsas_salarysumrpt", SCHEME, "'org': 100, 'calcurrency': 1, 'period': 'A'", MAY,
            ", 'hsas_salaryrptdisset': [{'id': 1, 'rpttype': '2', 'creator': {'id': 1001}, 'isshowtotal': false}]");
        assertTrue(out.contains("isshowtotal=false"), out);
        // The total row is dropped, leaving the two departments.
        assertTrue(out.contains("rows 2"), out);
        // the branch's zero department is hidden: the total counts the persons of the rows shown
        out = ReportScenario.run("hsas_salarysumrpt", SCHEME, "'org': 200, 'calcurrency': 1, 'period': 'A'", MAY,
            ", 'hsas_salaryrptdisset': [{'id': 1, 'rpttype': '2', 'creator': {'id': 1001}, 'isshowzero': false}]");
        assertTrue(out.contains("rows 2"), out);
        // No shown row has an item_502 value, so its total is null, not 0.
        assertTrue(out.contains("{adminorg.name=合计, item_501=7000, item_502=null, personnum=1}"), out);
    }
}
