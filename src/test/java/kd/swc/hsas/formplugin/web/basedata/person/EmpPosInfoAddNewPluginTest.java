/*
 * add() opens the person add page for person 102. Person 102 has personal info 201 with a join
 * date of 2018-01-01 and an existing primary employment 303. add() runs donothing_addnew on
 * hsbp_noline_list to open the employment add form, then the given steps. The first test saves an
 * employment and its detail together. The second leaves adminorg empty, so the save fails and
 * nothing new is stored.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class EmpPosInfoAddNewPluginTest {
    /**
     * The given steps follow the addnew step after a comma, so they must not start with one.
     */
    private static String add(String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 102, 'name': 'Li Si', 'status': 'A', 'datasource': 'A', 'birthday': '1992-03-04'}],"
            + "  'hsas_personalinfo': [{'id': 201, 'person': {'id': 102}, 'joincompanydate': '2018-01-01', 'beginservicedate': '2014-07-01'}],"
            + "  'hsas_salaryparam': [{'id': 1, 'datasource': 'A', 'entityname': 'salarynewperson'}], 'bos_org': [{'id': 1}],"
            + "  'haos_adminorghr': [{'id': 11, 'name': 'HR'}], 'hbss_position': [{'id': 71, 'name': 'Clerk', 'adminorg': {'id': 11}}],"
            + "  'hsas_empposinfo': [{'id': 303, 'person': {'id': 102}, 'adminorg': {'id': 11}, 'isprimary': 1, 'posstartdate': '2020-07-01', 'status': 'A'}]},"
            + " 'open': {'formId': 'hsas_person_add', 'customParams': {'personid': '102'}" + "},"
            + " 'steps': [{'operate': 'donothing_addnew', 'form': 'hsbp_noline_list'}," + steps + "]}");
    }

    @Test
    void employmentAndDetailAreSavedTogetherAndTheListRefreshes() {
        // a new employment (id 0) may be unticked as primary although the person has one
        String out = add("{'setValue': 'isprimary', 'value': false, 'form': 'hsas_empposinfo'},"
            + " {'setValue': 'adminorg', 'value': 11, 'form': 'hsas_empposinfo'},"
            + " {'setValue': 'posstartdate', 'date': '2023-01-01', 'form': 'hsas_empposinfo'},"
            + " {'setValue': 'position', 'value': 71, 'form': 'hsas_empposinfo'}, {'setValue': 'org', 'value': 1, 'form': 'hsas_empposinfoent'},"
            + " {'click': 'save', 'form': 'hsas_empposinfo_add'}");
        // A successful save closes the add form and reports success. The list then shows 2 rows:
        // record 303 plus the new one.
        assertTrue(out.contains("close hsas_empposinfo_add"), out);
        assertTrue(out.contains("success: 保存成功"), out);
        assertTrue(out.contains("list hsas_empposinfo: 2 rows"), out);
        // The new employment is the only one with position 71.
        DynamicObject saved = Store.find("hsas_empposinfo", new kd.bos.orm.query.QFilter("position.id", "=", 71L)).get(0);
        // the new record takes the person of the page it is added from
        assertEquals(102L, saved.getLong("person"));
        // The join date is copied from personal info 201.
        assertEquals("2018-01-01", saved.getString("joincompanydate"));
        assertEquals(false, saved.getBoolean("isprimary"));
        // The stored detail's empposinfo points at the new employment, showing that both were
        // saved together.
        assertEquals(saved.getPkValue(), Store.find("hsas_empposinfoent").get(0).getDynamicObject("empposinfo").getPkValue());
    }

    @Test
    void aMissingOrgFailsTheSaveAndNothingIsStored() {
        // adminorg is never set, so the save is refused with a missing-admin-org error.
        String out = add("{'setValue': 'person', 'value': 102, 'form': 'hsas_empposinfo'}, {'setValue': 'posstartdate', 'date': '2023-01-01', 'form': 'hsas_empposinfo'},"
            + " {'click': 'save', 'form': 'hsas_empposinfo_add'}");
        assertTrue(out.contains("operation result: failed"), out);
        assertTrue(out.contains("error: 请填写“行政组织”。"), out);
        // Only employment 303 remains and no detail is stored.
        assertEquals(1, Store.rows("hsas_empposinfo").size());
        assertEquals(0, Store.rows("hsas_empposinfoent").size());
    }
}
