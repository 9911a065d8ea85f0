// Stand-in for the shared HR library's permission helper: limits an admin-org (or position) F7 to the permitted admin orgs.
package kd.hr.hbp.formplugin.web.util.perm;

import java.util.List;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class HRPermUtil {
    /** Limits an admin-org F7 to the given orgs; null means no limit. */
    public static void setAdminOrgF7CustomPermList(kd.bos.form.field.events.BeforeF7SelectEvent event, java.util.Set<Long> adminOrgIds) {
        if (adminOrgIds != null) {
            event.addCustomQFilter(new kd.bos.orm.query.QFilter("id", "in", adminOrgIds));
        }
    }

    /** Limits an admin org (or a position, by its admin org) F7 to the given orgs; null leaves it open. */
    public static void setAdminOrgF7CustomPermList(BeforeF7SelectEvent evt, List<Long> adminOrgIds) {
        if (adminOrgIds == null) {
            return;
        }
        String field = "position".equals(evt.getFieldKey()) ? "adminorg.id" : "id";
        evt.addCustomQFilter(new QFilter(field, "in", adminOrgIds));
    }
}
