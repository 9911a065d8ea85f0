/*
 * Salary structure edit form plugin that fills its "entryentity" rows with salary standard items
 * and writes the chosen salary structure back to its salary file. Clicking the
 * "addsalarystandarditem" toolbar item opens a filtered item list. Its close callback,
 * "standarditemcallback", appends one row per picked item, with frequency and currency looked up
 * through SalaryMultiBoServiceHelper.selectPaySalaryAccountConfig. Choosing an item directly on a
 * row fills only that row's empty frequency and currency cells. setPkIdIntoSalaryFileDyobj links
 * the salary file to its structure with the latest start date, and also writes the history table
 * when the file's status is "C".
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryMultiBoServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 工资结构
 * </p>
 * 
 */
public class SalaryStruEdit extends SalaryMultiBoEdit {

    @Override
    protected List<QFilter> getStandardItemFilters() {
        // Combines a filter built from the current model with the same form-parameter filter that
        // itemClick passes to the item list, so both carry that restriction.
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(SalaryMultiBoServiceHelper.filterSalaryStandardItem(this.getModel()));
        QFilter standardItemFilter = SalaryMultiBoServiceHelper.getStandardItemFilter(this.getView().getFormShowParameter());
        qFilters.add(standardItemFilter);
        return qFilters;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on "advtoolbar" reach itemClick only after this registration.
        this.addItemClickListeners("advtoolbar");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "addsalarystandarditem":
                // 过滤工资项目
                QFilter standardItemFilter = SalaryMultiBoServiceHelper.getStandardItemFilter(this.getView().getFormShowParameter());
                // The callback id must match the case in closedCallBack, which turns the returned
                // selection into new entry rows.
                SalaryMultiBoServiceHelper.showSalaryStandardItemList(this.getView(), new CloseCallBack(this, "standarditemcallback"),
                    standardItemFilter);
                break;
        }
    }

    /**
     * 将 hsas_salarystru pkid 写入薪酬档案
     */
    @Override
    protected void setPkIdIntoSalaryFileDyobj() {

        long salaryFileId = (long)this.getModel().getDataEntity().getLong("salaryfile.id");

        SWCDataServiceHelper salaryStruHelper = new SWCDataServiceHelper("hsas_salarystru");
        // Sorting by "startdate desc" makes query[0] the structure with the latest start date for
        // this salary file.
        DynamicObject[] query = salaryStruHelper.query("startdate", new QFilter[] {new QFilter("salaryfile.id", "=", salaryFileId)},
            "startdate desc");

        Long salaryStruId;

        // 查询为空时取单据id，否则取最新一条
        if (query == null || query.length == 0) {
            // When the file has no saved structure yet, the id of the record on this form is used
            // instead.
            salaryStruId = (Long)this.getModel().getValue("id");
        } else {
            DynamicObject salaryStru = query[0];
            salaryStruId = (Long)salaryStru.getPkValue();
        }

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Only the "salarystru" field is loaded and set before updateOne writes the salary file
        // back.
        DynamicObject salaryFileDyobj = serviceHelper.queryOne("salarystru", salaryFileId);
        salaryFileDyobj.set("salarystru", salaryStruId);
        serviceHelper.updateOne(salaryFileDyobj);

        // 为薪酬档案历史表写值
        String status = this.getModel().getDataEntity().getString("salaryfile.status");
        // The history table is written only when the file's status is "C"; any other status leaves
        // it untouched.
        if (SWCStringUtils.equals("C", status)) {
            SalaryMultiBoServiceHelper.setPkIdToSalaryFileHis(String.valueOf(salaryFileId), salaryStruId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        switch (closedCallBackEvent.getActionId()) {
            case "standarditemcallback": {
                List<Long> salaryItemIds = SWCSalaryFileServiceHelper
                    .getF7SelectPkIds((ListSelectedRowCollection)closedCallBackEvent.getReturnData());
                insertEntryEntity(salaryItemIds);
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only changes to "standarditem" are handled, and a cleared cell (null new value) is
        // skipped.
        if ("standarditem".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            for (ChangeData changeData : changeSet) {
                Object newValue = changeData.getNewValue();
                if (newValue != null) {
                    DynamicObject salaryStandardItem = (DynamicObject)newValue;

                    // 获取当前行索引
                    int entryCurrentRowIndex = changeData.getRowIndex();
                    setRefProp(salaryStandardItem, entryCurrentRowIndex);
                }
            }
        }
    }

    /**
     * 设置引用属性
     * 
     * @param salaryStandardItem
     * @param entryCurrentRowIndex
     */
    private void setRefProp(DynamicObject salaryStandardItem, int entryCurrentRowIndex) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", entryCurrentRowIndex);
        IDataModel dataModel = this.getModel();
        boolean updateView = false;
        // 根据 选择 工资项目带出 计算频率，和 币别
        if (entryRowEntity.getDynamicObject("calfrequency") == null) {
            dataModel.setValue("calfrequency", salaryStandardItem.getLong("calfrequency.id"), entryCurrentRowIndex);
            updateView = true;
        }
        if (entryRowEntity.getDynamicObject("currency") == null) {
            dataModel.setValue("currency", salaryStandardItem.getLong("currency.id"), entryCurrentRowIndex);
            updateView = true;
        }
        // The grid is refreshed only when at least one cell was filled.
        if (updateView) {
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 插入分录值
     * 
     * @param salaryItemIds
     */
    private void insertEntryEntity(List<Long> salaryItemIds) {
        IDataModel dataModel = this.getModel();
        dataModel.beginInit();
        // Both maps are filled by selectPaySalaryAccountConfig, keyed by salary item id; an id
        // missing from a map gives a null value for that cell.
        Map<Long, Long> itemCalFrequencyMap = new HashMap<Long, Long>(salaryItemIds.size());
        Map<Long, Long> itemCurrencyMap = new HashMap<Long, Long>(salaryItemIds.size());
        SalaryMultiBoServiceHelper.selectPaySalaryAccountConfig(salaryItemIds, itemCalFrequencyMap, itemCurrencyMap);
        // New rows are appended after the existing ones: with 2 rows already and items [A, B], A
        // goes to index 2 and B to index 3.
        int entryEntityIndex = dataModel.getEntryRowCount("entryentity");
        for (Long salaryItemId : salaryItemIds) {
            dataModel.insertEntryRow("entryentity", entryEntityIndex);
            dataModel.setValue("standarditem", salaryItemId, entryEntityIndex);
            dataModel.setValue("calfrequency", itemCalFrequencyMap.get(salaryItemId), entryEntityIndex);
            dataModel.setValue("currency", itemCurrencyMap.get(salaryItemId), entryEntityIndex);
            entryEntityIndex++;
        }
        // Rows are filled between beginInit and endInit, and the grid is refreshed once afterwards
        // so all new rows show.
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }

}
