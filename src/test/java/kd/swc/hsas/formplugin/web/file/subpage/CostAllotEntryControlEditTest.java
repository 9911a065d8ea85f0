/*
 * Checks the cost allocation form of salary file 11 in edit mode. Two salary items are added from
 * the picker and split by amount over two cost centers, then saved. The first run stops at the
 * confirm dialog, and the second answers it with Yes. The stored record is then read back from
 * Store.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class CostAllotEntryControlEditTest {
    /**
     * File 11 has payroll region 86 and pay subject 41, whose currency is 1. Salary items 61 and
     * 62 both have datatype 1020. Cost allocation 21 opens in EDIT mode with no entry rows.
     */
    private static final String PAGE = "{'user': {'id': 1001, 'superUser': true}, "
        + "'data': {'hsas_salaryfile': [{'id': 11, 'payrollregion': {'id': 86}, 'paysubject': {'id': 4"
        + "1}}], 'hsbs_paysubject': [{'id': 41, 'currency': {'id': 1, 'name': 'CNY'}}], 'hsbs_salaryitem': [{'id': 61, 'n"
        + "ame': 'Base', 'datatype': {'id': 1020}}, {'id': 62, 'name': 'Bonus', 'datatype': {'id': 1020}}], 'bos_costcenter': [{'id': 71, 'name': 'CC1'}, {'id': 72, 'name': "
        + "'CC2'}], 'bd_currency': [{'id': 1, 'name': 'CNY'}], 'hsas_costallot': [{'id': 21, 'salaryfile': {'id': 11, 'pa"
        + "yrollregion': {'id': 86}, 'paysubject': {'id': 41}}}]}, 'open': {'formId': 'hsas_costallot', 'status': 'EDIT', 'pkId': 21, 'customParams': {'salaryfileid': '11'}}}";
    /**
     * Adds item 61 twice: row 0 to cost center 71 for 100 and row 1 to cost center 72 for 200,
     * then saves.
     */
    private static final String STEPS = "{'itemClick': 'toolbar', 'item': 'addsalaryitem'}, {'returnSelection': [61]}, {'setValue': 'costcenter', 'value': 71, 'row': 0}, {'setValue': 'allotamount', 'value': 100, 'row': 0}, {'itemClick': 'toolbar', 'item': 'addsalaryitem'}, {'returnSelection': [61]}, {'setValue': 'costcenter', 'value': 72, 'row': 1}, {'setValue': 'allotamount', 'value': 200, 'row': 1}, {'operate': 'save'}";

    /** J15: picked salary items are added at 100% in the pay subject's currency; one item split by amount over two cost centers asks first, then saves. */
    @Test
    void splitByAmountAsksBeforeSaving() {
        // Dropping PAGE's final brace lets the steps array be appended inside the same scenario
        // object.
        String out = run(PAGE.substring(0, PAGE.length() - 1) + ", 'steps': [" + STEPS + "]}");
        // The picker is filtered by datatype 1020 and the file's payroll region 86.
        assertTrue(out.contains("list hsbs_salaryitem [datatype.id = 1020 and (country.id = 86"), out);
        assertTrue(out.contains("showForm hsbp_confirmdlg Modal {message=同一薪酬项目有多个成本中心按金额承担"), out);
        assertTrue(out.contains("operation save cancelled"), out);
        // The cancelled save stores no entry rows.
        assertTrue(!Store.byId("hsas_costallot", 21L).toString().contains("entryentity=["), out);

        // The same steps, then the validate dialog closes with Yes.
        String yes = run(PAGE.substring(0, PAGE.length() - 1) + ", 'steps': [" + STEPS + ", {'closed': 'validate', 'returnData': 'Yes'}]}");
        String stored = Store.byId("hsas_costallot", 21L).toString();
        assertTrue(stored.contains("allotrate=100, currency=bd_currency{id=1") && stored.contains("costcenter=bos_costcenter{id=72"), yes);
        // Split with limit -1, the piece count minus one gives 2 entries for item 61, one per cost
        // center.
        assertEquals(2, stored.split("salaryitem=hsbs_salaryitem\\{id=61", -1).length - 1, stored);
    }
}
