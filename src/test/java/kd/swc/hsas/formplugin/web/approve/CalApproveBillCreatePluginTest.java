/*
 * Opens the all-bill creation form with 10 records (7 matching, 3 not), clicks the yes button, and
 * expects the clicked operation key to be returned to the parent before the form closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class CalApproveBillCreatePluginTest {

    @Test
    void confirmReturnsTheChosenOperationAndCloses() {
        String out = String.join("\n", Host.run("{'open': {'formId': 'hsas_createapproveallbill', "
            + "'customParams': {'totalSize': 10, 'matchSize': 7, 'notMatchSize': 3}},"
            + " 'steps': [{'click': 'btnyes'}]}"));
        assertTrue(out.contains("returnDataToParent {operakey=btnyes}"), out);
        assertTrue(out.contains("close hsas_createapproveallbill"), out);
    }
}
