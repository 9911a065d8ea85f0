// Host stand-in: the run user's rights, from the scenario's "user": a super user passes every
// check; others hold the listed permission items (on every entity, or "entity:item", "app:entity:item") and organisations.
package host;

import java.util.ArrayList;
import java.util.List;

public final class Permissions {
    private static boolean superUser;
    private static final List<String> ITEMS = new ArrayList<>();
    private static final List<Long> ORGS = new ArrayList<>();
    private static final List<Long> ADMIN_ORGS = new ArrayList<>();

    private static final List<Long> EMP_GROUPS = new ArrayList<>();

    private Permissions() {
    }

    public static synchronized void set(boolean isSuperUser, List<String> items, List<Long> orgs, List<Long> adminOrgs) {
        superUser = isSuperUser;
        ITEMS.clear();
        ITEMS.addAll(items);
        ORGS.clear();
        ORGS.addAll(orgs);
        ADMIN_ORGS.clear();
        ADMIN_ORGS.addAll(adminOrgs);
    }

    /** The employee groups the user may act on (the scenario's "empgroups"). */
    public static synchronized void empGroups(List<Long> groups) {
        EMP_GROUPS.clear();
        EMP_GROUPS.addAll(groups);
    }

    public static synchronized List<Long> empGroups() {
        return new ArrayList<>(EMP_GROUPS);
    }

    public static synchronized boolean isSuperUser() {
        return superUser;
    }

    public static synchronized boolean has(String permItem) {
        return superUser || ITEMS.contains(permItem);
    }

    /** The item on an entity of an app: a plain item holds on every entity, "entity:item" on that entity, "app:entity:item" there only. */
    public static synchronized boolean has(String appId, String entity, String permItem) {
        return has(permItem) || ITEMS.contains(entity + ":" + permItem) || ITEMS.contains(appId + ":" + entity + ":" + permItem);
    }

    public static synchronized List<Long> orgs() {
        return new ArrayList<>(ORGS);
    }

    public static synchronized List<Long> adminOrgs() {
        return new ArrayList<>(ADMIN_ORGS);
    }

    /** The granted admin orgs, with every org below them (by the parent links of haos_adminorghr) when asked. */
    public static synchronized List<Long> adminOrgs(boolean withSubOrgs) {
        List<Long> ids = adminOrgs();
        for (int i = 0; withSubOrgs && i < ids.size(); i++) {
            for (kd.bos.dataentity.entity.DynamicObject org : Store.rows("haos_adminorghr")) {
                if (Values.same(org.get("parentorg"), ids.get(i)) && !ids.contains(org.getLong("id"))) {
                    ids.add(org.getLong("id"));
                }
            }
        }
        return ids;
    }

    private static final List<String> UNREADABLE = new ArrayList<>();

    /** The fields the (non-super) user may not read (the scenario user's "unreadable"). */
    public static synchronized void unreadable(List<String> fields) {
        UNREADABLE.clear();
        UNREADABLE.addAll(fields);
    }

    public static synchronized java.util.Set<String> unreadableFields(String entityId) {
        return superUser ? new java.util.HashSet<>() : new java.util.HashSet<>(UNREADABLE);
    }

    /** The employee groups the user may act on (the scenario user's "empGroups" or "empgroups"). */
    public static synchronized void setEmpGroups(List<Long> empGroups) {
        EMP_GROUPS.clear();
        EMP_GROUPS.addAll(empGroups);
    }
}
