/*
 * Opens the person page for person 102 as a superuser and edits fields on four embedded cards:
 * employment 303, employment entry 403, personal info 201 and the person itself. It then saves the
 * employment card with saveafteraudit and the person with formsave. The transcript checks confirm
 * that both employment cards opened with their pk ids. Reads from the Store then show that each
 * edited value was copied to a sibling card's row.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import host.Values;

class EmpPosInfoSyncEditTest {
    @Test
    void cardsOfThePersonPageMirrorEachOthersFields() {
        // The person row refers to personal info 201 and employment 303 by id, and entry 403
        // points back to 303. Org 13 and job 5 exist so the references set in the steps resolve.
        String out = PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 102, 'name': 'Li Si', 'empnumber': 'E002', 'status': 'A', 'datasource': 'A', 'birthday': '1992-03-04',"
            + "   'personalinfo': {'id': 201}, 'empposinfo': {'id': 303}}],"
            + "  'hsas_personalinfo': [{'id': 201, 'person': {'id': 102}, 'phone': '13800000002'}],"
            + "  'hsas_empposinfo': [{'id': 303, 'person': {'id': 102}, 'adminorg': {'id': 11}, 'isprimary': 1, 'posstartdate': '2020-07-01'}],"
            + "  'hsas_empposinfoent': [{'id': 403, 'person': {'id': 102}, 'empposinfo': {'id': 303}, 'org': {'id': 1}}],"
            + "  'haos_adminorghr': [{'id': 11, 'name': 'HR'}, {'id': 13, 'name': 'Sales'}], 'hbss_job': [{'id': 5, 'name': 'Accountant'}]},"
            + " 'open': {'formId': 'hsas_person_add', 'customParams': {'personid': '102'}},"
            + " 'steps': [{'setValue': 'adminorg', 'value': 13, 'form': 'hsas_empposinfo'}, {'setValue': 'job', 'value': 5, 'form': 'hsas_empposinfoent'},"
            + "  {'setValue': 'joincompanydate', 'date': '2019-01-01', 'form': 'hsas_personalinfo'},"
            + "  {'setValue': 'birthday', 'date': '1991-01-01', 'form': 'hsas_person'},"
            + "  {'operate': 'saveafteraudit', 'form': 'hsas_empposinfo'}, {'operate': 'formsave', 'form': 'hsas_person'}]}");
        assertTrue(out.contains("open hsas_empposinfo {pkId=303, personid=102}"), out);
        assertTrue(out.contains("open hsas_empposinfoent {pkId=403, personid=102}"), out);
        // The newline requires the preview update to follow the save line directly.
        assertTrue(out.contains("operation saveafteraudit: success count=1 ids=[303]\nupdate hsas_personpreview "), out); // the preview shows itself again
        // the person's references, held by id, bring their rows: the card shows the personal info's phone
        assertEquals("13800000002", Store.byId("hsas_person", 102L).getString("phone"));
        // Org 13 was set on the employment card and job 5 on the entry card, yet both are read
        // back from the person row.
        assertEquals(13L, Store.byId("hsas_person", 102L).getLong("adminorg.id"));
        assertEquals(5L, Store.byId("hsas_person", 102L).getLong("job.id"));
        // The join date typed on the personal-info card and the birthday typed on the person card
        // both end up on employment record 303.
        assertEquals(Values.toDate("2019-01-01"), Store.byId("hsas_empposinfo", 303L).getDate("joincompanydate"));
        assertEquals(Values.toDate("1991-01-01"), Store.byId("hsas_empposinfo", 303L).getDate("birthday"));
    }
}
