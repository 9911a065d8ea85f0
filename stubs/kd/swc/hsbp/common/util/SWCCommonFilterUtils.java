// Stand-in for the shared library's filter helper: the admin orgs the run user is permitted on (a super user: all stored).
package kd.swc.hsbp.common.util;

public class SWCCommonFilterUtils {
    /** The admin orgs the run user is permitted on (a super user: every stored admin org). */
    public static java.util.List<Long> getAdminOrgPermIdList() {
        if (host.Permissions.isSuperUser()) {
            java.util.List<Long> ids = new java.util.ArrayList<>();
            host.Store.rows("hbss_adminorg").forEach(r -> ids.add(r.getLong("id")));
            return ids;
        }
        return host.Permissions.adminOrgs();
    }
}
