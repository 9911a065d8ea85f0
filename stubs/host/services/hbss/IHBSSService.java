// Stand-in for the HR base service (hbss) called by name: employee groups, business units and org structures, from the store.
package host.services.hbss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IHBSSService {
    private IHBSSService() {
    }

    /** The enabled employee groups (hbss_empgroup, enable not "0") of an application the user may act on (all for a super user). */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : Store.rows("hbss_empgroup")) {
            if (!"0".equals(row.getString("enable")) && (host.Permissions.isSuperUser() || host.Permissions.empGroups().contains(row.getLong("id")))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** The HR business unit managing an admin org's people: the org of the admin org row (haos_adminorghr). */
    public static Map<String, Object> getHrbuFromManageEmpStrategy(Object adminOrgId, Object personId, String strategy, Long ignored) {
        DynamicObject adminOrg = Store.byId("haos_adminorghr", adminOrgId);
        if (adminOrg == null || adminOrg.get("org") == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("hrbu", adminOrg.getDynamicObject("org").getPkValue());
        return result;
    }

    /** The org structures enabled for an application: rows of hbss_orgstructure (with "org"). */
    public static DynamicObject[] getEnableBosOrgStructureByAppNumber(String appNumber) {
        return Store.find("hbss_orgstructure", new QFilter[0]).stream().map(Store::copy).toArray(DynamicObject[]::new);
    }
}
