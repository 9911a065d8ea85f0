/*
 * Saves a bank card from the card form and checks that the person's data source decides whether
 * the save goes through. Person 101 has source B, whose salary parameter in PARAMS lists
 * hsas_perbankcard among its locked entities. Person 102 has source A, which lists none.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class PersonRelatedPageCommonEditTest {
    /**
     * personId goes into the custom params and, unquoted, into the person field value, so it must
     * be a numeric id.
     */
    private static String bill(String personId) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 101, 'datasource': 'B'}, {'id': 102, 'datasource': 'A'}], " + PersonScenario.PARAMS + "},"
            + " "
            + "'open': {'formId': 'hsas_perbankcard', 'parentFormId': 'hsbp_noline_list',"
            + "  'customParams': {'personid': '" + personId + "'}" + "},"
            + " 'steps': [{'setValue': 'person', 'value': " + personId + "}, {'setValue': 'bankcardnum', 'value': '6222'}, {'operate': 'save'}]}");
    }

    @Test
    void aRecordOfAPersonIsSavedUnlessItsDataSourceMaintainsIt() {
        String allowed = bill("102");
        assertTrue(allowed.contains("operation save: success"), allowed);
        assertEquals(102L, Store.rows("hsas_perbankcard").get(0).getLong("person.id"));
        // The refused save names the source's parameter in its tip and is cancelled, leaving the
        // bank card table empty.
        String refused = bill("101");
        assertTrue(refused.contains("tip: 该人员数据来源为“核心人力”"), refused);
        assertTrue(refused.contains("operation save cancelled"), refused);
        assertEquals(0, Store.rows("hsas_perbankcard").size());
    }
}
