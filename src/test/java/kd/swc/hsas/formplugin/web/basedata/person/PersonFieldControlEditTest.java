/*
 * Edits fields on the person page for person 102, whose data source A allows changes, and person
 * 101, whose source B does not. The tests check tips, cancelled saves and stored values. The card
 * helper gives 102 a company join date of 2005-01-01 through personal info 201 and defines one
 * credential type, 1010.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class PersonFieldControlEditTest {
    private static String card(String personId, String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 101, 'name': 'Zhang San', 'empnumber': 'E001', 'status': 'C', 'datasource': 'B'},"
            + "  {'id': 102, 'name': 'Li Si', 'empnumber': 'E002', 'status': 'A', 'datasource': 'A', 'birthday': '1992-03-04'}],"
            + "  'hsas_personalinfo': [{'id': 201, 'person': {'id': 102}, 'joincompanydate': '2005-01-01'}],"
            + "  'hbss_credentialstype': [{'id': 1010, 'name': 'ID card'}], " + PersonScenario.PARAMS + "},"
            + " "
            + "'open': {'formId': 'hsas_person_add', 'customParams': {'personid': '" + personId + "'}" + "}, 'steps': [" + steps + "]}");
    }

    @Test
    void birthdayRulesIdNumberAndMirroredPhoneAreSaved() {
        // A 2015 birthday makes 102 younger than 16, and a 2008 birthday falls after the 2005 join
        // date, so each gives a tip. The credential number and the phone on the personal-info card
        // are then saved.
        String out = card("102", "{'setValue': 'birthday', 'date': '2015-01-01', 'form': 'hsas_person'},"
            + " {'setValue': 'birthday', 'date': '2008-01-01', 'form': 'hsas_person'},"
            + " {'setValue': 'credentialstype', 'value': 1010, 'form': 'hsas_person'},"
            + " {'setValue': 'credentialsnumber', 'value': '110101199001011234', 'form': 'hsas_person'},"
            + " {'setValue': 'phone', 'value': '13911112222', 'form': 'hsas_personalinfo'}, {'operate': 'formsave', 'form': 'hsas_person'}");
        assertTrue(out.contains("tip: 计薪人员的年龄必须大于16岁"), out);
        assertTrue(out.contains("tip: 出生日期不能晚于加入本企业日期"), out);
        // The saved birthday is 1990-01-01, matching the date digits in the entered number, not
        // either typed date.
        assertEquals(host.Values.toDate("1990-01-01"), Store.byId("hsas_person", 102L).getDate("birthday"));
        // The phone typed on the personal-info card is stored on the person row.
        assertEquals("13911112222", Store.byId("hsas_person", 102L).getString("phone"));
    }

    @Test
    void aPersonMaintainedByItsDataSourceCannotBeChanged() {
        // For person 101 (source B) the modify buttons are hidden, a tip names the data source and
        // formsave is cancelled.
        String out = card("101", "{'operate': 'formsave', 'form': 'hsas_person'}");
        assertTrue(out.contains("visible advbar_modify,advbar_modifyafteraudit=false"), out);
        assertTrue(out.contains("tip: 该人员数据来源为“核心人力”，薪酬参数不允许在薪酬系统中维护此信息，请到数据来源处维护。"), out);
        assertTrue(out.contains("operation formsave cancelled"), out);
    }
}
