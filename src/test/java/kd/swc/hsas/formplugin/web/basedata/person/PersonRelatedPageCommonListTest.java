/*
 * Opens a person's related-record list inside the person form and checks that the person's data
 * source controls add, delete and the cards opened from the list. list() seeds person 101 with
 * source B and person 102 with source A, plus the salary parameters. It also seeds one bank card
 * of 101 and one hsas_perprotitle row of 102, then runs the given steps.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class PersonRelatedPageCommonListTest {
    private static String list(String personId, String entity, String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 101, 'datasource': 'B'}, {'id': 102, 'datasource': 'A'}], " + PersonScenario.PARAMS + ","
            + "  'hsas_perbankcard': [{'id': 401, 'person': {'id': 101}, 'status': 'A'}],"
            + "  'hsas_perprotitle': [{'id': 601, 'person': {'id': 102}, 'name': 'Engineer'}]},"
            + " "
            + "'open': {'formId': 'hsbp_noline_list', 'entity': '" + entity + "', 'parentFormId': 'hsas_person_add',"
            + "  'customParams': {'personid': '" + personId + "', 'status': 'A'}},"
            + " 'steps': [" + steps + "]}");
    }

    @Test
    void aListTheDataSourceMaintainsOffersNoAddOrDelete() {
        String out = list("101", "hsas_perbankcard", "{'select': [401]}, {'operate': 'dodelete'}");
        assertTrue(out.contains("visible baraddnew=false"), out);
        // For a locked entity, modify is the only item left in the row operation column.
        assertTrue(out.contains("listoperationcolumnap: items [modify]"), out);
        assertTrue(out.contains("tip: 该人员数据来源为“核心人力”"), out);
        assertTrue(out.contains("operation dodelete cancelled"), out);
        // The cancelled delete leaves card 401 with its status A.
        assertEquals("A", Store.byId("hsas_perbankcard", 401L).getString("status"));
    }

    @Test
    void aRecordOpenedFromTheListOfALockedPersonRefusesTheSave() {
        String out = list("101", "hsas_perbankcard", "{'hyperLink': 'name', 'row': 0}, {'operate': 'save', 'form': 'hsas_perbankcard'}");
        // The hyperlink opens the card with the person id carried along, and that id is what lets
        // the card refuse the save.
        assertTrue(out.contains("open hsas_perbankcard {pkId=401, personid=101}"), out);
        assertTrue(out.contains("operation save cancelled"), out);
    }

    @Test
    void deletingTheLastRowClosesTheList() {
        // hsas_perprotitle is not in source B's locked list, and 102 has source A. So add stays
        // visible, and deleting the only row empties the list, which then closes.
        String out = list("102", "hsas_perprotitle", "{'select': [601]}, {'operate': 'delete'}");
        assertTrue(out.contains("visible baraddnew=true"), out);
        assertTrue(out.contains("operation delete: success count=1 ids=[601]"), out);
        assertTrue(out.contains("close hsbp_noline_list"), out);
        assertEquals(0, Store.rows("hsas_perprotitle").size());
    }
}
