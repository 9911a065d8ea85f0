/*
 * Covers the side page of tax file 61, which lists, links and unlinks salary files of person 501.
 * Both side overloads share one data set: four salary files of person 501 with differing start
 * dates, end date and admin orgs, and link 71 from file 11. The status argument becomes the page's
 * custom param and the steps are spliced into the steps array. Results are read from the output
 * log and from the link rows in Store.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class TaxFileSidePluginTest {
    private static String side(String status, String steps) {
        // Defaults to superuser 1001, so no admin-org limit applies.
        return side("{'id': 1001, 'superUser': true}", status, steps);
    }

    /**
     * The user argument is spliced in raw and must be a JSON-like object.
     */
    private static String side(String user, String status, String steps) {
        return run("{'user': " + user + ", 'data': {"
            + " 'itc_taxfile': [{'id': 61, 'number': 'T1', 'status': 'C', 'person': {'id': 501}, 'bsed': '2023-01-01'}],"
            + " 'hsas_salaryfile': [{'id': 11, 'number': 'SF-001', 'status': 'C', 'paystatus': '1', 'person': {'id': 501}, 'bsed': '2024-01-01', 'adminorg': {'id': 21}},"
            + " {'id': 14, 'number': 'SF-004', 'status': 'C', 'paystatus': '1', 'person': {'id': 501}, 'bsed': '2023-06-01', 'adminorg': {'id': 22}},"
            + " {'id': 15, 'number': 'SF-005', 'status': 'C', 'paystatus': '1', 'person': {'id': 501}, 'bsed': '2024-06-01', 'adminorg': {'id': 21}},"
            + " {'id': 16, 'number': 'SF-006', 'status': 'C', 'paystatus': '1', 'person': {'id': 501}, 'bsed': '2023-02-01', 'bsled': '2023-12-31', 'adminorg': {'id': 22}}],"
            + " 'hsas_salarytaxfilerel': [{'id': 71, 'salaryfile': {'id': 11}, 'taxfile': {'id': 61}, 'person': {'id': 501}, 'status': 'C'}]},"
            + " 'open': {'formId': 'hsas_taxfileside', "
            + "'customParams': {'taxfileid': '61', 'status': '" + status + "'}},"
            + " 'steps': [" + steps + "]}");
    }

    /** J29: a salary file overlapping another linked one is linked after the confirm; a selected link is deleted after its confirm. */
    @Test
    void linkAndDeleteSalaryFiles() {
        // Start a new link, return file 14 from the picker, accept the overlap confirm, select
        // file 11's row, delete, and accept the delete confirm.
        String out = side("C", "{'in': 'hsas_taxfileside', 'step': {'operate': 'donothing_new'}},"
            + " {'in': 'hsas_taxfileside', 'step': {'closedRows': 'tblnew', 'rows': [14]}},"
            + " {'in': 'hsas_taxfileside', 'step': {'confirm': 'tblnew', 'result': 'Yes'}},"
            + " {'in': 'hsbp_nosearch_list', 'step': {'select': [11]}},"
            + " {'in': 'hsas_taxfileside', 'step': {'operate': 'donothing_delete'}},"
            + " {'in': 'hsas_taxfileside', 'step': {'confirm': 'tbldelete', 'result': 'Yes'}}");
        // File 14 starts 2023-06-01 with no end date, so it overlaps linked file 11, which starts
        // 2024-01-01.
        assertTrue(out.contains("confirm tblnew: 同一时间点下关联的发薪档案已经存在"), out);
        // After file 14 is linked, the list holds 2 rows starting with file 11.
        assertTrue(out.contains("list hsas_salaryfile: 2 rows\n  {id=11,"), out);
        assertTrue(out.contains("confirm tbldelete:"), out);
        // Deleting file 11's link 71 leaves only the new link to file 14.
        assertEquals(1, Store.rows("hsas_salarytaxfilerel").size(), out);
        assertTrue(Store.rows("hsas_salarytaxfilerel").get(0).toString().contains("hsas_salaryfile{id=14"), out);
    }

    /** J29: a salary file whose period does not overlap the linked one's is linked at once. */
    @Test
    void aSalaryFileNotOverlappingTheLinkedOneIsLinked() {
        // File 16 runs 2023-02-01 to 2023-12-31 and ends before file 11 starts, so it links with
        // no confirm.
        String out = side("C", "{'in': 'hsas_taxfileside', 'step': {'operate': 'donothing_new'}},"
            + " {'in': 'hsas_taxfileside', 'step': {'closedRows': 'tblnew', 'rows': [16]}}");
        assertTrue(!out.contains("confirm tblnew:"), out);
        // Existing link 71 plus the new link to file 16 makes 2.
        assertEquals(2, Store.rows("hsas_salarytaxfilerel").size(), out);
        assertTrue(Store.rows("hsas_salarytaxfilerel").toString().contains("hsas_salaryfile{id=16"), out);
    }

    /** J29: the salary file picker lists the files of the user's admin orgs only. */
    @Test
    void pickerListsTheFilesOfTheUsersAdminOrgs() {
        // Non-superuser 1002 may see admin org 21, which holds files 11 and 15; only 15 is
        // expected, and 11 is the file already linked.
        String out = side("{'id': 1002, 'superUser': false, 'adminOrgs': [21]}", "C",
            "{'in': 'hsas_taxfileside', 'step': {'operate': 'donothing_new'}}");
        assertTrue(out.contains("list hsas_salaryfile: 1 rows\n  {id=15,"), out);
    }

    /** J29: an abandoned tax file locks the toolbar. */
    @Test
    void abandonedTaxFileLocksToolbar() {
        // Status E with no steps: the toolbar is disabled when the page opens.
        String out = side("E", "");
        assertTrue(out.contains("enable tbldelete,tblnew,tblmodifyafteraudit=false"), out);
    }
}
