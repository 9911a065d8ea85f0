package kd.swc.hsas.formplugin.web.file;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

/** J30: the history lists of a file's sub-pages. */
class HistoryListsTest {
    private static String list(String entity, String steps) {
        return run("{'user': {'id': 1001, 'superUser': true}, 'data': {"
            + " '" + entity + "': [{'id': 91, 'salaryfile': {'id': 11, 'number': 'SF-001', 'status': 'C'}, 'datastatus': '1', 'empposinfo': {'id': 801, 'adminorg': {'id': 61, 'name': 'Sales'}}},"
            + " {'id': 92, 'salaryfile': {'id': 12, 'number': 'SF-002', 'status': 'A'}, 'datastatus': '0'},"
            + " {'id': 93, 'salaryfile': {'id': 13, 'number': 'SF-003', 'status': 'E'}, 'datastatus': '-1'},"
            + " {'id': 94, 'salaryfile': {'id': 11, 'number': 'SF-001', 'status': 'C'}, 'datastatus': '0'}]},"
            + " 'open': {'formId': 'bos_list', 'entity': '" + entity + "'},"
            + " 'steps': [" + steps + "]}");
    }

    /** Only versions of effective, lapsed or abandoned files are listed; refused abandons name the file; the current version may be abandoned. */
    @Test
    void subPageHistoryFilterAndAbandonMessages() {
        String out = list("hsas_salarystruhis",
            "{'select': [93]}, {'operate': 'donothing_abandon'}, {'select': [91, 94]}, {'operate': 'donothing_abandon'}");
        assertTrue(out.contains("list hsas_salarystruhis: 3 rows"), out);
        assertTrue(out.contains("error: 档案编号SF-003: 该版本已废弃。"), out);
        assertEquals("-1", Store.byId("hsas_salarystruhis", 91L).getString("datastatus"), out);
        assertEquals("-1", Store.byId("hsas_salarystruhis", 94L).getString("datastatus"), out);
    }

    /** Refused abandons of org/employee-group versions carry each its own file number; the admin org column of file history shows the assignment's org. */
    @Test
    void orgGroupAbandonAndAdminOrgColumn() {
        String out = list("hsas_orgnempgrouphis",
            "{'select': [91, 93]}, {'operate': 'donothing_abandon'}");
        assertTrue(out.contains("error: SF-001: 生效中的版本不能废弃。") && out.contains("error: SF-003: 该版本已废弃。"), out);
        assertEquals("1", Store.byId("hsas_orgnempgrouphis", 91L).getString("datastatus"), out);

        String cells = list("hsas_salaryfilehis",
            "{'packageData': 'listadminorg', 'row': 0}");
        assertTrue(cells.contains("cell listadminorg[0] Sales"), cells);
    }

    /** The history list takes the salary file list's cached filter (org, payroll group, person) and the opener's data status as its default filters. */
    @Test
    void historyListTakesTheFileListFilter() {
        String out = run("{'user': {'id': 1001, 'superUser': true},"
            + " 'appCache': {'hsas': {'hsas_salaryfilesalaryfileFilterCache': 'P1', 'P1salaryfileFilterCache': {'org': '1', 'payrollgroup': '7', 'person': '501'}}},"
            + " "
            + "'data': {'hsas_salaryfilehis': [{'id': 1, 'org': {'id': 1, 'name': 'HQ'}, 'payrollgroup': {'id': 7}, 'person': {'id': 501, 'name': 'Li Lei'}, 'datastatus': '1'},"
            + " {'id': 4, 'org': {'id': 1}, 'person': {'id': 501}, 'datastatus': '2'}, {'id': 5, 'org': {'id': 1}, 'payrollgroup': {'id': 8}, 'person': {'id': 501}, 'datastatus': '1'}, {'id': 2, 'org': {'id': 2, 'name': 'BR'}, 'person': {'id': 501, 'name': 'Li Lei'}},"
            + " {'id': 3, 'org': {'id': 1, 'name': 'HQ'}, 'person': {'id': 502, 'name': 'Han Mei'}}]},"
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_salaryfilehis',"
            + " "
            + "'customParams': {'datastatus': '1'}}, 'steps': []}");
        assertTrue(out.contains("list hsas_salaryfilehis: 1 rows\n  {id=1,"), out);
    }
}
