// Stand-in for the shared library's tree list base: an admin-org tree beside the list; a node click filters the list through buildNodeClickFilter.
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;

public class SWCAdminOrgTreeList extends SWCAdminOrgPermList {
    /** A click on a tree node: the list shows the rows of the node's filter. */
    public void treeNodeClick(Object nodeId) {
        QFilter filter = buildNodeClickFilter(new BuildTreeListFilterEvent(getView(), nodeId));
        AbstractListView view = (AbstractListView) getView();
        view.clearFilters();
        if (filter != null) {
            view.addFilter(filter);
        }
        view.refresh();
    }

    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        return new QFilter(getAdminOrgPermFilterField(), "=", Long.valueOf(e.getNodeId().toString()));
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    protected String getEntityName() {
        return ((IListView) getView()).getBillFormId();
    }
}
