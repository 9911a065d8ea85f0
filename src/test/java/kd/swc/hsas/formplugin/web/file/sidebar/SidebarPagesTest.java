package kd.swc.hsas.formplugin.web.file.sidebar;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SidebarPagesTest {
    private static String record(long pk) {
        return run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_paysettinghis': [{'id': 91, 'datastatus': '-1'}, {'id': 92, 'datastatus': '1'}]},"
            + " 'open': {'formId': 'hsas_paysettinghis', 'pkId': " + pk
            + "}, 'steps': []}");
    }

    /** J25: a history record shows its status badge (abandoned ones hide the abandon notice) and the sidebar shows its history list. */
    @Test
    void statusBadgeAndHistoryList() {
        String abandoned = record(91);
        assertTrue(abandoned.contains("metadata txtdatastatus {key=txtdatastatus, text=已废弃"), abandoned);
        assertTrue(abandoned.contains("visible txtabandon=false"), abandoned);
        assertTrue(abandoned.contains("showForm hsas_sidebarlist InContainer"), abandoned);
        String effective = record(92);
        assertTrue(effective.contains("text=生效中"), effective);
    }

    /** J25: a sidebar page ("_m") counts and lists the records of this file, on their entity. */
    @Test
    void sidebarListHoldsThisFilesRecords() {
        String out = run("{'user': {'id': 1001, 'superUser': true}, "
            + "'data': {'hsas_salaryfile': [{'id': 21}, {'id': 22}], 'hsas_salarystru': [{'id': 31, 'salaryfile': {'id': 21}}, {'id': 32, 'salaryfile': {'id': 22}}]},"
            + " 'open': {'formId': 'hsas_filerelatepanel', "
            + "'customParams': {'relatepages': 'hsas_salarystru_m', 'salaryfileid': '21'}, 'values': {'salaryfile': 21}},"
            + " 'steps': [{'click': 'hsas_salarystru_m'}, {'in': 'hsas_salarystru_m', 'step': {'setValue': 'isshowlogicdelete', 'value': false}}]}");
        assertTrue(out.contains("text=共1条记录") && out.contains("list hsas_salarystru: 1 rows\n  {id=31"), out);
    }

    /** J25: the cost allocation history of the card's person, counted above the list of this file's records. */
    @Test
    void costAllocationHistoryOfThePerson() {
        String out = run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 501, 'name': 'Li Lei'}], 'hsas_salaryfile': [{'id': 11, 'person': {'id': 501}}, {'id': 12, 'person': {'id': 502}}],"
            + "  'hsas_costallothis': [{'id': 21, 'salaryfile': {'id': 11}, 'datastatus': '1'}, {'id': 22, 'salaryfile': {'id': 11}, 'datastatus': '0'},"
            + "  {'id': 23, 'salaryfile': {'id': 12}, 'datastatus': '1'}]},"
            + " 'open': {'formId': 'hsas_filerelatepanel', 'customParams': {'relatepages': 'hsas_costallothis', 'salaryfileid': '11', 'personid': '501'},"
            + " 'values': {'salaryfile': 11, 'person': 501}}, 'steps': [{'click': 'hsas_costallothis'}]}");
        assertTrue(out.contains("text=共2条记录") && out.contains("list hsas_costallothis [salaryfile = 11]"), out);
        assertTrue(out.contains("list hsas_costallothis: 2 rows\n  {id=21") && !out.contains("{id=23"), out);
    }

    /** J25b: a record double-clicked in the item history list opens on its key, though the plug-in sets its own custom params. */
    @Test
    void aDoubleClickedHistoryRecordOpensOnItsKey() {
        String out = run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_salaryfile': [{'id': 11, 'person': {'id': 501}}],"
            + "  'hsas_regularitemhis': [{'id': 21, 'salaryfile': {'id': 11}, 'datastatus': '-5'}]},"
            + " "
            + "'open': {'formId': 'bos_list', 'entity': 'hsas_regularitemhis'"
            + "}, 'steps': [{'rowDoubleClick': 0}]}");
        assertTrue(out.contains("metadata txtdatastatus {key=txtdatastatus, text=待确认"), out);
    }
}
