/*
 * Opens the calculation-result picker for on-hold bills. Checks which results it lists, which item
 * it names, and how the amount is shown in the reused columns.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class OnHoldCaltableF7ListTest {

    @Test
    void listsMainResultsWithTheNetSalaryItemAndAmount() {
        // Results 11 and 12 have calmainid 0, while 13 points at 11, and the expected count of 2
        // rows leaves 13 out. Both tasks use rule 40, whose net salary is item 502 with scale 1.
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {"
            + " 'hsas_displaysetting': [{'id': 1, 'caltask': {'id': 5}, 'operateuser': {'id': 1001}, 'isshowcurrency': true, 'currencytype': 1}],"
            + " 'hsas_calrule': [{'id': 40, 'netsalary': {'id': 502, 'name': 'Net'}}],"
            + " 'hsbs_salaryitem': [{'id': 502, 'name': 'Net', 'scale': 1}],"
            + " 'hsas_caltable': ["
            + "  {'id': 11, 'calmainid': 0, 'caltask': {'id': 5, 'name': 'May', 'calrulev': {'id': 40}}, 'calcurrency': {'id': 1, 'sign': '¥'},"
            + "   'hsas_caltableentry': [{'salaryitem': {'id': 502}, 'calamountvalue': 6300.44, 'oriamountvalue': 900.06}]},"
            + "  {'id': 12, 'calmainid': 0, 'caltask': {'id': 6, 'name': 'June', 'calrulev': {'id': 40}}, 'calcurrency': {'id': 1, 'sign': '¥'},"
            + "   'hsas_caltableentry': [{'salaryitem': {'id': 502}, 'calamountvalue': 70, 'oriamountvalue': 10}]},"
            + "  {'id': 13, 'calmainid': 11, 'caltask': {'id': 5, 'name': 'May', 'calrulev': {'id': 40}}}]},"
            + " 'open': {'formId': 'hsas_onholdcaltablef7'"
            + "}, 'steps': []}"));
        assertTrue(out.contains("list hsas_caltable: 2 rows"), out);
        // The item name and the amount are placed in the reused columns exratetype and
        // allotstatus.
        assertTrue(out.contains("exratetype=Net"), out);
        // Task 5's display setting shows the calculation currency, so 6300.44 is cut to scale 1
        // and shown with the ¥ sign. Task 6 has no setting and shows its original amount 10
        // without a sign.
        assertTrue(out.contains("allotstatus=¥6300.4"), out);
        assertTrue(out.contains("allotstatus=10"), out);
    }
}
