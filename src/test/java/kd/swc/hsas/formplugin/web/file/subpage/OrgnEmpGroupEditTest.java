/*
 * Edits employee group record 5 of salary file 11 and checks which groups are offered and when the
 * escrow-staff flag is set. It changes the admin org away from the main assignment's, saves, then
 * sets it back.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class OrgnEmpGroupEditTest {
    /** J17: the employee groups are the app's enabled ones; another admin org than the main assignment's makes the person an escrow staff, saved with the file's org by saveafteraudit (a save). */
    @Test
    void adminOrgDecidesEscrowStaff() {
        // Record 5 uses admin org 62, which is also person 501's main assignment org. Group 71 is
        // enabled and 72 is not. The steps are: switch to 61, save, switch back to 62.
        String out = run("{'user': {'id': 1001, 'superUser': true},"
            + " "
            + "'data': {'hsas_orgnempgroup': [{'id': 5, 'salaryfile': {'id': 11, 'person': {'id': 501}}, 'adminorg': {'id': 62}, 'isescrowstaff': false}],"
            + " 'hsas_salaryfile': [{'id': 11, 'person': {'id': 501}}], 'haos_adminorghr': [{'id': 61, 'name': 'Sales'}, {'id': 62, 'name': 'R&D'}],"
            + " 'hbss_empgroup': [{'id': 71, 'enable': '1'}, {'id': 72, 'enable': '0'}],"
            + " 'hsas_empposinfo': [{'id': 802, 'person': {'id': 501}, 'adminorg': {'id': 62}, 'isprimary': true, 'status': 'C'}]},"
            + " 'open': {'formId': 'hsas_orgnempgroup', 'pkId': 5"
            + "},"
            + " 'steps': [{'setValue': 'adminorg', 'value': 61}, {'operate': 'saveafteraudit'}, {'setValue': 'adminorg', 'value': 62}]}");
        // Only enabled group 71 passes the filter.
        assertTrue(out.contains("empgroup: qfilters [id in [71]]"), out);
        assertTrue(out.contains("enable isescrowstaff=true"), out);
        // The save stored isescrowstaff as true while the org was 61.
        assertEquals(Boolean.TRUE, Store.byId("hsas_orgnempgroup", 5L).get("isescrowstaff"), out);
        // Back on 62, the log's last entry resets the flag's enable state to false.
        assertTrue(out.endsWith("enable isescrowstaff=false"), out);
    }
}
