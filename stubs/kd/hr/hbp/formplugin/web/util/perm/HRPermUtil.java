// Stand-in for the shared library's HRPermUtil.
package kd.hr.hbp.formplugin.web.util.perm;

public class HRPermUtil {
    /** Limits an admin-org F7 to the given orgs; null means no limit. */
    public static void setAdminOrgF7CustomPermList(kd.bos.form.field.events.BeforeF7SelectEvent event, java.util.Set<Long> adminOrgIds) {
        if (adminOrgIds != null) {
            event.addCustomQFilter(new kd.bos.orm.query.QFilter("id", "in", adminOrgIds));
        }
    }
}
