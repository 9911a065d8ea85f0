/*
 * Exercises the page that links a salary file to tax files, reached through the related panel of
 * file 11 for person 501, along with its guards. The page helper fixes one data set and splices
 * the caller's steps after the label click, so each test using it starts on the opened link list.
 * Other tests build their own scenarios, either to empty the list or to open the link page
 * directly. Assertions read the run's output log and, for saved changes, the rows held in Store.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class SalaryTaxFileRelPluginTest {
    /**
     * The steps argument must be comma-separated step objects, because it is concatenated inside
     * the steps array right after the label click. File 11 has active link 71 to tax file 61 and
     * link 72 to tax file 62, whose status is D. Tax file 63 is unlinked, and file 12 has status
     * E.
     */
    private static String page(String steps) {
        return run("{'user': {'id': 1001, 'superUser': true}, 'data': {"
            + " 'hsas_person': [{'id': 501, 'name': 'Li Lei'}],"
            + " 'hsas_salaryfile': [{'id': 11, 'number': 'SF-001', 'status': 'C', 'person': {'id': 501}}, {'id': 12, 'number': 'SF-002', 'status': 'E', 'person': {'id': 501}}],"
            + " 'itc_taxfile': [{'id': 61, 'number': 'T1', 'status': 'C', 'person': {'id': 501}}, {'id': 62, 'number': 'T2', 'status': 'D', 'person': {'id': 501}},"
            + " {'id': 63, 'number': 'T3', 'status': 'C', 'person': {'id': 501}}],"
            + " 'hsas_salarytaxfilerel': [{'id': 71, 'salaryfile': {'id': 11}, 'taxfile': {'id': 61, 'number': 'T1', 'status': 'C'}, 'status': 'C'},"
            + " {'id': 72, 'salaryfile': {'id': 11}, 'taxfile': {'id': 62, 'number': 'T2', 'status': 'D'}, 'status': 'C'}]},"
            + " "
            + ""
            + " 'open': {'formId': 'hsas_filerelatepanel', "
            + "'customParams': {'relatepages': 'hsas_salarytaxfilerel', 'salaryfileid': '11', 'personid': '501'},"
            + " 'values': {'salaryfile': 11, 'person': 501}},"
            + " 'steps': [{'click': 'hsas_salarytaxfilerel'}, " + steps + "]}");
    }

    /** J20 + J28: the label opens the related page after the view right; the file's active links are listed (lapsed tax files only when asked); a new link is saved; a link is deleted after the warning. */
    @Test
    void linkAndUnlinkTaxFiles() {
        // Show lapsed links, start a new link, return tax file 63 from the picker, select link 71,
        // delete it, and confirm the warning with OK.
        String out = page("{'in': 'hsas_salarytaxfilerel', 'step': {'setValue': 'isshowexpire', 'value': true}},"
            + " {'in': 'hsas_salarytaxfilerel', 'step': {'operate': 'donothing_new'}},"
            + " {'in': 'hsas_salarytaxfilerel', 'step': {'closedRows': 'itc_taxfilef7_add', 'rows': [63]}},"
            + " {'in': 'hsbp_nosearch_list', 'step': {'select': [71]}},"
            + " {'in': 'hsas_salarytaxfilerel', 'step': {'operate': 'donothing_del'}},"
            + " {'in': 'hsas_salarytaxfilerel', 'step': {'confirm': 'hsas_salarytaxfilerel_delete', 'result': 'OK'}}");
        // The first listing shows only link 71, since link 72's tax file has status D.
        assertTrue(out.contains("list hsas_salarytaxfilerel: 1 rows"), out);
        // Turning isshowexpire on adds link 72, giving 2 rows.
        assertTrue(out.contains("list hsas_salarytaxfilerel: 2 rows"), out);
        assertTrue(out.contains("callback itc_taxfilef7_add"), out);
        // Linking tax file 63 brings the list to 3 rows.
        assertTrue(out.contains("list hsas_salarytaxfilerel: 3 rows"), out);
        // Links 72 and the new 63 link remain: three links minus the deleted 71 leaves 2.
        assertEquals(2, Store.rows("hsas_salarytaxfilerel").size(), out);
        assertTrue(Store.byId("hsas_salarytaxfilerel", 71L) == null, out);
        assertTrue(Store.rows("hsas_salarytaxfilerel").toString().contains("taxfile=itc_taxfile{id=63"), out);
    }

    /** J28: once the list gives way to the empty page, delete asks for a selection and leaves the hidden link alone. */
    @Test
    void deleteAfterTheListEmptiedLeavesTheHiddenLink() {
        // File 11 has a single link, 72, to a status D tax file. It is shown and selected with
        // isshowexpire on, then hidden again, which empties the list before delete is pressed.
        String out = run("{'user': {'id': 1001, 'superUser': true}, 'data': {"
            + " 'hsas_person': [{'id': 501, 'name': 'Li Lei'}],"
            + " 'hsas_salaryfile': [{'id': 11, 'number': 'SF-001', 'status': 'C', 'person': {'id': 501}}],"
            + " 'itc_taxfile': [{'id': 62, 'number': 'T2', 'status': 'D', 'person': {'id': 501}}],"
            + " 'hsas_salarytaxfilerel': [{'id': 72, 'salaryfile': {'id': 11}, 'taxfile': {'id': 62, 'number': 'T2', 'status': 'D'}, 'status': 'C'}]},"
            + " 'open': {'formId': 'hsas_filerelatepanel', "
            + "'customParams': {'relatepages': 'hsas_salarytaxfilerel', 'salaryfileid': '11', 'personid': '501'},"
            + " 'values': {'salaryfile': 11, 'person': 501}},"
            + " 'steps': [{'click': 'hsas_salarytaxfilerel'},"
            + " {'in': 'hsas_salarytaxfilerel', 'step': {'setValue': 'isshowexpire', 'value': true}},"
            + " {'in': 'hsbp_nosearch_list', 'step': {'select': [72]}},"
            + " {'in': 'hsas_salarytaxfilerel', 'step': {'setValue': 'isshowexpire', 'value': false}},"
            + " {'in': 'hsas_salarytaxfilerel', 'step': {'operate': 'donothing_del'}}]}");
        // The 1-row listing comes from the step with isshowexpire on; once it is off, the only
        // link is hidden.
        assertTrue(out.contains("list hsas_salarytaxfilerel: 1 rows"), out);
        assertTrue(out.contains("tip: 请选择要执行的数据。"), out);
        // With no confirm asked, link 72 stays stored.
        assertTrue(!out.contains("confirm hsas_salarytaxfilerel_delete"), out);
    }

    /** J28 error paths: an abandoned file refuses changes; delete without a selection asks for one. */
    @Test
    void refusesAbandonedFileAndEmptySelection() {
        // Delete right after opening the list, with nothing selected.
        String none = page("{'in': 'hsas_salarytaxfilerel', 'step': {'operate': 'donothing_del'}}");
        assertTrue(none.contains("tip: 请选择要执行的数据。"), none);
        // Opens the link page directly on salary file 12, whose status is E, passed through
        // customvariables rather than the panel's salaryfileid.
        String abandoned = run("{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_salaryfile': [{'id': 12, 'status': 'E'}, {'id': 11, 'status': 'C'}],"
            + " 'hsas_person': [{'id': 501}]}, 'open': {'formId': 'hsas_salarytaxfilerel', "
            + "'customParams': {'currentRelatePage': 'hsas_salarytaxfilerel', 'personid': 501, 'customvariables': {'salaryfileid': 12}}},"
            + " 'steps': [{'operate': 'donothing_new'}]}");
        assertTrue(abandoned.contains("tip: 该档案已废弃，不能操作。"), abandoned);
    }

    /** J20c: "new" on a history page opened from the panel opens the form for the card's salary file. */
    @Test
    void newOnARelatedHistoryPageOpensForTheCardsFile() {
        String out = run("{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_salaryfile': [{'id': 11, 'status': 'C', 'person': {'id': 501}}]},"
            + " 'open': {'formId': 'hsas_filerelatepanel', "
            + "'customParams': {'relatepages': 'hsas_salarystru_m', 'salaryfileid': '11', 'personid': '501'}},"
            + " 'steps': [{'click': 'hsas_salarystru_m'}, {'in': 'hsas_salarystru_m', 'step': {'operate': 'donothing_new'}}]}");
        // Currency is null because file 11 has no pay subject, and status C is the file's own
        // status.
        assertTrue(out.contains("showForm hsas_salarystru Modal {") && out.contains("personid=501, currency=null, salaryfileid=11, status=C}"), out);
    }
}
