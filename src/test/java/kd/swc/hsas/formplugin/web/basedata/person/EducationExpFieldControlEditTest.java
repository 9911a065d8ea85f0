/*
 * education() opens the person add page for person 102 with a chosen datasource, then runs the
 * given steps on the hsas_educationexp sub-form. Saved rows are read back through Store. The first
 * test covers the school type derived from the college, the two date checks, and the save. The
 * second covers cancelling a new record, and a person with datasource B whose save is refused.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class EducationExpFieldControlEditTest {
    /**
     * The datasource fills in person 102's 'datasource'. The steps are spliced into the steps
     * array, so they must be comma-separated step objects without brackets. PersonScenario.PARAMS
     * is inserted into the data block.
     */
    private static String education(String datasource, String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 102, 'name': 'Li Si', 'status': 'A', 'datasource': '" + datasource + "', 'birthday': '1992-03-04'}], "
            + PersonScenario.PARAMS + ", 'hbss_college': [{'id': 501, 'name': 'North U', 'collegecharact': [{'id': 1, 'name': '985'}]},"
            + "  {'id': 127030, 'name': 'Other'}]},"
            + " "
            + "'open': {'formId': 'hsas_person_add', 'customParams': {'personid': '102'}" + "},"
            + " 'steps': [" + steps + "]}");
    }

    @Test
    void schoolTypeFromTheSchoolDatesCheckedThenSavedAndShown() {
        // College 501 supplies the school type "985" through its collegecharact. A graduation date
        // of 2014 followed by an admission date of 2015 triggers one tip. An admission date of
        // 1990, before the 1992 birthday, triggers another. 2010 is accepted and the record is
        // saved.
        String out = education("A", "{'setValue': 'graduateschool', 'value': 501, 'form': 'hsas_educationexp'},"
            + " {'setValue': 'graduationdate', 'date': '2014-07-01', 'form': 'hsas_educationexp'},"
            + " {'setValue': 'admissiondate', 'date': '2015-09-01', 'form': 'hsas_educationexp'},"
            + " {'setValue': 'admissiondate', 'date': '1990-09-01', 'form': 'hsas_educationexp'},"
            + " {'setValue': 'admissiondate', 'date': '2010-09-01', 'form': 'hsas_educationexp'}, {'operate': 'save', 'form': 'hsas_educationexp'}");
        assertTrue(out.contains("enable schoolrecord=false"), out);
        assertTrue(out.contains("tip: 毕业日期不能早于入学日期"), out);
        assertTrue(out.contains("tip: 入学日期不能早于出生日期"), out);
        // After a successful save the sub-form switches to VIEW status.
        assertTrue(out.contains("status VIEW"), out);
        // The stored row's person comes from the page's personid 102, and its school type name is
        // copied from college 501.
        assertEquals(102L, Store.rows("hsas_educationexp").get(0).getLong("person.id"));
        assertEquals("985", Store.rows("hsas_educationexp").get(0).getDynamicObjectCollection("schooltype").get(0).getString("name"));
    }

    @Test
    void cancellingANewRecordLeavesAnEmptyPageAndALockedSourceRefusesTheSave() {
        // Cancelling a new record puts hsas_nullpage into educationexpflex with the person id and
        // page number.
        String cancel = education("A", "{'itemClick': 'advtoolbar', 'item': 'cancel', 'form': 'hsas_educationexp'}");
        assertTrue(cancel.contains("showForm hsas_nullpage InContainer {personid=102, pageNumber=hsas_educationexp, targetFlex=educationexpflex}"), cancel);
        // With datasource B the modify button is hidden and the save is cancelled with a tip about
        // the data source. No row is stored.
        String locked = education("B", "{'setValue': 'admissiondate', 'date': '2010-09-01', 'form': 'hsas_educationexp'}, {'operate': 'save', 'form': 'hsas_educationexp'}");
        assertTrue(locked.contains("visible modify=false"), locked);
        assertTrue(locked.contains("tip: 该人员数据来源为“核心人力”"), locked);
        assertTrue(locked.contains("operation save cancelled"), locked);
        assertEquals(0, Store.rows("hsas_educationexp").size());
    }
}
