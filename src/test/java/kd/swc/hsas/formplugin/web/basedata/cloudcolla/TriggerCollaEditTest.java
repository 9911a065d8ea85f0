/*
 * Opens trigger-colla record 7 in edit status under parent form hsas_payrollact. The record's
 * entity object is hsas_person. The test sets operation type 3 and saves, then clears the type and
 * saves again. The assertions check three things: parameter rows are described from hsas_person's
 * fields, with unknown keys reported; the modify bar is hidden; and operationcls is cleared
 * together with the operation type.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class TriggerCollaEditTest {
    @Test
    void parameterRowsAreDescribedFromTheEntityAndTheOperationClassFollowsTheType() {
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 1, 'name': 'Ann', 'adminorg': {'id': 5}}],"
            + "  'hsas_operationtype': [{'id': 3, 'name': 'Save', 'operationcls': {'id': 33}}],"
            + "  'hsas_triggercolla': [{'id': 7, 'entityobject': {'id': 9, 'number': 'hsas_person'},"
            + "   'paramentryentity': [{'fieldkey': 'name'}, {'fieldkey': 'nosuch'}, {'fieldkey': 'adminorg'}]}]},"
            + " "
            + "'open': {'formId': 'hsas_triggercolla', 'status': 'EDIT', 'pkId': 7,"
            + "  'parentFormId': 'hsas_payrollact'"
            + "},"
            + " 'steps': [{'setValue': 'operationtype', 'value': 3}, {'operate': 'save'}, {'setValue': 'operationtype', 'value': null}, {'operate': 'save'}],"
            + " 'dump': ['hsas_triggercolla']}"));
        // "nosuch" is not a field of hsas_person, so the form reports it as unmatched.
        assertTrue(out.contains("error: 以下字段无法对应：nosuch"), out);
        assertTrue(out.contains("visible bar_modify=false"), out);
        // The name row gets a String type. The reference field adminorg gets fieldref
        // haos_adminorghr and a DynamicObject type. The nosuch row keeps only its key and a new
        // id.
        assertTrue(out.contains("paramentryentity=[paramentryentity{fieldkey=name, id=10000000001, fieldname=name, fieldtype=java.lang.String},"
            + " paramentryentity{fieldkey=nosuch, id=10000000002}, paramentryentity{fieldkey=adminorg, id=10000000003, fieldname=adminorg,"
            + " fieldref=haos_adminorghr, fieldtype=kd.bos.dataentity.entity.DynamicObject}]"), out);
        // Both saves of record 7 succeed, the second directly after the first in the log.
        assertTrue(out.contains("operation save: success count=1 ids=[7]\noperation save"), out);
        // After operationtype is set to null, operationcls is null as well.
        assertTrue(out.contains("operationtype=null, operationcls=null}"), out);
    }
}
