// Stand-in for the shared library's list base with admin-org permission: the permitted admin orgs (haos_adminorghr, sub-orgs by parentorg) and the list filtered on them.
package kd.swc.hsbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

import host.Permissions;
import host.Store;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public class SWCAdminOrgPermList extends SWCDataBaseList {
    /** The list field checked against the permitted admin orgs (a list may name another; null checks nothing). */
    protected String getAdminOrgPermFilterField() {
        return "adminorg";
    }

    /** The admin orgs the user is granted (all of them for a super user). */
    protected List<Long> getAdminOrgIds() {
        if (Permissions.isSuperUser()) {
            List<Long> all = new ArrayList<>();
            Store.rows("haos_adminorghr").forEach(org -> all.add(org.getLong("id")));
            return all;
        }
        return Permissions.adminOrgs();
    }

    /** The granted admin orgs and every org below them. */
    protected List<Long> getAllTreeOrgIds() {
        return Permissions.isSuperUser() ? getAdminOrgIds() : Permissions.adminOrgs(true);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String field = getAdminOrgPermFilterField();
        // the default field checks only lists whose entity has it
        String entity = getView().getEntityId();
        if (field != null && !Permissions.isSuperUser() && Store.type(entity).getProperties().containsKey(field.split("\\.")[0])) {
            e.getQFilters().add(new QFilter(field, "in", getAllTreeOrgIds()));
        }
    }
}
