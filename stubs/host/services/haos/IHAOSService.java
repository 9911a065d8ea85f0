// Stand-in for the organisation application's service: full names of admin orgs from the store's hbss_adminorg rows.
package host.services.haos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class IHAOSService {
    private IHAOSService() {
    }

    /** Each org's name after its parents' names, joined by "_" (top first); unknown orgs are left out. */
    public static Map<Long, String> getFullNameByOrgIdList(List<Long> orgIds) {
        Map<Long, String> names = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            List<String> path = new ArrayList<>();
            DynamicObject org = Store.byId("hbss_adminorg", orgId);
            for (int depth = 0; org != null && depth < 50; depth++) {
                path.add(0, org.getString("name"));
                Object parent = org.get("parentorg");
                org = parent == null ? null : Store.byId("hbss_adminorg", parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent);
            }
            if (!path.isEmpty()) {
                names.put(orgId, String.join("_", path));
            }
        }
        return names;
    }
}
