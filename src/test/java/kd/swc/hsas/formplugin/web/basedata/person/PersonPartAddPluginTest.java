/*
 * Saves people through the quick-add form and checks what lands in Store. Both tests go through
 * partAdd. It fills number, name, phone, admin org, start date, primary flag and org on fresh
 * data, runs personsave, then runs any extra steps. A number and phone matching one platform user
 * save the person under that user's id. When they match different users, the sync dialog opens and
 * nothing is saved.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class PersonPartAddPluginTest {
    /**
     * The three-argument form appends no extra steps after the save.
     */
    private static String partAdd(String number, String name, String phone) {
        return partAdd(number, name, phone, "");
    }

    /**
     * more is spliced verbatim after the personsave step, so it must start with a comma, e.g. ",
     * {'click': 'btncommit'}", or be empty.
     */
    private static String partAdd(String number, String name, String phone, String more) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'bos_org': [{'id': 1, 'name': 'Org A'}], 'hsas_person': [{'id': 101, 'name': 'Zhang San', 'empnumber': 'E001', 'status': 'C'}],"
            + "  'bos_user': [{'id': 9001, 'number': 'E009', 'name': 'Wang Wu', 'phone': '13900000009'},"
            + "   {'id': 9002, 'number': 'E777', 'name': 'Zhao Liu', 'phone': '13900000002'}],"
            + "  'haos_adminorghr': [{'id': 11, 'name': 'HR Dept', 'company': {'id': 1, 'name': 'Co'}}]},"
            + " "
            + "'open': {'formId': 'hsas_person_partadd'" + "},"
            + " 'steps': [{'setValue': 'empnumber', 'value': '" + number + "'}, {'setValue': 'name', 'value': '" + name + "'},"
            + "  {'setValue': 'phone', 'value': '" + phone + "'}, {'setValue': 'adminorg', 'value': 11},"
            + "  {'setValue': 'posstartdate', 'date': '2024-01-01'}, {'setValue': 'isprimary', 'value': 1}, {'setValue': 'org', 'value': 1},"
            + "  {'operate': 'personsave'}" + more + "]}");
    }

    @Test
    void personAndItsRecordsAreSavedUnderTheMatchingPlatformUser() {
        String out = partAdd("E009", "Wang Wu", "13900000009");
        assertTrue(out.contains("returnDataToParent 9001"), out);
        assertTrue(out.contains("close hsas_person_partadd"), out);
        // E009 and phone 13900000009 both belong to user 9001, so the new person is stored under
        // id 9001 with data source and status A.
        assertEquals("A", Store.byId("hsas_person", 9001L).getString("datasource"));
        assertEquals("A", Store.byId("hsas_person", 9001L).getString("status"));
        assertEquals(9001L, Store.find("hsas_personalinfo").get(0).getLong("person"));
        // The employment entry row points back at the employment record written by the same save.
        assertEquals(Store.find("hsas_empposinfo").get(0).getPkValue(), Store.find("hsas_empposinfoent").get(0).get("empposinfo"));
    }

    @Test
    void conflictingPlatformUsersOpenTheSyncDialogAndAnEmptyNameIsRefused() {
        // E777 belongs to user 9002 while the phone belongs to 9001, so the two lookups disagree.
        String conflict = partAdd("E777", "Zhao", "13900000009", ", {'click': 'btncommit'}");
        assertTrue(conflict.contains("open hsas_syncvalidate {swcperson={number=E777, phone=13900000009}"), conflict);
        // Row 0 highlights the phone and row 1 the number, the field each user matched on.
        assertTrue(conflict.contains("entryentity: cell styles [0:phone=#EFF3FD, 1:number=#EFF3FD]"), conflict);
        // the commit button hands the choice back and closes the dialog
        assertTrue(conflict.contains("returnDataToParent {button=btncommit, personid=9002, itemkey=null}\nclose hsas_syncvalidate"), conflict);
        // Only the seeded person 101 remains, so the conflicting save stored nothing.
        assertEquals(1, Store.rows("hsas_person").size());
        String empty = partAdd("E010", "", "13900000010");
        // The empty name fails validation for the unsaved row (id 0), and no employment record is
        // written either.
        assertTrue(empty.contains("operation result: failed count=1 ids=[0] error: 请填写“姓名”。"), empty);
        assertEquals(0, Store.rows("hsas_empposinfo").size());
    }
}
