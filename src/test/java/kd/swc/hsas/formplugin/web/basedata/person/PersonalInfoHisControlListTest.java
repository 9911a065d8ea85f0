/*
 * Runs the abandon operation on history lists and checks that it succeeds only when the person's
 * data source allows it. abandon() opens the history form, whose id is the entity id followed by
 * his. It passes a PERSONS person and selects either that person or personal info 201.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class PersonalInfoHisControlListTest {
    private static String abandon(String entity, String personId) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true}, 'data': {" + PersonScenario.PERSONS + ", "
            + PersonScenario.PARAMS + "}, 'open': {'formId': '" + entity + "his',"
            + " 'customParams': {'personid': '" + personId + "'}},"
            + " 'steps': [{'select': [" + (entity.equals("hsas_person") ? personId : "201") + "]}, {'operate': 'donothing_abandon'}]}");
    }

    @Test
    void abandonGoesThroughOnlyWhenTheSalaryParameterAllowsIt() {
        String out = abandon("hsas_personalinfo", "102");
        assertTrue(out.contains("operation donothing_abandon: success count=1 ids=[201]"), out);
        // A successful abandon leaves datastatus -2 on the row.
        assertEquals("-2", Store.byId("hsas_personalinfo", 201L).getString("datastatus"));
        String refused = PersonScenario.run("{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_person': [{'id': 101, 'datasource': 'B'}],"
            + " 'hsas_personalinfo': [{'id': 203, 'person': {'id': 101}}], " + PersonScenario.PARAMS + "},"
            + " 'open': {'formId': 'hsas_personalinfohis', "
            + "'customParams': {'personid': '101'}" + "},"
            + " 'steps': [{'select': [203]}, {'operate': 'donothing_abandon'}]}");
        // Person 101 has source B in this run, so the abandon fails with an error naming the
        // source's parameter, and the row gets no datastatus.
        assertTrue(refused.contains("operation donothing_abandon: failed count=1 ids=[] error: 该人员数据来源为“核心人力”，薪酬参数"), refused);
        assertEquals(null, Store.byId("hsas_personalinfo", 203L).get("datastatus"));
        String other = abandon("hsas_person", "101");
        // In PERSONS, person 101 has source A, so abandoning the person itself succeeds.
        assertTrue(other.contains("operation donothing_abandon: success count=1 ids=[101]"), other);
    }
}
