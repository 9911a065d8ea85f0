// Stand-in for the shared library's permission service, over the run user's rights (host.Permissions).
package kd.swc.hsbp.business.servicehelper;

import java.util.HashSet;
import java.util.Set;
import kd.bos.orm.query.QFilter;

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
    /** The employee groups the user may act on; null means all of them. */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity, String permItem) {
        return Permissions.isSuperUser() ? null : new HashSet<>(Permissions.empGroups());
    }

    /** The admin orgs the user may act on for the entity; null means all of them. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity) {
        return Permissions.isSuperUser() ? null : new HashSet<>(Permissions.adminOrgs());
    }

    /** The employee groups the user may act on; null means all of them (the run user's rights name none). */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity) {
        return null;
    }

    /** Whether the run user holds the permission item (the current user). */
    public static boolean hasPerm(String appId, String entity, String permItem) {
        return Permissions.has(permItem);
    }

    /** The filter of base data the user's permitted orgs created; null when every org is permitted. */
    public static QFilter getBaseDataFilterByOrgPerm(String appId, String entity, String permItem, String baseDataEntity) {
        return Permissions.isSuperUser() ? null : new QFilter("createorg.id", "in", Permissions.orgs());
    }
}
