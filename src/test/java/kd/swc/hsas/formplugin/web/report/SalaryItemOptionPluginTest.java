/*
 * Checks the salary item picker hsas_salaryitemoption: run ticks the given nodes, adds and
 * confirms them, and returns the output as one string.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class SalaryItemOptionPluginTest {

    /**
     * Items 501 and 503 have type Pay; item 502 has type Deduct.
     */
    private static String run(String nodes) {
        return String.join("\n", Host.run("{'data': {'hsbs_salaryitem': ["
            + " {'id': 501, 'name': 'Base', 'number': 'S1', 'enable': '1', 'salaryitemtype': {'id': 1, 'name': 'Pay'}, 'datatype': {'showtype': 'amount'}},"
            + " {'id': 502, 'name': 'Tax', 'number': 'S2', 'enable': '1', 'salaryitemtype': {'id': 2, 'name': 'Deduct'}, 'datatype': {'showtype': 'amount'}},"
            + " {'id': 503, 'name': 'Bonus', 'number': 'S3', 'enable': '1', 'salaryitemtype': {'id': 1, 'name': 'Pay'}, 'datatype': {'showtype': 'amount'}}]},"
            + " "
            + "'open': {'formId': 'hsas_salaryitemoption'},"
            + " 'steps': [{'checkNodes': 'treeviewap', 'nodes': " + nodes + "}, {'click': 'btn_add'}, {'click': 'btn_confirm'}]}"));
    }

    @Test
    void returnsTheAddedItemsAndTheirTypesWhenEachTypeIsOneBlock() {
        String out = run("['501', '503']");
        // The two items form one Pay block, so the types come back in item order.
        assertTrue(out.contains("{types=[Pay, Pay], items=[501, 503]}"), out);
        out = run("['501', '502', '503']");
        // The types Pay, Deduct, Pay split Pay into two blocks, so the confirm is refused with the
        // message that same-type items are not contiguous.
        assertTrue(out.contains("同类型薪酬项目排列不连续，请调整后重试。"), out);
        assertFalse(out.contains("items=["), out);
    }
}
