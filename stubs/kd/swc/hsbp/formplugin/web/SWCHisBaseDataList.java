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

    /**
     * A search in the filter panel: the list keeps its common org / payroll group / person filter
     * (one chosen value each) in its application's cache, under its page id, and names that page as
     * the list's latest ("<billFormId>salaryfileFilterCache"), so the history lists opened from it
     * can start from the same filter.
     */
    @Override
    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        String billFormId = ((IListView) getView()).getBillFormId();
        if (billFormId == null || billFormId.indexOf('_') < 0) {
            return;
        }
        java.util.Map<String, String> filter = new java.util.HashMap<>();
        java.util.List<java.util.Map<String, java.util.List<Object>>> common = args.getFilterValues().get("customfilter");
        for (java.util.Map<String, java.util.List<Object>> row : common == null ? java.util.List.<java.util.Map<String, java.util.List<Object>>>of() : common) {
            java.util.List<Object> fields = row.get("FieldName");
            java.util.List<Object> values = row.get("Value");
            if (fields == null || fields.size() != 1 || values == null || values.size() != 1 || values.get(0) == null) {
                continue;
            }
            String field = String.valueOf(fields.get(0));
            String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
            if ("org".equals(head) || "payrollgroup".equals(head) || "person".equals(head)) {
                filter.put(head, String.valueOf(values.get(0)));
            }
        }
        String pageId = getView().getPageId();
        kd.swc.hsbp.common.cache.ISWCAppCache cache = kd.swc.hsbp.common.cache.SWCAppCache.get(billFormId.substring(0, billFormId.indexOf('_')));
        cache.put(pageId + "salaryfileFilterCache", filter);
        cache.put(billFormId + "salaryfileFilterCache", pageId);
    }
}
