// Stand-in for the shared library's list base of history-versioned base data: "viewhis" opens the history list of the selected record, "showhisversion" its history record.
package kd.swc.hsbp.formplugin.web;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;

public class SWCHisBaseDataList extends SWCDataBaseList {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        if (!"viewhis".equals(key) && !"showhisversion".equals(key)) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        if (rows == null || rows.size() != 1) {
            getView().showTipNotification("请选择一条数据。");
            return;
        }
        Long id = (Long) rows.get(0).getPrimaryKeyValue();
        if ("viewhis".equals(key)) {
            openHisListPageOne(id);
        } else {
            openHisPage(id);
        }
    }

    protected void openHisListPageOne(Long id) {
    }

    protected void openHisPage(Long id) {
    }

    /** A list receives the clicks of its toolbar. */
    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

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
