// Stand-in for the shared library's permission utils: the admin orgs a user holds a permission item on.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;

import host.Permissions;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SWCPermUtils {
    /** The permitted admin orgs (with their sub-orgs when includeChildren); null means all of them. */
    public static List<Long> getAllPermAdminOrgs(String appId, String entity, String permItem, boolean includeChildren) {
        if (Permissions.isSuperUser()) {
            return null;
        }
        if (!Permissions.has(appId, entity, permItem)) {
            return new ArrayList<>();
        }
        List<Long> ids = new ArrayList<>(Permissions.adminOrgs());
        for (int i = 0; includeChildren && i < ids.size(); i++) {
            for (DynamicObject org : Store.rows("haos_adminorghr")) {
                if (host.Values.same(org.get("parentorg"), ids.get(i)) && !ids.contains(org.getLong("id"))) {
                    ids.add(org.getLong("id"));
                }
            }
        }
        return ids;
    }
}
