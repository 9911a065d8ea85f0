/*
 * Runs one scenario on the related panel of salary file 11 for person 501, clicks the person
 * sidebar label, and checks the run's output log for the forms and pages embedded in their
 * containers. Person 502 and bank card 96 sit in the data beside person 501's rows.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PersonSidebarViewEditTest {
    /** J27: the person sidebar embeds the person, personal info and assignments, the person's lists that have data (once each) and blank pages for the others. */
    @Test
    void personSidebarShowsThePersonsData() {
        // Person 501 links personal info 601, salary file 11, bank card 95 and assignment 801,
        // while card 96 belongs to person 502.
        String out = run("{'user': {'id': 1001, 'superUser': true}, "
        + "'data': {'hsas_person': [{'id': 501, 'name': 'Li Lei', 'perso"
        + "nalinfo': {'id': 601}}, {'id': 502, 'name': 'Han Mei'}], 'hsas_personalinfo': [{'id': 601, 'person': {'id': 50"
        + "1}}], 'hsas_salaryfile': [{'id': 11, 'person': {'id': 501}}], 'hsas_perbankcard': [{'id': 95, 'person': {'id':"
        + " 501}}, {'id': 96, 'person': {'id': 502}}], 'hsas_empposinfowithent': [{'id': 801, 'person': {'id': 501}}]}, '"
        + "open': {'formId': "
        + "'hsas_filerelatepanel', "
        + "'customParams': {'relatepages': 'hsas_personsidebarview', 'salaryfileid': '11', 'personid': '"
        + "501'}, 'values': {'salaryfile': 11, 'person': 501}}, 'steps': [{'click': 'hsas_personsidebarview'}]}");
        assertTrue(out.contains("showForm hsas_person InContainer {personid=501, pkId=501}"), out);
        // The personal info opens on key 601, taken from the person's personalinfo link rather
        // than the person id.
        assertTrue(out.contains("showForm hsas_personalinfo InContainer {personid=501, pkId=601}"), out);
        assertTrue(out.contains("list hsas_empposinfowithent: 1 rows") && out.contains("columns: operation column removed"), out);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches; the blank list page must appear exactly once.
        assertEquals(1, out.split("showForm hsbp_noline_list InContainer \\{baraddnew=false, personid=501\\}", -1).length - 1, out);
        assertTrue(out.contains("showForm hsas_abandonednullpage InContainer {personid=501, isrefresh=true, targetFlex=panelkey4, pageNumber=hsas_perprotitle}"), out);
    }
}
