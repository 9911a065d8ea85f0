// Stand-in for the shared library's list base of base data kept with history versions: the list plug-in events of SWCDataBaseList, and the create org the list works for in page cache "createOrg".
package kd.swc.hsbp.formplugin.web;

public class SWCHisBaseDataList extends SWCDataBaseList {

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
