// Stand-in for the shared library's list base limited to the admin orgs the user may see (field from getAdminOrgPermFilterField).
package kd.swc.hsbp.formplugin.web;

import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class SWCAdminOrgPermList extends SWCDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Set<Long> orgs = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", ((IListView) getView()).getBillFormId(),
            "47150e89000000ac", Boolean.TRUE);
        if (orgs != null) {
            e.addCustomQFilter(new QFilter(getAdminOrgPermFilterField(), "in", orgs));
        }
    }

    protected String getAdminOrgPermFilterField() {
        return "adminorg";
    }
}
