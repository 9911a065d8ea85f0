/*
 * Drives the employment-record list of person 102 through PersonScenario and checks the transcript
 * it returns. The list helper builds the shared data and a non-super user whose org scope is org
 * 11. It splices in that test's permission items and steps. One test checks which rows appear,
 * their order and their formatted cells. The other checks how edit, add and delete behave with and
 * without permission items.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EmpPosInfoListPluginTest {
    /**
     * Person 102 has record 301 (closed, org 11), record 303 (primary, org 11) and record 304 (org
     * 12). Record 302 belongs to person 101. With the user scoped to org 11, only 301 and 303 are
     * expected, with 303 first.
     */
    private static final String DATA = "'hsas_person': [{'id': 102, 'name': 'Li Si', 'status': 'A', 'datasource': 'A'}],"
        + " 'hsas_salaryparam': [{'id': 1, 'datasource': 'A', 'entityname': 'salarynewperson'}],"
        + " 'hsas_empposinfo': [{'id': 301, 'person': {'id': 102}, 'adminorg': {'id': 11}, 'isprimary': 0, 'posstartdate': '2018-01-01',"
        + "  'posenddate': '2020-06-30', 'status': 'C'},"
        + " {'id': 303, 'person': {'id': 102}, 'adminorg': {'id': 11}, 'isprimary': 1, 'posstartdate': '2020-07-01', 'status': 'A'},"
        + " {'id': 304, 'person': {'id': 102}, 'adminorg': {'id': 12}, 'isprimary': 0, 'posstartdate': '2021-07-01', 'status': 'A'},"
        + " {'id': 302, 'person': {'id': 101}, 'adminorg': {'id': 11}, 'isprimary': 1, 'posstartdate': '2015-01-01', 'status': 'C'}]";

    /**
     * The perms text is placed raw inside a JSON-like array, so each item must arrive already
     * quoted. The list always opens on hsas_empposinfo for personid 102.
     */
    private static String list(String perms, String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': false, 'perms': [" + perms + "], 'adminOrgs': [11]},"
            + " 'data': {" + DATA + "}, 'open': {'formId': 'hsbp_noline_list', 'entity': 'hsas_empposinfo',"
            + " 'customParams': {'personid': '102'}" + "}, 'steps': [" + steps + "]}");
    }

    @Test
    void onePersonsRecordsInPermittedOrgsPrimaryFirstWithFormattedCells() {
        // Rows are zero-based in display order, so row 0 is record 303 and row 1 is record 301.
        String out = list("", "{'packageData': 'servicelength', 'row': 1}, {'packageData': 'isprimarytxt', 'row': 1},"
            + " {'packageData': 'posenddatecard', 'row': 0}, {'packageData': 'posenddatecard', 'row': 1}, {'packageData': 'position', 'row': 0}");
        assertTrue(out.contains("list hsas_empposinfo: 2 rows\n  {id=303"), out);
        assertTrue(out.contains("visible tblcheckhis=false"), out);
        // Record 301 runs from 2018-01-01 to 2020-06-30 and is shown as 2年, so the extra half year
        // is not counted.
        assertTrue(out.contains("cell servicelength[1] 2年"), out);
        assertTrue(out.contains("cell isprimarytxt[1] 否"), out);
        // Record 303 has no end date, so its cell shows 今. Record 301's end date is shown with
        // slashes, and the missing position shows 无.
        assertTrue(out.contains("cell posenddatecard[0] 今"), out);
        assertTrue(out.contains("cell posenddatecard[1] 2020/06/30"), out);
        assertTrue(out.contains("cell position[0] 无"), out);
    }

    @Test
    void editAddAndDeleteFollowThePermissionItems() {
        // With only the single item '0=KX5+QZ1JI/', editing 301 still opens the view form, but add
        // and delete are refused with permission errors.
        String out = list("'0=KX5+QZ1JI/'", "{'select': [301]}, {'operate': 'listedit'}, {'operate': 'donothing_addnew', 'form': 'hsbp_noline_list'},"
            + " {'operate': 'delete', 'form': 'hsbp_noline_list'}");
        // The view form receives the record id, the record's status C and the person id.
        assertTrue(out.contains("showForm hsas_empposinfo_view Modal {empposinfoid=301, status=C, personid=102}"), out);
        assertTrue(out.contains("error: 无“新增任职”的权限，请联系管理员。"), out);
        assertTrue(out.contains("error: 无“删除任职”的权限，请联系管理员。"), out);
        // This second run has the other two items. Its steps carry no 'form' key, so they act on
        // the opened list itself. Deleting 301 leaves one row, and add opens the add form for
        // person 102.
        String allowed = list("'0=KX5+RE6MGL', '0=KX5+RHU1BF'", "{'select': [301]}, {'operate': 'delete'}, {'operate': 'donothing_addnew'}");
        assertTrue(allowed.contains("operation delete: success count=1 ids=[301]"), allowed);
        assertTrue(allowed.contains("list hsas_empposinfo: 1 rows"), allowed);
        assertTrue(allowed.contains("showForm hsas_empposinfo_add Modal {personid=102"), allowed);
    }
}
