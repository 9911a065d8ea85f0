// Stand-in for the HR base application's permission service: the admin orgs (hbss_adminorg) a user may act on.
package host.services.hbss;

import java.util.LinkedHashSet;
import java.util.Set;

import host.Permissions;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class IHBSSPermService {
    private IHBSSPermService() {
    }

    /** A super user gets every org; others their granted admin orgs, with the orgs below them when asked. */
    public static Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entity, String permItem, Boolean includeChildren) {
        Set<Long> ids = new LinkedHashSet<>();
        if (Permissions.isSuperUser()) {
            Store.rows("hbss_adminorg").forEach(org -> ids.add(org.getLong("id")));
            return ids;
        }
        ids.addAll(Permissions.adminOrgs());
        boolean grew = Boolean.TRUE.equals(includeChildren);
        while (grew) {
            grew = false;
            for (DynamicObject org : Store.rows("hbss_adminorg")) {
                if (!ids.contains(org.getLong("id")) && ids.contains(org.getLong("parentorg"))) {
                    ids.add(org.getLong("id"));
                    grew = true;
                }
            }
        }
        return ids;
    }
}
