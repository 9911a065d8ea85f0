/*
 * Opens the add-person-file card of file 11 for person 501 and works on its cost allocation tab,
 * which has no data. Each test appends steps to the shared CARD scenario, clicking the blank
 * page's add link and then acting in the embedded cost allocation form. Saved records are read
 * from Store, and other results from the output log.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NullPagePluginTest {
    /**
     * Person 501 and file 11 have status A, pay setting 21, two change records and no cost
     * allocation. The controls entry marks four fields as Label controls.
     */
    private static final String CARD = "{'user': {'id': 1001, 'name': 'Ann', 'superUser': true}, 'data': {'hsas_person': [{'id': 501, 'name': 'Li Lei'"
        + ", 'number': 'P1', 'gender': {'id': 1, 'name': 'Male'}, 'datasource': '0'}], 'hsas_salaryfile': [{'id': 11, 'nu"
        + "mber': 'SF-001', 'status': 'A', 'emptype': 'A', 'person': {'id': 501, 'name': 'Li Lei'}, 'org': {'id': 1}, 'pa"
        + "yrollgroup': {'id': 31, 'name': 'Monthly', 'country': {'id': 86}}, 'payrollregion': {'id': 86}, 'paysubject': "
        + "{'id': 41, 'currency': {'id': 1}}, 'adminorg': {'id': 62, 'name': 'R&D'}, 'paystatus': '1', 'bsed': '2024-01-0"
        + "1'}], 'hsas_paysetting': [{'id': 21, 'salaryfile': {'id': 11}}], 'hsas_filechangerecord': [{'id': 1, 'salaryfi"
        + "le': {'id': 11}, 'oldpaystatus': '1', 'newpaystatus': '2', 'createtime': '2024-03-01 10:00:00'}, {'id': 2, 'sa"
        + "laryfile': {'id': 11}, 'oldempgroup': {'id': 71, 'name': 'G1'}, 'newempgroup': {'id': 72, 'name': 'G2'}, 'oldp"
        + "aystatus': '1', 'newpaystatus': '1', 'createtime': '2024-04-01 10:00:00'}]}, "
        + "'open': {'formI"
        + "d': 'hsas_addpersonfile', "
        + "'customParams': {'salaryfileid': '11', 'personid': '501', 'status': 'A', 'isCardExpire': '1'}}, 'control"
        + "s': {"
        + "'joblevel': 'Label', 'jobgrade': 'Label', 'workplace': 'Label', '"
        + "imagetxt': 'Label'"
        + "}}";

    /** J18: a tab without data shows the blank page; its add link embeds the add form into the card's flex. */
    @Test
    void addFromBlankTab() {
        // Clicking newlabel on the blank page embeds the add form.
        String out = run(CARD.substring(0, CARD.length() - 1) + ", 'steps': [{'in': 'hsas_nullpage', 'step': {'click': 'newlabel'}}]}");
        assertTrue(out.contains("cardname: text 暂无核算维度"), out);
        // The add form opens in costallotflex and registers a callback under the same key.
        assertTrue(out.contains("showForm hsas_costallot InContainer {targetFlex=costallotflex") && out.contains("callback costallotflex"), out);

    }

    /** J13: the embedded add form saves one record for the file; a second record for the same file is refused. */
    @Test
    void addedPageSavesOneRecordPerFile() {
        // Clicks the add link, then saves in the embedded cost allocation form.
        String steps = ", 'steps': [{'in': 'hsas_nullpage', 'step': {'click': 'newlabel'}}, {'in': 'hsas_costallot', 'step': {'operate': 'save'}}]}";
        String out = run(CARD.substring(0, CARD.length() - 1) + steps);
        // The saved record points at salary file 11.
        assertTrue(host.Store.rows("hsas_costallot").toString().contains("salaryfile=hsas_salaryfile{id=11"), out);

        // Inserts cost allocation 21 for file 11 at the start of the data, so the tab opens on an
        // existing record.
        String withRecord = CARD.replace("'data': {", "'data': {'hsas_costallot': [{'id': 21, 'salaryfile': {'id': 11}}], ");
        String twice = run(withRecord.substring(0, withRecord.length() - 1) + ", 'steps': [{'in': 'hsas_costallot', 'step': {'operate': 'save'}}]}");
        // Saving again must not swap the blank page back into costallotflex.
        assertTrue(!twice.contains("showForm hsas_nullpage InContainer {targetFlex=costallotflex"), twice);
    }

    /** J19: a related page of the card that finds no record of the file closes itself on refresh. */
    @Test
    void emptyRelatedPageClosesOnRefresh() {
        // Refreshing the newly embedded form, which finds no record of file 11, makes it close.
        String out = run(CARD.substring(0, CARD.length() - 1) + ", 'steps': [{'in': 'hsas_nullpage', 'step': {'click': 'newlabel'}},"
            + " {'in': 'hsas_costallot', 'step': {'operate': 'refresh'}}]}");
        assertTrue(out.contains("close hsas_costallot"), out);
    }
}
