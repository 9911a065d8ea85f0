/*
 * Opens the person preview card for person 71 and checks the texts set on its labels and the
 * hidden country control.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class PersonFilePreviewPluginTest {

    @Test
    void showsThePersonsCardWithPositionAndWithoutAnUnknownCountry() {
        // Person 71's nationality 99 has no bd_country row, which is the unknown country whose
        // control is hidden. Person 72 is seeded but not opened.
        String out = String.join("\n", Host.run("{'data': {'bd_country': [{'id': 86, 'logo': 'cn.png'}],"
            + " 'hsas_person': [{'id': 71, 'name': 'Ann', 'empnumber': 'E1', 'credentialsnumber': 'ID1',"
            + "   'personalinfo': {'phone': '138', 'gender': '2', 'nationality': {'id': 99}}, 'empposinfo': {'adminorg': {'name': 'R&D'}, 'position': {'name': 'Dev'}},"
            + "   'empposinfoent': {'job': {'name': 'Engineer'}}},"
            + "  {'id': 72, 'name': 'Bob', 'empnumber': 'E2', 'personalinfo': {'gender': '1', 'nationality': {'id': 86}}}]},"
            + " "
            + "'open': {'formId': 'hsas_onholdpersonpreview', "
            + "'customParams': {'personid': 71}}, 'steps': []}"));
        assertTrue(out.contains("name: text Ann"), out);
        // The job label shows the position name Dev, not the job name Engineer.
        assertTrue(out.contains("job: text Dev"), out);
        assertTrue(out.contains("phoneno: text 138"), out);
        assertTrue(out.contains("visible country=false"), out);
    }
}
