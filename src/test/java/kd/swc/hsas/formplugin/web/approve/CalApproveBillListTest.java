/*
 * Opens the approval bill list preset to a default task number and checks its fast filter. It also
 * checks submit and delete on selected bills, and that the template list button depends on the
 * user's permissions.
 */
package kd.swc.hsas.formplugin.web.approve;

import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalApproveBillListTest {
    /**
     * Three draft bills, two of them on task TASK1; the list opens with TASK1 as its default task.
     */
    private static final String BILLS = "'data': {'hsas_approvebill': ["
        + "{'id': 11, 'billno': 'AB001', 'billname': 'May bill', 'billstatus': 'A', 'caltask': {'id': 1, 'number': 'TASK1'}},"
        + "{'id': 12, 'billno': 'AB002', 'billname': 'June bill', 'billstatus': 'A', 'caltask': {'id': 2, 'number': 'TASK2'}},"
        + "{'id': 13, 'billno': 'AB003', 'billname': 'May bonus', 'billstatus': 'A', 'caltask': {'id': 1, 'number': 'TASK1'}}]},"
        + " "
        + "'open': {'formId': 'hsas_approvebilllist', "
        + "'customParams': {'defaultTaskNumber': 'TASK1'}},";

    @Test
    void listIsPresetToTheTaskAndSubmitsTheChosenBills() {
        // Submit with nothing selected must only give a tip; then bill 13 is submitted, bill 11
        // deleted and the template list opened.
        String out = run("{'user': {'id': 1001, 'superUser': true}, " + BILLS + " 'steps': [{'operate': 'submit'},"
            + " {'select': [13]}, {'operate': 'submit'}, {'select': [11]}, {'operate': 'delete'}, {'itemClick': 'to_apvtpl', 'item': 'to_apvtpl'}],"
            + " 'dump': ['hsas_approvebill']}");
        assertTrue(out.contains("fast filter caltask.number=TASK1"), out);
        // The TASK1 filter leaves bills 11 and 13, because bill 12 belongs to TASK2.
        assertTrue(out.contains("list hsas_approvebill: 2 rows"), out);
        assertFalse(out.contains("  {id=12, billno=AB002"), out);
        assertTrue(out.contains("tip: 请选择要执行的数据"), out);
        assertTrue(out.contains("success: 提交成功1张审批单。"), out);
        assertTrue(out.contains("success: 删除成功1张审批单。"), out);
        // Submitting moves bill 13 from status A to B.
        assertTrue(out.contains("{id=13, billno=AB003, billname=May bonus, billstatus=B"), out);
        assertFalse(out.contains("hsas_approvebill{id=11"), out);
        assertTrue(out.contains("showForm bos_list Modal"), out);
    }

    @Test
    void templateListNeedsItsPermission() {
        // With an empty permission list, clicking the template list item must open no form.
        String out = run("{'user': {'id': 1001, 'perms': []}, " + BILLS + " 'steps': [{'itemClick': 'to_apvtpl', 'item': 'to_apvtpl'}]}");
        assertFalse(out.contains("showForm"), out);
    }
}
