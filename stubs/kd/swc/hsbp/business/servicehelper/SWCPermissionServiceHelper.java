// Stand-in for the shared library's permission service, over the run user's rights (host.Permissions).
package kd.swc.hsbp.business.servicehelper;

import java.util.HashSet;
import java.util.Set;

import host.Permissions;
import kd.bos.permission.api.HasPermOrgResult;

public class SWCPermissionServiceHelper {
    public static boolean isSuperUser() {
        return Permissions.isSuperUser();
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return Permissions.has(permItem);
    }

    public static boolean hasPermission(Long userId, long orgId, String appId, String entity, String permItem) {
        return Permissions.has(permItem);
    }

    public static String getNoPermTips(String operation) {
        return String.format("无“%s”的权限，请联系管理员。", operation);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItem) {
        return new HasPermOrgResult(Permissions.isSuperUser(), Permissions.orgs());
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity) {
        return new HasPermOrgResult(Permissions.isSuperUser(), Permissions.orgs());
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(Permissions.isSuperUser(), Permissions.orgs());
    }

    /** The admin orgs the user may act on; null means all of them. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem, Boolean includeChildren) {
        return Permissions.isSuperUser() ? null : new HashSet<>(Permissions.adminOrgs());
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return Permissions.has(permItem);
    }

    /** The employee groups the user may act on; null means all of them. */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity, String permItem) {
        if (Permissions.isSuperUser()) {
            return null;
        }
        Set<Long> groups = new HashSet<>();
        host.Store.rows("hbss_empgroup").forEach(row -> groups.add(row.getLong("id")));
        return groups;
    }

    /** The employee groups enabled for an application, from the HR base service. */
    @SuppressWarnings("unchecked")
    public static java.util.List<Long> getEmpgroupByAppNumber(String appNumber) {
        return (java.util.List<Long>) kd.swc.hsbp.common.util.SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSService",
            "getEmpgroupByAppNumber", new Object[] {appNumber});
    }

    /** The filter on an entity's org field to the orgs the user holds the item on; null when all are allowed. */
    public static kd.bos.orm.query.QFilter getOrgFilterByOrgPerm(String appId, String entity, String permItem, String filterEntity) {
        if (Permissions.isSuperUser()) {
            return null;
        }
        return new kd.bos.orm.query.QFilter("org.id", "in", Permissions.has(permItem) ? Permissions.orgs() : new java.util.ArrayList<>());
    }
}
