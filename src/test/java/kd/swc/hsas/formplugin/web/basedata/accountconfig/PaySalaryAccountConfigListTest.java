/*
 * Drives the pay-account configuration list for a super user in org 10. Org A holds C1 (audited,
 * status C) and C2 (status B), and Org B holds C3. The tests check that auditing a config in Org A
 * replaces the active one there, and how audit and disable treat the selection.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class PaySalaryAccountConfigListTest {
    private static final String DATA = "'user': {'id': 1, 'superUser': true, 'orgId': 10},"
        + " 'data': {'hsas_payaccountcfg': ["
        + "  {'id': 1, 'name': 'Old', 'number': 'C1', 'useorg': {'id': 10, 'name': 'Org A'}, 'status': 'C', 'enable': '1'},"
        + "  {'id': 2, 'name': 'New', 'number': 'C2', 'useorg': {'id': 10, 'name': 'Org A'}, 'status': 'B', 'enable': '1'},"
        + "  {'id': 3, 'name': 'Other', 'number': 'C3', 'useorg': {'id': 20, 'name': 'Org B'}, 'status': 'C', 'enable': '1'}]}"
        + ",";
    private static final String OPEN = " 'open': {'formId': 'hsas_payaccountcfglist'"
        + "},"; // the list's create org is the user's current org

    @Test
    void auditReplacesTheActiveConfigOfTheOrg() {
        // Auditing config 2 asks whether to replace the audited, enabled config of Org A. btnyes
        // returns isOk with id 1, so config 1 ends with enable=0, config 2 is audited, and config
        // 3 in Org B is untouched.
        String out = String.join("\n", Host.run("{" + DATA + OPEN
            + " 'steps': [{'select': [2]}, {'operate': 'audit'}, {'click': 'btnyes'}],"
            + " 'dump': ['hsas_payaccountcfg']}"));
        assertTrue(out.contains("业务单元（Org A）下存在已审核且可用数据，是否替换？"), out);
        assertTrue(out.contains("returnDataToParent {isIgnore=null, isOk=true, id=1}"), out);
        assertTrue(out.contains("hsas_payaccountcfg{id=1, name=Old, number=C1, useorg=useorg{id=10, name=Org A}, status=C, enable=0}"), out);
        assertTrue(out.contains("hsas_payaccountcfg{id=2, name=New, number=C2, useorg=useorg{id=10, name=Org A}, status=C, enable=1}"), out);
        assertTrue(out.contains("hsas_payaccountcfg{id=3, name=Other, number=C3, useorg=useorg{id=20, name=Org B}, status=C, enable=1}"), out);
    }

    @Test
    void multiRowAuditIsRefusedAndDisableOfTheActiveConfigWarns() {
        // Auditing ids 1 and 2 together is refused as a batch. Disabling config 1 warns that Org A
        // would be left without a usable config. After radiofield is set false and btnyes is
        // clicked, config 1 is stored disabled.
        String out = String.join("\n", Host.run("{" + DATA + OPEN
            + " 'steps': [{'select': [1, 2]}, {'operate': 'audit'}, {'select': [1]}, {'operate': 'disable'}, {'setValue': 'radiofield', 'value': false}, {'click': 'btnyes'}],"
            + " 'dump': ['hsas_payaccountcfg']}"));
        assertTrue(out.contains("error: 不支持批量审核，请重新选择数据。"), out);
        assertTrue(out.contains("若禁用成功，业务单元（Org A）下将没有配置可被使用。"), out);
        assertTrue(out.contains("hsas_payaccountcfg{id=1, name=Old, number=C1, useorg=useorg{id=10, name=Org A}, status=C, enable=0}"), out);
    }
}
