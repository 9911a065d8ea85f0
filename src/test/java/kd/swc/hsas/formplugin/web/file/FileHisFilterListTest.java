/*
 * Opens the salary file list, may search it, then opens a history list from its toolbar and counts
 * the rows it shows. A second scenario opens two history lists as a user limited to one admin org.
 * The row counts show whether the history list took over the file list's search, and whether
 * admin-org access reaches child orgs.
 */
package kd.swc.hsas.formplugin.web.file;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.DATA;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.USER;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J30: a history list opened from the salary file list starts from the list's last search. */
class FileHisFilterListTest {
    /**
     * Steps must be empty or end with a comma, because the toolbar click on paysettinghis is
     * appended after them.
     */
    private static String fileList(String steps) {
        return run("{" + USER + " 'data': {" + DATA + ", 'hsas_paysettinghis': ["
            + "{'id': 1, 'salaryfile': {'id': 11, 'org': {'id': 1}, 'person': {'id': 501}}},"
            + " {'id': 2, 'salaryfile': {'id': 12, 'org': {'id': 1}, 'person': {'id': 502}}},"
            + " {'id': 3, 'salaryfile': {'id': 13, 'org': {'id': 1}, 'person': {'id': 501}}},"
            + " {'id': 4, 'salaryfile': {'id': 14, 'org': {'id': 2}, 'person': {'id': 501}}}]},"
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_salaryfile'"
            + "},"
            + " 'steps': [" + steps + "{'itemClick': 'toolbarap', 'item': 'paysettinghis'}]}");
    }

    @Test
    void historyListStartsFromTheFileListSearch() {
        String out = fileList("{'search': 'filtercontainerap', 'values': {'customfilter': ["
            + "{'FieldName': ['org.name'], 'Value': ['1'], 'Compare': ['67']},"
            + " {'FieldName': ['person.name'], 'Value': ['501'], 'Compare': ['67']}]}},");
        // Rows 1 and 3 both have org 1 and person 501. Row 2 has person 502 and row 4 has org 2,
        // so the search leaves 2 rows.
        assertTrue(out.contains("list hsas_paysettinghis: 2 rows\n  {id=1,") && out.contains("\n  {id=3,"), out);

        String unsearched = fileList("");
        assertTrue(unsearched.contains("list hsas_paysettinghis: 4 rows"), unsearched);
    }

    /** J17, J30: the file history and the files' admin org records show a user the admin orgs granted to him and those below them. */
    @Test
    void historyAndAdminOrgListsShowTheUsersAdminOrgs() {
        // User 1001 is not a super user and is granted admin org 61 only. Org 63 has 61 as its
        // parent.
        String out = run("{'user': {'id': 1001, 'perms': ['47150e89000000ac'], 'adminOrgs': [61]},"
            + " 'data': {'haos_adminorghr': [{'id': 61, 'name': 'Sales'}, {'id': 62, 'name': 'R&D'}, {'id': 63, 'name': 'Sales East', 'parentorg': 61}],"
            + "  'hsas_salaryfilehis': [{'id': 1, 'adminorg': {'id': 61}}, {'id': 2, 'adminorg': {'id': 62}}, {'id': 3, 'adminorg': {'id': 63}}],"
            + "  'hsas_orgnempgroup': [{'id': 4, 'adminorg': {'id': 62}}, {'id': 5, 'adminorg': {'id': 63}}]},"
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_salaryfilehis'}, 'steps': [{'show': 'bos_list', 'entity': 'hsas_orgnempgroup'}]}");
        // Files with admin orgs 61 and 63 show and the one with 62 does not. The group list keeps
        // only id 5, whose org is 63.
        assertTrue(out.contains("list hsas_salaryfilehis: 2 rows\n  {id=1, adminorg=adminorg{id=61}}\n  {id=3,"), out);
        assertTrue(out.contains("list hsas_orgnempgroup: 1 rows\n  {id=5,"), out);
    }
}
