/*
 * Opens the disapprove confirmation dialog with total, success and failure counts, ticks its
 * checkbox and confirms. The checkbox must come back to the parent as isDelPayDetail, and the
 * dialog must close.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class HSASDisapproveConfirmPluginTest {

    @Test
    void showsCountsAndReturnsTheDeleteChoice() {
        String out = String.join("\n", Host.run("{'open': {'formId': 'hsas_disapproveconfirm', "
            + "'customParams': {'totalnum': 5, 'successnum': 3, 'failnum': 2}},"
            + " 'steps': [{'setValue': 'checkbox', 'value': true}, {'click': 'confirm'}]}"));
        assertTrue(out.contains("returnDataToParent {isDelPayDetail=true}"), out);
        assertTrue(out.contains("close hsas_disapproveconfirm"), out);
    }
}
