// Stand-in for the shared library's admin-org permission list base: a non-super user's list shows only rows of permitted admin orgs.
package kd.swc.hsbp.formplugin.web;

import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class SWCAdminOrgPermList extends SWCDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Set<Long> adminOrgs = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(null, getView().getEntityId(), "47150e89000000ac", Boolean.TRUE);
        if (adminOrgs != null) {
            e.getQFilters().add(new QFilter("adminorg", "in", adminOrgs));
        }
    }
}
