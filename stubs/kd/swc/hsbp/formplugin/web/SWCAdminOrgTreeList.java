// Stand-in for the shared library's admin-org tree list base: the permission list base; the tree shows the permitted admin orgs
// (haos_adminorghr) and the list is limited to rows of those orgs.
package kd.swc.hsbp.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import host.Journal;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public class SWCAdminOrgTreeList extends SWCAdminOrgPermList {
    /** The admin orgs a user who is not a super user may see (granted ones and those below them). */
    protected List<Long> getPermOrgs() {
        return getAllTreeOrgIds();
    }

    /** A further filter on the list; null adds none. */
    protected QFilter getPermFilter() {
        return null;
    }

    /** Builds the tree: the permitted admin orgs, journaled by name. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<Long> orgs = host.Permissions.isSuperUser() ? null : getPermOrgs(); // a super user's tree holds every admin org
        List<String> names = new ArrayList<>();
        for (DynamicObject org : Store.find("haos_adminorghr", orgs == null ? new QFilter[0] : new QFilter[] {new QFilter("id", "in", orgs)})) {
            names.add(org.getString("name"));
        }
        Journal.log("tree " + getAdminOrgPermFilterField() + ": " + names);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e); // the permitted orgs' filter
        QFilter perm = getPermFilter();
        if (perm != null) {
            e.getQFilters().add(perm);
        }
    }

    /** A click on a tree node: the list shows the rows of the node's filter. */
    public void treeNodeClick(Object nodeId) {
        QFilter filter = buildNodeClickFilter(new kd.bos.list.events.BuildTreeListFilterEvent(getView(), nodeId));
        kd.bos.mvc.list.AbstractListView view = (kd.bos.mvc.list.AbstractListView) getView();
        view.clearFilters();
        if (filter != null) {
            view.addFilter(filter);
        }
        view.refresh();
    }

    protected QFilter buildNodeClickFilter(kd.bos.list.events.BuildTreeListFilterEvent e) {
        return new QFilter(getAdminOrgPermFilterField(), "=", Long.valueOf(e.getNodeId().toString()));
    }

    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
    }

    protected String getEntityName() {
        return ((kd.bos.list.IListView) getView()).getBillFormId();
    }
}
