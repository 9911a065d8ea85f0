package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J15, J16: the lists of a salary file's cost allocations, structures and regular items. */
class SalaryFileSubListsTest {
    private static final String DATA = "{'user': {'id': 1001, 'superUser': true},"
        + " 'data': {'hsas_salaryfile': [{'id': 11, 'number': 'SF-001', 'status': 'C', 'person': {'id': 501}}],"
        + "  'hsas_costallot': [{'id': 21, 'salaryfile': {'id': 11}}], 'hsas_salarystru': [{'id': 31, 'salaryfile': {'id': 11}}],"
        + "  'hsas_regularitem': [{'id': 41, 'salaryfile': {'id': 11}}, {'id': 42, 'salaryfile': {'id': 11}}],"
        + "  'hsas_regularitemhis': [{'id': 411, 'bo': {'id': 41}}, {'id': 421, 'bo': {'id': 42}}]},";

    /** J15: the cost allocation list's item filter offers audited, enabled amount items. */
    @Test
    void costAllocationListFiltersAmountItems() {
        String out = run(DATA + " 'open': {'formId': 'bos_list', 'entity': 'hsas_costallot'}, 'steps': [{'filterF7': 'salaryitem.name'}]}");
        assertTrue(out.contains("filter f7 salaryitem.name filters [status = C, enable = 1, datatype.number = 1020_S"), out);
    }

    /** J16: a structure opens its history read-only with its file's parameters; a regular item shows its history list or version. */
    @Test
    void structureAndRegularItemHistories() {
        String stru = run(DATA + " 'open': {'formId': 'hsas_salarystru', 'pkId': 31, 'customParams': {'salaryfileid': '11'}},"
            + " 'steps': [{'itemClick': 'toolbarap', 'item': 'viewhis'}]}");
        assertTrue(stru.contains("showForm hsas_salarystru Modal {salaryfileid=11, personid=501,") && stru.contains("pkId=31}"), stru);

        String items = run(DATA + " 'open': {'formId': 'bos_list', 'entity': 'hsas_regularitem'},"
            + " 'steps': [{'select': [42]}, {'operate': 'viewhis'}, {'close': true}, {'select': [41]}, {'operate': 'showhisversion'}]}");
        assertTrue(items.contains("list hsas_regularitemhis [bo.id = 42]") && items.contains("list hsas_regularitemhis: 1 rows\n  {id=421"), items);
        assertTrue(items.contains("showForm hsas_regularitem Modal {salaryfileid=11, personid=501,") && items.contains("pkId=41}"), items);
    }
}
