/*
 * Edits the personal info of person 102 and checks the date rules on service start and company
 * join. PERSONS gives that person a birthday of 1992-03-04 and a join date of 2018-01-01. Each bad
 * entry brings a tip and is not kept. The last valid service start is then saved and audited.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import host.Values;

class PersonalInfoFieldControlEditTest {
    @Test
    void joinDatesKeptInOrderAndAfterTheBirthdayThenSavedWithIt() {
        String out = PersonScenario.run("{'user': {'id': 1001, 'superUser': true}, 'data': {" + PersonScenario.PERSONS + "},"
            + " "
            + "'open': {'formId': 'hsas_person_add', 'customParams': {'personid': '102'}" + "},"
            + " 'steps': [{'setValue': 'beginservicedate', 'date': '2019-01-01', 'form': 'hsas_personalinfo'},"
            + "  {'setValue': 'joincompanydate', 'date': '2090-01-01', 'form': 'hsas_personalinfo'},"
            + "  {'setValue': 'beginservicedate', 'date': '1980-01-01', 'form': 'hsas_personalinfo'},"
            + "  {'setValue': 'beginservicedate', 'date': '2012-01-01', 'form': 'hsas_personalinfo'},"
            + "  {'operate': 'save', 'form': 'hsas_personalinfo'}, {'operate': 'saveafteraudit', 'form': 'hsas_personalinfo'}]}");
        // 2019 is after the 2018 join date, 2090 is in the future, and 1980 precedes the 1992
        // birthday, so each step raises one of these tips in turn.
        assertTrue(out.contains("tip: 参加工作日期不能晚于加入本企业日期"), out);
        assertTrue(out.contains("tip: 加入本企业日期不能晚于当前日期"), out);
        assertTrue(out.contains("tip: 参加工作日期不能早于出生日期"), out);
        // After saveafteraudit the form is in view status.
        assertTrue(out.contains("status VIEW"), out);
        assertEquals(Values.toDate("2012-01-01"), Store.byId("hsas_personalinfo", 201L).getDate("beginservicedate"));
        // The saved row now carries the person's birthday, which the seeded personal info row
        // lacked.
        assertEquals(Values.toDate("1992-03-04"), Store.byId("hsas_personalinfo", 201L).getDate("birthday"));
    }
}
