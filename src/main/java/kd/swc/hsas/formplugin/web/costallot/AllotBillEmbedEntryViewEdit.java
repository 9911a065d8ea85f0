/*
 * Shows the allocation bill's entry rows as an embedded list instead of a grid. When data loads,
 * the entry rows get consecutive seq numbers without marking the form dirty. Before binding, the
 * ids of those entry rows become the filter of a list form shown inside the flex container, so the
 * list holds only this bill's entries.
 */
package kd.swc.hsas.formplugin.web.costallot;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 分配单分录卡片编辑态
 *
 */
public class AllotBillEmbedEntryViewEdit extends SWCDataBaseEdit {

    /**
     * 对应的分录嵌入无行号列表模型
     */
    private static final String FLEX_ALLOT_BILL_ENTRY = "flexallotbillentry";

    /**
     * Entity whose records the embedded list displays, matched against the entry ids of this bill.
     */
    private static final String HSAS_ALLOT_BILL_ENTRY = "hsas_allotbillentry";

    private static final String ALLOT_BILL_ENTRY = "entryentity";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        embedEntryListView();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel dataModel = this.getModel();
        // 每次打开取出数据实体的分录entity,并保存在分录实体集合中
        DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(ALLOT_BILL_ENTRY);
        // 动态排列序号列
        int i = 1;
        for (DynamicObject dynamicObject : calruleItemEntryColl) {
            // Numbers rows 1, 2, 3 in collection order and overwrites any stored seq, so three
            // rows always read 1, 2 and 3 however they were saved.
            dynamicObject.set("seq", i++);
        }
        // Resets the dirty flag so the seq rewrite alone does not raise an unsaved-changes prompt
        // when the form closes.
        this.getModel().setDataChanged(false);
    }

    /**
     * 嵌入分录无行号列表视图
     */
    private void embedEntryListView() {
        IFormView view = this.getView();

        ListShowParameter showParameter = new ListShowParameter();
        // 列表弹出方式：容器嵌入
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_ALLOT_BILL_ENTRY);
        showParameter.setFormId("hsbp_noline_list");
        showParameter.setBillFormId(HSAS_ALLOT_BILL_ENTRY);
        // Plain display list; no selection is passed back to this form.
        showParameter.setLookUp(false);
        Set<String> entryIds = getFilterIds(view);//集合中存的是分录id，需要根据分录id过滤无行号列表
        ListFilterParameter filters = showParameter.getListFilterParameter();
        // Only a non-empty id set becomes an "in" filter. With no entries the list gets a filter
        // that matches nothing, so it shows no rows rather than every entry record.
        if (!entryIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", entryIds);
            filters.setQFilters(Collections.singletonList(qFilter));
        } else {
            // 无分录时使用恒不成立的过滤条件
            QFilter qFilter = new QFilter("1", "in", "2");
            filters.setQFilters(Collections.singletonList(qFilter));
        }
        view.showForm(showParameter);
    }

    private Set<String> getFilterIds(IFormView view) {
        Set<String> entryIds = new HashSet<>();

        DynamicObjectCollection entryentities = this.getModel().getEntryEntity(ALLOT_BILL_ENTRY);
        if (!entryentities.isEmpty()) {
            for (DynamicObject entryentity : entryentities) {
                // Ids are collected as strings, and the HashSet drops any duplicates before they
                // reach the filter.
                entryIds.add(entryentity.getString("id"));// 取分录的id
            }
        }
        return entryIds;
    }
}
