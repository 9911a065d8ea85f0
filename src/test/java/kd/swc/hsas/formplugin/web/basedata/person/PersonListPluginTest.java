/*
 * Runs the person list over PersonScenario.PERSONS as a superuser and checks the forms it opens
 * and the tips it gives. The list helper appends extra data right after PERSONS. The tests cover
 * the name link opening the person page with its cards, salary-file creation for one versus
 * several selected persons, and whether new and import are allowed.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PersonListPluginTest {
    /**
     * The data text is concatenated straight after PERSONS, so a non-empty value must start with
     * ", ".
     */
    private static String list(String data, String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true}, 'data': {" + PersonScenario.PERSONS + data + "},"
            + " "
            + "'open': {'formId': 'hsas_person', 'type': 'list', 'entity': 'hsas_person'" + "},"
            + " 'steps': [" + steps + "]}");
    }

    @Test
    void nameLinkOpensThePersonPageWithItsCards() {
        // Row 1 is person 102. The link opens the person page in a new tab, embedding personal
        // info 201, the bank-card list with its callback and a null page for the title list.
        String out = list("", "{'hyperLink': 'name', 'row': 1}");
        assertTrue(out.contains("showForm hsas_person_add MainNewTabPage {personid=102}"), out);
        assertTrue(out.contains("open hsas_person {pkId=102, personid=102}"), out);
        assertTrue(out.contains("showForm hsas_personalinfo InContainer {pkId=201, personid=102}"), out);
        assertTrue(out.contains("showForm hsbp_noline_list InContainer {personid=102, status=A} callback perbankcardflex"), out);
        assertTrue(out.contains("showForm hsas_nullpage InContainer {personid=102, pageNumber=hsas_perprotitle"), out);
    }

    @Test
    void salaryFileFromOnePersonAndTheCreatedFileOpens() {
        // Selecting 101 and 102 together is refused for a main file. Selecting 101 alone opens the
        // part-time add form with emptype B, and closing addnew with id 5001 opens that file.
        String out = list(", 'hsas_salaryfile': [{'id': 5001, 'name': 'F-Zhang', 'person': {'id': 101}, 'status': 'A'}]",
            "{'select': [101, 102]}, {'form': 'hsas_person', 'operate': 'donothing_newmainfile'}, {'form': 'hsas_person', 'select': [101]}, {'form': 'hsas_person', 'operate': 'donothing_newparttimefile'},"
            + " {'form': 'hsas_person', 'closed': 'addnew', 'returnId': 5001}");
        assertTrue(out.contains("error: 不支持批量创建档案，请重新选择数据。"), out);
        assertTrue(out.contains("showForm hsas_addsalaryfile Modal {personids=[101], emptype=B} callback addnew"), out);
        assertTrue(out.contains("showForm hsas_addpersonfile MainNewTabPage {salaryfileid=5001, personid=101, status=A}"), out);
    }

    @Test
    void newPersonOnlyWhenASalaryParameterAllowsIt() {
        // With PARAMS present, new opens the partial add form. Without PARAMS, new and import each
        // give a tip and no add form opens.
        String allowed = list(", " + PersonScenario.PARAMS, "{'operate': 'donothing_new'}");
        assertTrue(allowed.contains("showForm hsas_person_partadd Modal {} callback partaddnewcallback"), allowed);
        String refused = list("", "{'operate': 'donothing_new'}, {'operate': 'donothing_import'}");
        assertTrue(refused.contains("tip: 不允许新增计薪人员！"), refused);
        assertTrue(refused.contains("tip: 不允许引入计薪人员！"), refused);
        assertFalse(refused.contains("showForm hsas_person_partadd"), refused);
    }
}
