/*
 * Runs the calculation-rule list over three rules, each with one entry row. Only R1's row is a
 * pay-out item. R1 and R2 start in status A and R3 in status B. Submitting R1 and R2 raises a
 * confirmation naming R2, and after 'Yes' both move to B. Auditing R3 asks for confirmation: 'No'
 * stops it, and a second audit answered 'Yes' moves R3 to C and stores a calscheme view for it.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class CalRuleListTest {
    @Test
    void rulesWithoutPayOutItemsAreConfirmedBeforeSubmitAndAuditAndAuditSavesTheirViews() {
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsas_calrule': [{'id': 1, 'name': 'R1', 'number': 'N1', 'status': 'A', 'calruleitementry': [{'ispayoutitem': '1', 'salaryitem': {'id': 11}}]},"
            + "  {'id': 2, 'name': 'R2', 'number': 'N2', 'status': 'A', 'calruleitementry': [{'ispayoutitem': '0', 'salaryitem': {'id': 12}}]},"
            + "  {'id': 3, 'name': 'R3', 'number': 'N3', 'status': 'B', 'calruleitementry': [{'ispayoutitem': '0', 'salaryitem': {'id': 13}}]}]},"
            + " 'open': {'formId': 'hsas_calrulelist'},"
            + " 'steps': [{'select': [1, 2]}, {'operate': 'submit'}, {'confirm': 'LIST_SORRYYOUAREAGOODMAN', 'result': 'Yes'},"
            + "  {'select': [3]}, {'operate': 'audit'}, {'confirm': 'LIST_IAMFINE', 'result': 'No'}, {'operate': 'audit'},"
            + "  {'confirm': 'LIST_IAMFINE', 'result': 'Yes'}],"
            + " 'dump': ['hsas_calrule', 'hsas_calschemeview']}"));
        // Only R2(N2) is listed, because it is the sole selected rule whose entry has ispayoutitem
        // 0.
        assertTrue(out.contains("所选计算规则部分无实发项目，无法进行薪资发放，是否继续？ / 不含实发项目的计算规则：\nR2(N2)\n"), out);
        assertTrue(out.contains("operation submit: success count=2 ids=[1, 2]"), out);
        assertTrue(out.contains("confirm " + AUDIT + ": 当前计算规则无实发项目，无法进行薪资发放，是否继续？"), out);
        // The count of 1 comes from the second audit, since the first was stopped by the 'No'
        // answer.
        assertTrue(out.contains("operation audit: success count=1 ids=[3]"), out);
        assertTrue(out.contains("hsas_calrule{id=1, name=R1, number=N1, status=B"), out);
        assertTrue(out.contains("hsas_calrule{id=2, name=R2, number=N2, status=B"), out);
        assertTrue(out.contains("hsas_calrule{id=3, name=R3, number=N3, status=C"), out);
        // The view's column takes salary item 13 from R3's single entry row.
        assertTrue(out.contains("issystem=1, columnentryentity=[columnentryentity{salaryitem=salaryitem{id=13}"), out);
    }

    /**
     * Callback id of the list's audit confirmation, the same key the 'confirm' steps answer.
     */
    private static final String AUDIT = "LIST_IAMFINE";
}
