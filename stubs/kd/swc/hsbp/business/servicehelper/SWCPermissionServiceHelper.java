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
        return Permissions.has(appId, entity, permItem);
    }

    public static boolean hasPermission(Long userId, long orgId, String appId, String entity, String permItem) {
        return Permissions.has(appId, entity, permItem);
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

    /** The admin orgs the user may act on, with the orgs below them when asked; null means all of them. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem, Boolean includeChildren) {
        return Permissions.isSuperUser() ? null : new HashSet<>(Permissions.adminOrgs(Boolean.TRUE.equals(includeChildren)));
    }

    /** The admin orgs the user may act on for the entity; null means all of them. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity) {
        return Permissions.isSuperUser() ? null : new HashSet<>(Permissions.adminOrgs());
    }

    /** The employee groups the user may act on; null means all of them (the run user's rights name none). */
    /** The employee groups the user may act on; null means all of them (a super user). */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity) {
        return Permissions.isSuperUser() ? null : new java.util.HashSet<>(Permissions.empGroups());
    }

    /** Whether the run user holds the permission item (the current user). */
    public static boolean hasPerm(String appId, String entity, String permItem) {
        return Permissions.has(appId, entity, permItem);
    }

    /** The filter of base data the user's permitted orgs created; null when every org is permitted. */
    public static QFilter getBaseDataFilterByOrgPerm(String appId, String entity, String permItem, String baseDataEntity) {
        return Permissions.isSuperUser() ? null : new QFilter("createorg.id", "in", Permissions.orgs());
    }

    /** The filter on an entity's org field to the orgs the user holds the item on; null when all are allowed. */
    public static kd.bos.orm.query.QFilter getOrgFilterByOrgPerm(String appId, String entity, String permItem, String filterEntity) {
        if (Permissions.isSuperUser()) {
            return null;
        }
        return new kd.bos.orm.query.QFilter("org.id", "in", Permissions.has(appId, entity, permItem) ? Permissions.orgs() : new java.util.ArrayList<>());
    }

    /** The companies of the admin orgs the user may act on (haos_adminorghr.company); null means all. */
    public static Set<Long> getAllCompanyByDpt(String appId, String entity, String permItem, boolean includeChildren) {
        if (Permissions.isSuperUser()) {
            return null;
        }
        Set<Long> companies = new HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject org : host.Store.find("haos_adminorghr", new QFilter("id", "in", Permissions.adminOrgs()))) {
            companies.add(org.getLong("company.id"));
        }
        return companies;
    }

    /** The employee groups the user may act on for the permission item; null means all of them. */
    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity, String permItem) {
        return getEmpgrpSetByPermItem(appId, entity);
    }

    /**
     * The employee groups of an application the user may act on: hbss_empgroup rows whose app list
     * names it (or names none), limited to the user's groups unless a super user.
     */
    public static java.util.List<Long> getEmpgroupByAppNumber(String appNumber) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        java.util.List<Long> permitted = Permissions.isSuperUser() ? null : Permissions.empGroups();
        for (kd.bos.dataentity.entity.DynamicObject group : host.Store.rows("hbss_empgroup")) {
            String apps = group.getString("apps");
            if ((apps == null || apps.isEmpty() || apps.contains(appNumber)) && (permitted == null || permitted.contains(group.getLong("id")))) {
                ids.add(group.getLong("id"));
            }
        }
        return ids;
    }

    /** The base data an org may use. */
    public static kd.bos.orm.query.QFilter getBaseDataFilter(String entity, Long orgId) {
        return kd.bos.servicehelper.basedata.BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }

    /** The orgs the user holds permissions on, as ids (every org row's id for a super user). */
    public static java.util.List<Long> getUserHasPermOrgs(Long userId) {
        if (Permissions.isSuperUser()) {
            java.util.List<Long> ids = new java.util.ArrayList<>();
            host.Store.rows("bos_org").forEach(r -> ids.add(r.getLong("id")));
            ids.addAll(Permissions.orgs());
            return ids;
        }
        return new java.util.ArrayList<>(Permissions.orgs());
    }
}
