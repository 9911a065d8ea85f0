/*
 * Checks that the person query list, the employment list and the history list limit their rows and
 * picker filters to the admin orgs the user may see. list() logs in a non-super user permitted on
 * org 11. Org 12 is a child of 11 through parentorg, and org 13 stands alone. Person 101 works in
 * 13 and person 102 in 12.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PersonTreeListPluginTest {
    private static String list(String open, String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': false, 'adminOrgs': [11]},"
            + " 'data': {'haos_adminorghr': [{'id': 11, 'name': 'HR', 'adminorgtype': {'adminorgtypest': {'number': '1020_S'}}},"
            + "   {'id': 12, 'name': 'Payroll', 'parentorg': 11, 'adminorgtype': {'adminorgtypest': {'number': '1040_S'}}},"
            + "   {'id': 13, 'name': 'Sales', 'adminorgtype': {'adminorgtypest': {'number': '1020_S'}}}],"
            + "  'hbss_position': [{'id': 71, 'adminorg': {'id': 12}}, {'id': 72, 'adminorg': {'id': 13}}],"
            + "  'hsas_person': [{'id': 101, 'name': 'Zhang San', 'empposinfo': {'id': 302, 'adminorg': {'id': 13}}},"
            + "   {'id': 102, 'name': 'Li Si', 'empposinfo': {'id': 303, 'adminorg': {'id': 12}}}],"
            + "  'hsas_empposinfo': [{'id': 302, 'adminorg': {'id': 13}}, {'id': 303, 'adminorg': {'id': 12}}]},"
            + " "
            + "'open': {" + open + "},"
            + " 'steps': [" + steps + "]}");
    }

    @Test
    void personListAndPickersFollowThePermittedOrgTree() {
        String out = list("'formId': 'hsas_personquery'", "{'filterF7': 'empposinfo.company.name'}, {'filterColumn': 'empposinfo.position.name'}");
        // Only 102, whose employment org 12 sits under permitted org 11, is listed.
        assertTrue(out.contains("list hsas_person: 1 rows\n  {id=102"), out);
        assertTrue(out.contains("tree empposinfo.adminorg: [HR, Payroll]"), out);
        // The company picker takes the tree 11 and 12 but excludes type 1040_S, which org 12 has,
        // so of the two only 11 can match.
        assertTrue(out.contains("filter f7 empposinfo.company.name filters [id in [11, 12] and (adminorgtype.adminorgtypest.number != 1040_S)"), out);
        // The position column filter here uses org 11 alone and finds nothing, since position 71
        // is in org 12 and 72 in org 13.
        assertTrue(out.contains("filter column empposinfo.position.name [adminorg.id in [11]] -> hbss_position []"), out);
    }

    @Test
    void employmentListPickersUseTheWholeTree() {
        String out = list("'formId': 'hsas_empposinfo', 'type': 'list'", "{'filterF7': 'adminorg.name'}, {'filterF7': 'position.name'},"
            + " {'filterColumn': 'company.name'}");
        // On the employment list, both the admin-org and the position pickers take the whole
        // permitted tree, 11 and 12.
        assertTrue(out.contains("filter f7 adminorg.name filters [id in [11, 12]"), out);
        assertTrue(out.contains("filter f7 position.name filters [adminorg.id in [11, 12]"), out);
        // The company column filter resolves to org 11 only.
        assertTrue(out.contains("filter column company.name") && out.contains("-> haos_adminorghr [11]"), out);
        String his = list("'formId': 'hsas_personhislist'", "{'filterF7': 'empposinfo.company.name'}");
        // The history list applies the same company filter as the person query list.
        assertTrue(his.contains("filter f7 empposinfo.company.name filters [id in [11, 12] and (adminorgtype.adminorgtypest.number != 1040_S)"), his);
    }
}
