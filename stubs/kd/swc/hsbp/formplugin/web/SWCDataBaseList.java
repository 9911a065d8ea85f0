// Stand-in for the shared library's base-data list plug-in base: it keeps the list's create org in the page cache.
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
    /** The create org of the list: the user's current org, unless the page already holds one. */
    @Override
    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        long orgId = kd.bos.context.RequestContext.get().getOrgId();
        if (getPageCache().get("createOrg") == null && orgId != 0L) {
            getPageCache().put("createOrg", String.valueOf(orgId));
        }
    }
}
