/*
 * Checks that the filter container on hsas_salaryrpt fills its admin-org columns from
 * hbss_adminorg with only the user's admin orgs: user 7 holds 11 and 13, so HR (12) is dropped,
 * and org.name lists nothing because the user has no 'orgs' entry.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class HSASCalTableFilterContainerPluginTest {

    @Test
    void adminOrgColumnsListOnlyPermittedOrgs() {
        String out = String.join("\n", Host.run("{'user': {'id': 7, 'adminOrgs': [11, 13]},"
            + " 'data': {'hbss_adminorg': [{'id': 11, 'name': 'Sales'}, {'id': 12, 'name': 'HR'}, {'id': 13, 'name': 'IT'}]},"
            + " "
            + "'open': {'formId': 'hsas_salaryrpt'"
            + "},"
            + " 'steps': [{'filterInit': 'filtercontainerap'}]}"));
        assertTrue(out.contains("filtercontainerap: adminorg.number [Sales=11, IT=13]"), out);
        assertTrue(out.contains("filtercontainerap: adminorg.name [Sales=11, IT=13]"), out);
        assertTrue(out.contains("filtercontainerap: org.name []"), out);
    }
}
