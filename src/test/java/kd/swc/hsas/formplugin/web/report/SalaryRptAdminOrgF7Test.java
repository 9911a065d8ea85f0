/*
 * Checks the admin-org picker hsas_salaryrptadminorgf7, opened from the sum report by a non-super
 * user with admin orgs 31 and 32. The user ticks 31 with its lower levels and confirms.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class SalaryRptAdminOrgF7Test {

    @Test
    void returnsTheCheckedPermittedDepartmentsWithTheirLowerLevelsFlag() {
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': false, 'adminOrgs': [31, 32]}, 'data': {"
            + " 'hbss_adminorg': [{'id': 100000, 'name': 'Group'}, {'id': 31, 'name': 'R&D', 'parentorg': 100000}, {'id': 32, 'name': 'Sales', 'parentorg': 100000}],"
            + " 'hbss_adminstruct': [{'id': 1, 'adminorg': {'id': 100000, 'name': 'Group', 'enable': '1', 'number': 'G'}, 'longnumber': 'G'},"
            + "  {'id': 2, 'adminorg': {'id': 31, 'name': 'R&D', 'enable': '1', 'number': 'RD', 'parent': {'id': 100000, 'name': 'Group'}}, 'longnumber': 'G!RD'},"
            + "  {'id': 3, 'adminorg': {'id': 32, 'name': 'Sales', 'enable': '0', 'number': 'SA', 'parent': {'id': 100000, 'name': 'Group'}}, 'longnumber': 'G!SA'}],"
            + " 'haos_adminstruct': [{'id': 2, 'adminorg': {'id': 31}, 'longnumber': 'G!RD'}, {'id': 3, 'adminorg': {'id': 32}, 'longnumber': 'G!SA'}]},"
            + " "
            + "'open': {'formId': 'hsas_salaryrptadminorgf7', 'parentFormId': 'hsas_salarysumrpt'"
            + "},"
            + " 'steps': [{'checkNodes': 'treeview', 'nodes': ['31']}, {'setValue': 'iscontainlower', 'value': true},"
            + "  {'click': 'btn_add'}, {'click': 'btn_confirm'}]}"));
        // The root appears even though it is not among the user's orgs. Sales, whose enable is
        // '0', stays listed with （已禁用） (disabled).
        assertTrue(out.contains("treeview: nodes [Group, R&D, Sales（已禁用）]"), out);
        // iscontainlowers comes from the checkbox set before the add; orgid comes from the ticked
        // node.
        assertTrue(out.contains("name=R&D, iscontainlowers=true, orgid=31"), out);
        // showName holds the ticked department's name.
        assertTrue(out.contains("showName=R&D}"), out);
    }
}
