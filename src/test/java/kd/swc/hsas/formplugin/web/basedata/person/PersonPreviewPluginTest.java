/*
 * Opens the preview card of person 102 and checks each header control against the stored rows. The
 * person refers to its personal info, employment and employment entry in different shapes: a map
 * with an id, a bare id and a map. Every field shown on the card is read from those rows. Fields
 * with no stored value are hidden.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PersonPreviewPluginTest {
    /** J11: the person's records are references (by id, or {id} only) whose fields come from the store. */
    @Test
    void headerCardShowsThePersonsDataAndHidesWhatIsMissing() {
        String out = PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'bd_country': [{'id': 86, 'logo': '/flags/cn.png'}, {'id': 1, 'logo': '/flags/us.png'}],"
            + "  'hsas_person': [{'id': 102, 'name': 'Li Si', 'empnumber': 'E002', 'headsculpture': 'photos/li.png',"
            + "   'personalinfo': {'id': 201}, 'empposinfo': 303, 'empposinfoent': {'id': 403}}, {'id': 101, 'name': 'Zhang San', 'empnumber': 'E001'}],"
            + "  'hsas_personalinfo': [{'id': 201, 'phone': '13800000002', 'gender': '2', 'nationality': {'id': 86}, 'joincompanydate': '2018-01-01'}],"
            + "  'hsas_empposinfo': [{'id': 303, 'adminorg': {'id': 11, 'name': 'HR'}}],"
            + "  'hsas_empposinfoent': [{'id': 403, 'job': {'id': 5, 'name': 'Accountant'}, 'jobgrade': {'id': 6, 'name': 'G3'}}]},"
            + " 'open': {'formId': 'hsas_personpreview', 'customParams': {'personid': '102'}" + "},"
            + " 'steps': []}");
        // The stored relative photo path gets the file-server URL prefix, while the country logo
        // below is used exactly as stored.
        assertTrue(out.contains("headsculpture: url http://localhost/fileserver/photos/li.png"), out);
        assertTrue(out.contains("country: url /flags/cn.png"), out);
        // Gender '2' in personal info 201 yields the female icon.
        assertTrue(out.contains("gender: url /icons/pc/label/female_16_16.png"), out);
        assertTrue(out.contains("adminorg: text HR"), out);
        assertTrue(out.contains("job: text Accountant"), out);
        // Entry 403 has a job grade but no job level, so the placeholder text is joined to G3 with
        // a hyphen.
        assertTrue(out.contains("joblevelandgrade: text 未填写-G3"), out);
        // No credential number is stored for 102, so that field is hidden rather than shown empty.
        assertTrue(out.contains("visible credentialsnumber=false"), out);
        assertTrue(out.contains("visible noninsertdatelbl=false"), out);
    }
}
