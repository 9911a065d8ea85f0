/*
 * Opens the salary-file picker for on-hold bills as a normal user and as a super user. Compares
 * how many files each may see.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class OnHoldSalaryfileF7ListTest {

    /**
     * The user is granted org 100, admin org 31 and employee group 5. Files 302, 303 and 304 each
     * differ from 301 in exactly one of these three.
     */
    private static String run(boolean superUser) {
        return String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': " + superUser + ", 'orgs': [100], 'adminOrgs': [31], 'empgroups': [5]},"
            + " 'data': {'hsas_salaryfile': [{'id': 301, 'org': {'id': 100}, 'adminorg': {'id': 31}, 'empgroup': {'id': 5}},"
            + "  {'id': 302, 'org': {'id': 200}, 'adminorg': {'id': 31}, 'empgroup': {'id': 5}},"
            + "  {'id': 303, 'org': {'id': 100}, 'adminorg': {'id': 32}, 'empgroup': {'id': 5}},"
            + "  {'id': 304, 'org': {'id': 100}, 'adminorg': {'id': 31}, 'empgroup': {'id': 6}}]},"
            + " 'open': {'formId': 'hsas_onholdsalaryfilef7'"
            + "}, 'steps': []}"));
    }

    @Test
    void offersOnlyFilesOfThePermittedOrgAdminOrgAndGroup() {
        String out = run(false);
        // Only file 301 matches all three grants. A super user sees all four files.
        assertTrue(out.contains("list hsas_salaryfile: 1 rows"), out);
        assertTrue(out.contains("{id=301,"), out);
        assertTrue(run(true).contains("list hsas_salaryfile: 4 rows"));
    }
}
