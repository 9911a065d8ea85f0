/*
 * Edit form for a proration scheme whose salary-item entry panel "advconap" is shown only while
 * prorationtype is "2". Switching away from "2" while rows exist asks for confirmation;
 * confirmCallBack then either hides the panel and deletes the rows or sets the type back to "2".
 * The toolbar's addsalaryitem item opens a multi-select salary item list, filtered by
 * createSalaryItemFilter and the main org. closedCallBack passes the selected rows to
 * createNewEntry, which re-queries them and appends one entry row per item in a single batch.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.CollectionUtils;

/**
 * 期间分摊方案编辑界面
 */
public class ProrationSchemeEdit extends SWCDataBaseEdit {
    private static final String TOOL_BAR = "advcontoolbarap";

    /**表单标识 确定添加薪酬项目返回***/
    private static final String ADD_SALARY_ITEM_RETRUN = "addSalaryItemReturn";

    private static final String ENTRY = "entryentity";

    /**分摊类型字段*/
    private static final String PRORATION_TYPE = "prorationtype";

    /**选中分摊类型项目值*/
    private static final String PRORATION_TYPE_ITEM = "2";

    /**清空分录确认框Id*/
    private static final String CLEAR_ENTRY = "clearEntry";

    /**薪酬项分摊项下添加薪酬项菜单Key*/
    private static final String BAR_ADD_SALARY_ITEM = "addsalaryitem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] ctrlsListener = new String[] {TOOL_BAR};
        // Without this listener on the toolbar, itemClick would never receive the addsalaryitem
        // key.
        addItemClickListeners(ctrlsListener);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //1.初始化页面显示
        if (!StringUtils.equals(PRORATION_TYPE_ITEM,(String)getModel().getValue(PRORATION_TYPE))){
            getView().setVisible(Boolean.FALSE, new String[] {"advconap"});
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickedKey = evt.getItemKey();
        switch (clickedKey){
            case BAR_ADD_SALARY_ITEM:
                // Only this key is handled; other toolbar items are left to super.itemClick.
                openSalaryItemF7();
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackValue = closedCallBackEvent.getActionId();
        switch (callBackValue) {
            case ADD_SALARY_ITEM_RETRUN:
                // If the list closes without a selection, the return data can be empty or null,
                // and createNewEntry then returns without change.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                createNewEntry(rows);
                break;
            default:
        }
    }

    /**
     * 分摊类型属性改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (PRORATION_TYPE.equals(fieldKey)) {
            // A change to this field carries its old and new values in the first change set, and
            // only that entry is read.
            ChangeData changeSet = e.getChangeSet()[0];
            String newValue = (String) changeSet.getNewValue();
            if (StringUtils.equals(PRORATION_TYPE_ITEM,newValue )){
                getView().setVisible(Boolean.TRUE, new String[] {"advconap"});
            }else {
                // Only leaving type "2" needs handling; moving between two other types leaves the
                // panel hidden and the rows untouched.
                String oldValue = (String) changeSet.getOldValue();
                if (StringUtils.equals(PRORATION_TYPE_ITEM, oldValue)) {
                    // With no rows there is nothing to lose, so the panel is hidden at once
                    // without a prompt.
                    if (!CollectionUtils.isEmpty(getModel().getEntryEntity(ENTRY))) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLEAR_ENTRY, this);
                        MessageBoxOptions options = MessageBoxOptions.OKCancel;
                        String msg = ResManager.loadKDString("切换为期间分段将对薪酬项目分录做清空处理，是否确认？",
                                "ProrationSchemeEdit_0", "swc-hsas-formplugin", new Object[]{});
                        // The new type is already in the model while the prompt is open; the
                        // answer decides whether it stays.
                        this.getView().showConfirm(msg, options, ConfirmTypes.Default, confirmCallBacks);
                    } else {
                        getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (SWCStringUtils.equals(CLEAR_ENTRY, callBackId) ) {
            // 点击“是”，清空薪酬项目分录
            if (MessageBoxResult.Yes.equals(result)) {
                getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
                // The rows are deleted only after the panel is hidden, so the cleared entry is no
                // longer shown.
                getModel().deleteEntryData(ENTRY);
            }else {
                //点击“否”，还原分摊类型项目值
                getModel().setValue(PRORATION_TYPE, PRORATION_TYPE_ITEM);
            }
        }
    }

    /**
     * 添加薪酬项目f7
     */
    private void openSalaryItemF7(){
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_salaryitem", true);
        showParameter.setHasRight(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, ADD_SALARY_ITEM_RETRUN));
        //带出需要的过滤条件：排除已添加项目、启用、已审核、数据类型-存储类型（数值、金额）
        List<QFilter> qFilters = createSalaryItemFilter();
        MainEntityType billEntityType = this.getModel().getDataEntityType();
        // The main org property comes from the entity metadata; when it is blank, no org filter is
        // added and only the item filters apply.
        String mainOrgProp = billEntityType.getMainOrg();
        if(StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject)this.getModel().getValue(mainOrgProp);
            if(mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                // The cast assumes the org primary key is a Long.
                long orgID = ((Long)mainOrgObj.getPkValue()).longValue();
                IBaseDataService baseDataService = (IBaseDataService)this.getModel().getService(IBaseDataService.class);
                //按主组织过滤基础数据
                QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                qFilters.add(qFilter);
            }
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }

    /**
     * 创建薪酬项目作过滤使用
     * @return
     */
    private List<QFilter> createSalaryItemFilter(){
        DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY);
        List<QFilter> filters = new ArrayList<>(4);
        // With no rows, the NOT IN filter is skipped. For example, rows holding items 11 and 12
        // exclude both, so an item cannot be added twice through this picker.
        if (CollectionUtils.isNotEmpty(collection)){
            List<Long> idList = collection.stream().map(obj ->obj.getLong("salaryitem.id")).collect(Collectors.toList());
            filters.add(new QFilter("id", "not in",  idList));
        }
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("datatype.storagetype", "in", new String[]{"num", "amount"}));
        return filters;
    }

    /**
     * 创建新分录
     */
    private void createNewEntry(ListSelectedRowCollection rows){
        // CollectionUtils.isEmpty also returns true for null, which covers a list closed without a
        // selection.
        if (CollectionUtils.isEmpty(rows)){
            return;
        }
        // The selected primary keys are cast to Long to build the IN filter.
        List<Long> ids = rows.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
        //查询薪酬项目字段数据
        QFilter IdFilter = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[]{IdFilter};
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        //ispayoutitem:开支项
        String selectFields = "id,number,name,createorg.name,salaryitemtype.name,struinstag.name,ispayoutitem,datatype.name";
        // Rows are built from this query result rather than from the selection, so only ids that
        // the query still finds become entries.
        DynamicObject[] collection = serviceHelper.queryOriginalArray(selectFields, filters);

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The rows are created between beginInit and endInit and written directly to the model;
        // updateView afterwards redraws the entry grid so they appear.
        model.beginInit();
        // A single salaryitem column is declared; each addRow supplies one id, so three returned
        // items become three new rows with only salaryitem filled.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("salaryitem", new Object[0]);
        for (DynamicObject dynamicObject : collection) {
            long salaryItemId = dynamicObject.getLong("id");
            vs.addRow(new Object[]{salaryItemId});
        }
        model.batchCreateNewEntryRow(ENTRY, vs);
        model.endInit();
        this.getView().updateView(ENTRY);
    }


}
