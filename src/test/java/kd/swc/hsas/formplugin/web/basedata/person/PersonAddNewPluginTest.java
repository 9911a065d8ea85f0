/*
 * Drives the person page hsas_person_add as a superuser over PersonScenario.PERSONS, plus one
 * bank-card log row and one education row for each of persons 101 and 102. The tests use toolbar
 * clicks and operations, then check the transcript and the person's stored status. They cover
 * submit and audit, an unsubmit blocked by an unsaved card, bank cards with abandoned ones and the
 * log tab, and creating salary files.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class PersonAddNewPluginTest {
    /**
     * personId chooses whose page opens. Both persons have log and education rows, so a list
     * showing only one row proves it is filtered by person.
     */
    private static String page(String personId, String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true}, 'data': {" + PersonScenario.PERSONS + ","
            + " 'hsas_bankcardoplog': [{'id': 501, 'person': {'id': 102}}, {'id': 502, 'person': {'id': 101}}],"
            + " 'hsas_educationexp': [{'id': 601, 'person': {'id': 102}}, {'id': 602, 'person': {'id': 101}}]},"
            + ""
            + " 'open': {'formId': 'hsas_person_add', 'customParams': {'personid': '" + personId + "'}" + "}, 'steps': [" + steps + "]}");
    }

    @Test
    void submitAndAuditThePersonOnceItsCardsAreSaved() {
        // Submitting and then auditing person 102 leaves it with status C.
        String out = page("102", "{'itemClick': 'tbmain', 'item': 'bar_submit', 'form': 'hsas_person_add'},"
            + " {'itemClick': 'tbmain', 'item': 'bar_audit', 'form': 'hsas_person_add'}");
        assertTrue(out.contains("visible bar_audit,bar_newmainjobfile=false"), out);
        assertTrue(out.contains("success: 提交成功"), out);
        assertTrue(out.contains("success: 审核成功"), out);
        assertEquals("C", Store.byId("hsas_person", 102L).getString("status"));
    }

    @Test
    void anUnsavedCardStopsTheStatusChange() {
        // The Store is reached through static calls, so it is emptied before this run.
        Store.clear();
        // Unsubmit on person 101 opens the personal-info card with no pk id. Because that card is
        // unsaved, the status change is refused and 101 stays C.
        String out = page("101", "{'itemClick': 'tbmain', 'item': 'bar_unsubmit', 'form': 'hsas_person_add'}");
        assertTrue(out.contains("showForm hsas_personalinfo InContainer {personid=101}"), out);
        assertTrue(out.contains("list hsas_empposinfo: 1 rows\n  {id=302"), out);
        assertTrue(out.contains("error: hsas_personalinfo页面没有保存，不能进行操作！"), out);
        assertEquals("C", Store.byId("hsas_person", 101L).getString("status"));
    }

    @Test
    void bankCardsWithAbandonedOnesAndTheChangeLogInANewTab() {
        // Ticking isshowabandoned makes the bank-card list show one row. Viewing the log opens a
        // new tab listing only entry 501 of person 102, and backparent from bos_list closes that
        // tab.
        String out = page("102", "{'setValue': 'isshowabandoned', 'value': true, 'form': 'hsas_person_add'},"
            + " {'operate': 'donothing_viewoplog', 'form': 'hsas_person_add'}, {'operate': 'donothing_backparent', 'form': 'bos_list'}");
        assertTrue(out.contains("list hsas_perbankcard: 1 rows"), out);
        assertTrue(out.contains("showForm hsas_bankcardoplop_view MainNewTabPage {personid=102}"), out);
        assertTrue(out.contains("list hsas_bankcardoplog: 1 rows\n  {id=501"), out);
        assertTrue(out.contains("close hsas_bankcardoplop_view"), out);
    }

    @Test
    void salaryFilesAreCreatedFromTheLatestMatchingEmployment() {
        // Part-time file creation is refused with the employee number in the message. Main file
        // creation opens the add form with emptype A and employment 301.
        String out = page("102", "{'operate': 'donothing_parttime', 'form': 'hsas_person_add'}, {'operate': 'donothing_main', 'form': 'hsas_person_add'}");
        assertTrue(out.contains("error: E002: 该计薪人员没有兼职，不能创建兼职档案。"), out);
        assertTrue(out.contains("showForm hsas_addsalaryfile Modal {personids=[102], emptype=A, treefiltertag=true, empid=301} callback addnew"), out);
    }
}
