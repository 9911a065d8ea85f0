// Host stand-in: the run user's rights, from the scenario's "user": a super user passes every
// check; others hold the listed permission items and organisations.
package host;

import java.util.ArrayList;
import java.util.List;

public final class Permissions {
    private static boolean superUser;
    private static final List<String> ITEMS = new ArrayList<>();
    private static final List<Long> ORGS = new ArrayList<>();
    private static final List<Long> ADMIN_ORGS = new ArrayList<>();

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

    public static synchronized boolean isSuperUser() {
        return superUser;
    }

    public static synchronized boolean has(String permItem) {
        return superUser || ITEMS.contains(permItem);
    }

    public static synchronized List<Long> orgs() {
        return new ArrayList<>(ORGS);
    }

    public static synchronized List<Long> adminOrgs() {
        return new ArrayList<>(ADMIN_ORGS);
    }

    private static final List<Long> EMP_GROUPS = new ArrayList<>();

    /** The employee groups the user may act on (the scenario user's "empGroups" or "empgroups"). */
    public static synchronized void setEmpGroups(List<Long> empGroups) {
        EMP_GROUPS.clear();
        EMP_GROUPS.addAll(empGroups);
    }

    public static synchronized List<Long> empGroups() {
        return new ArrayList<>(EMP_GROUPS);
    }
}
