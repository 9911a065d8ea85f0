/*
 * Shows the tax files linked to a salary file inside an embedded list and lets the user add,
 * change or delete those links. The salary file and person come from the parent view's data
 * entity, or from custom show parameters when there is no parent view. showFormView queries the
 * link entity named by the currentRelatePage parameter and embeds either a filtered list or an
 * empty page, caching the list's page id. Toolbar operations read that cached id to find the
 * selected rows. They then open the tax file F7 picker or a delete confirmation, and the matching
 * callbacks save or delete links through SalaryTaxFileRelServiceHelper before refreshing the view.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 薪资档案税务档案关联页面 ，相关业务如下
 * <li/>1.点击新增按钮，则跳转税务档案 <br>
 * 
 * <li/>2.点击修改按钮，则修改选中的税务档案 <br>
 * 
 * <li/>3.点击删除按钮，则删除选中的税务档案 <br>
 */
public class SalaryTaxFileRelPlugin extends AbstractFormPlugin {

    /**
     * Key of the panel that hosts the embedded list; it doubles as the page-cache key holding that
     * list's page id, or an empty string while the empty page is shown.
     */
    private static final String FLEX_LIST = "contentlistflexpanelap";

    private static final String FLEX_EMPTY = "contentemptyflexpanelap";

    public static final String TOOL_BAR_AP = "toolbarap";
    public static final String BAR_REFRESH = "bar_refresh";
    public static final String BAR_NEW = "donothing_new";
    public static final String BAR_DELETE = "donothing_del";
    public static final String BAR_MODIFY = "donothing_modify";
    private static final String IS_SHOW_EXPIRE = "isshowexpire";

    /**
     * Close-callback ids for the F7 picker; closedCallBack uses them to tell a new link from a
     * replacement of the link cached under oldRelId.
     */
    public static final String ITC_TAX_FILE_F7_ADD = "itc_taxfilef7_add";
    public static final String ITC_TAX_FILE_F7_MODIFY = "itc_taxfilef7_modify";
    /**
     * Result value of the confirm box that aborts the delete in confirmCallBack.
     */
    public static final String CONFIRM_BTN_CANCEL = "Cancel";

    // 删除关联确认id
    public static final String HSAS_SALARY_TAX_FILE_REL_DELETE = "hsas_salarytaxfilerel_delete";

    public static final String SWC_HSAS_FORM_PLUGIN = "swc-hsas-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only toolbar clicks are routed here; the buttons themselves are handled as operations in
        // beforeDoOperation.
        this.addItemClickListeners(TOOL_BAR_AP);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Builds the list or empty page before the first bind, so the panel content matches the
        // current isshowexpire value.
        showFormView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Toggling the show-expired checkbox rebuilds the list, because the tax file status filter
        // in getListFilters depends on it.
        if ("isshowexpire".equals(e.getProperty().getName())) {
            showFormView();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String itemKey = operate.getOperateKey();
        IFormView view = this.getView();

        // Refresh needs no salary file check and only rebuilds the embedded view.
        if (BAR_REFRESH.equals(itemKey)) {
            showFormView();
            return;
        }

        IFormView parentView = this.getView().getParentView();
        DynamicObject salaryFile;
        DynamicObject person;
        // Without a parent view this form shows its own tips, and the salary file and person are
        // loaded from custom params instead.
        if (parentView == null) {
            // 无父页面时，直接从参数中获取
            parentView = this.getView();
            salaryFile = getSalaryFileFromParam();
            person = getPersonFileFromParam();
        } else {
            // 从父页面获取
            DynamicObject dataEntity = parentView.getModel().getDataEntity();
            salaryFile = dataEntity.getDynamicObject("salaryfile");
            person = dataEntity.getDynamicObject("person");
        }

        // Every tip here is followed by sendFormAction on parentView so the notification reaches
        // that view's client.
        if (salaryFile == null || person == null) {
            parentView.showTipNotification(ResManager.loadKDString("该档案已废弃，不能操作。",
                    "SalaryFileTaxAddNewPlugin_13", SWC_HSAS_FORM_PLUGIN, new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }

        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Reloads the salary file by id so that the status check below uses the stored value
        // rather than the parent's bound copy.
        salaryFile = dataServiceHelper.generateDynamicObject(salaryFile.getLong("id"),
                "id,name,masterid,status,bsed,bsled");

        // A stored status of "E" gets the same tip as a missing salary file and blocks every
        // operation except refresh.
        if ("E".equals(salaryFile.get("status"))) {
            parentView.showTipNotification(ResManager.loadKDString("该档案已废弃，不能操作。",
                    "SalaryFileTaxAddNewPlugin_13", SWC_HSAS_FORM_PLUGIN, new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }

        // Adding needs no selection, so it opens the picker before the list is inspected.
        if (BAR_NEW.equals(itemKey)) {
            openTaxFileF7(salaryFile, person, null);
            return;
        }

        // 获取列表选中的记录
        SWCPageCache pageCache = new SWCPageCache(view);
        String flexListId = pageCache.get(FLEX_LIST, String.class);
        IListView listView;
        ListSelectedRowCollection selectedRows;
        // An empty cached id means the empty page is shown, and a missing list view or no selected
        // rows means there is nothing to act on; any of these ends the operation with a tip.
        if (SWCStringUtils.isEmpty(flexListId) || (listView = (IListView) view.getView(flexListId)) == null
                || CollectionUtils.isEmpty(selectedRows = listView.getSelectedRows())) {

            parentView.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "SalaryFileTaxAddNewPlugin_13", SWC_HSAS_FORM_PLUGIN, new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }

        // 删除、修改操作
        if (BAR_DELETE.equals(itemKey)) {
            showDeleteConfirmMessage(salaryFile, selectedRows);
            return;
        } else if (BAR_MODIFY.equals(itemKey)) {
            // Modify replaces exactly one link, so two or more selected rows are rejected.
            if (selectedRows.size() > 1) {
                parentView.showErrorNotification(ResManager.loadKDString("不支持批量修改操作，请选择一条记录。",
                        "SalaryFileTaxAddNewPlugin_15", SWC_HSAS_FORM_PLUGIN, new Object[0]));
                this.getView().sendFormAction(parentView);
                return;
            }

            // The selected row's primary key is the id of the link being replaced; openTaxFileF7
            // caches it as oldRelId.
            openTaxFileF7(salaryFile, person, selectedRows.get(0).getPrimaryKeyValue());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case ITC_TAX_FILE_F7_ADD:
            case ITC_TAX_FILE_F7_MODIFY: {
                // Closing the picker without choosing returns empty data, and nothing is saved in
                // that case.
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (CollectionUtils.isEmpty(returnData)) {
                    return;
                }

                // 获取税务档案、薪资档案数据
                SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("itc_taxfile");
                // Only the first returned row is used, because the picker is opened without
                // multi-select.
                DynamicObject taxFile = swcDataServiceHelper.queryOne(returnData.get(0).getPrimaryKeyValue());
                IFormView parentView = this.getView().getParentView();
                DynamicObject salaryFile;
                DynamicObject person;
                // The salary file and person are resolved the same way as in beforeDoOperation,
                // but there is no null check here.
                if (parentView == null) {
                    salaryFile = getSalaryFileFromParam();
                    person = getPersonFileFromParam();
                } else {
                    DynamicObject dataEntity = parentView.getModel().getDataEntity();
                    salaryFile = dataEntity.getDynamicObject("salaryfile");
                    person = dataEntity.getDynamicObject("person");
                }
                // Reloaded by id with the same fields as before the picker opened.
                SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                salaryFile = dataServiceHelper.generateDynamicObject(salaryFile.getLong("id"),
                        "id,name,masterid,status,bsed,bsled");

                // 调用关联保存
                Long oldRelId = null;
                if (ITC_TAX_FILE_F7_MODIFY.equals(actionId)) {
                    // Set by openTaxFileF7 only when a row was being modified; a null oldRelId
                    // makes the save create a new link.
                    oldRelId = Long.valueOf(this.getPageCache().get("oldRelId"));
                }

                // On failure the service message is shown and the list is left as it was.
                BaseResult<Object> result =
                        SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(taxFile, salaryFile, person, oldRelId);
                if (!result.isSuccess()) {
                    this.getView().showErrorNotification(result.getMessage());
                    return;
                }

                // After a replacement the old row no longer exists, so its selection is cleared
                // before the list is rebuilt.
                if (ITC_TAX_FILE_F7_MODIFY.equals(actionId)) {
                    clearRelSelection();
                }

                // 更新列表页面
                showFormView();
            }
            default:
                break;
        }
    }

    /**
     * Clears the selection of the embedded list, found through the cached page id; if that view
     * cannot be found, nothing happens.
     */
    public void clearRelSelection() {
        // 清除列表的勾选
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String flexListId = pageCache.get(FLEX_LIST, String.class);
        IListView listView = (IListView) this.getView().getView(flexListId);
        if (listView != null) {
            listView.clearSelection();
            this.getView().sendFormAction(listView);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String resultValue = messageBoxClosedEvent.getResultValue();
        // Any result other than Cancel counts as confirmation.
        if (CONFIRM_BTN_CANCEL.equals(resultValue)) {
            return;
        }

        // 删除操作
        if (HSAS_SALARY_TAX_FILE_REL_DELETE.equals(messageBoxClosedEvent.getCallBackId())) {
            // The ids were cached as a JSON array by showDeleteConfirmMessage just before the
            // confirm box opened.
            List<Long> deleteRelIds = JSONArray.parseArray(this.getPageCache().get("deleteRelIds"), Long.class);
            if (CollectionUtils.isEmpty(deleteRelIds)) {
                return;
            }

            // 执行删除操作
            BaseResult<Object> result = SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRel(deleteRelIds);
            if (!result.isSuccess()) {
                this.getView().showErrorNotification(result.getMessage());
                return;
            }

            // 清除选择，更新列表页面
            clearRelSelection();
            showFormView();
        }
    }

    /**
     * Returns null when the personid custom param is absent.
     */
    private DynamicObject getPersonFileFromParam() {
        Object pk = this.getView().getFormShowParameter().getCustomParam("personid");
        if (pk != null) {
            SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_person");
            return dataServiceHelper.loadSingle(pk);
        }

        return null;
    }

    private DynamicObject getSalaryFileFromParam() {
        // The salary file id is nested under salaryfileid inside the customvariables map param;
        // either level missing gives null.
        Map<String, Object> customVariables =
                (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customvariables");
        if (customVariables != null) {
            Object pk = customVariables.get("salaryfileid");
            if (pk != null) {
                SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                return dataServiceHelper.queryOne(pk);
            }
        }

        return null;
    }

    /**
     * @Description 根据是否显示失效记录及父页面参数，展示列表页面或空页面
     **/
    private void showFormView() {
        // 是否过滤数据
        boolean isShowExpire = this.getModel().getDataEntity().getBoolean(IS_SHOW_EXPIRE);

        // 获取参数，并判断是否存在数据
        String pageName = (String) this.getView().getFormShowParameter().getCustomParam("currentRelatePage");
        // With a parent view the salary file is read from its data entity; otherwise the tip
        // target falls back to this view.
        IFormView parentView = this.getView().getParentView();
        DynamicObject salaryFileObj;

        if (parentView != null) {
            salaryFileObj = parentView.getModel().getDataEntity().getDynamicObject("salaryfile");
        } else {
            // 无父页面时，直接从参数中获取
            salaryFileObj = getSalaryFileFromParam();
            parentView = this.getView();
        }

        // A missing salary file shows the tip and leaves the panels untouched.
        if (salaryFileObj == null) {
            parentView.showTipNotification(ResManager.loadKDString("该档案已废弃，不能操作。",
                    "SalaryFileTaxAddNewPlugin_13", SWC_HSAS_FORM_PLUGIN, new Object[0]));

            this.getView().sendFormAction(parentView);
            return;
        }

        IFormView view = this.getView();

        // 判断是否存在数据
        boolean isContainData = isContainData(pageName, salaryFileObj, isShowExpire);

        // 有数据展示列表页面，否则展示空页面
        if (isContainData) {
            // The list is embedded before the panels are switched, so FLEX_LIST already holds the
            // new list when it becomes visible.
            showTargetList(pageName, salaryFileObj, isShowExpire);
            view.setVisible(false, FLEX_EMPTY);
            view.setVisible(true, FLEX_LIST);
        } else {
            // showEmptyPage also blanks the cached list id, so later toolbar operations report
            // that nothing is selected.
            showEmptyPage();
            view.setVisible(false, FLEX_LIST);
            view.setVisible(true, FLEX_EMPTY);
        }
    }

    /**
     * 判断是否存在对应数据，true：存在，false：不存在
     */
    private boolean isContainData(String pageName, DynamicObject salaryFileObj, boolean isShowLogicDelete) {
        // Uses the same filters as showTargetList, so the existence check and the displayed list
        // agree.
        List<QFilter> qFilters = getListFilters(pageName, salaryFileObj, isShowLogicDelete);

        // pageName is the entity queried here and the bill form shown in the list, which makes it
        // the link entity.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(pageName);
        return serviceHelper.isExists(qFilters.toArray(new QFilter[0]));
    }

    /**
     * 获取过滤条件
     */
    private List<QFilter> getListFilters(String pageName, DynamicObject salaryFileObj, boolean isShowLogicDelete) {
        // Link rows must belong to this salary file and have status "C".
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("salaryfile.id", QCP.equals, salaryFileObj.get("id")));
        qFilters.add(new QFilter("status", QCP.equals, "C"));
        // Example: with isshowexpire false, links whose tax file has status "D" or "E" are hidden;
        // with it true, only "E" is hidden.
        if (!isShowLogicDelete) {
            qFilters.add(new QFilter("taxfile.status", QCP.not_in, new String[] {"D", "E"}));
        } else {
            qFilters.add(new QFilter("taxfile.status", QCP.not_in, new String[] {"E"}));
        }
        return qFilters;
    }

    /**
     * 显示数据界面 ，将列表页面显示到面板中
     */
    private void showTargetList(String pageName, DynamicObject salaryFileObj, boolean isShowLogicDelete) {
        IFormView view = this.getView();
        // If pageName is empty, nothing is embedded even though the list panel is then made
        // visible.
        if (!SWCStringUtils.isEmpty(pageName) && null != salaryFileObj) {
            ListShowParameter showParameter = new ListShowParameter();
            // Embeds the list inside the FLEX_LIST panel instead of opening a separate window.
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(FLEX_LIST);
            showParameter.setFormId("hsbp_nosearch_list");
            showParameter.setBillFormId(pageName);
            showParameter.setLookUp(false);
            // Passed as a custom param to the hsbp_nosearch_list form that hosts the list.
            showParameter.setCustomParam("nofilter", Boolean.TRUE);

            List<QFilter> qFilters = getListFilters(pageName, salaryFileObj, isShowLogicDelete);
            ListFilterParameter filterParams = showParameter.getListFilterParameter();
            filterParams.setQFilters(qFilters);
            // Rows are sorted by tax file number, ascending.
            filterParams.setOrderBy("taxfile.number asc");

            view.showForm(showParameter);
            SWCPageCache pageCache = new SWCPageCache(view);
            // The page id is cached after showForm so that beforeDoOperation and clearRelSelection
            // can find this list view later.
            pageCache.put(FLEX_LIST, showParameter.getPageId());
        }
    }

    /**
     * 显示空数据页面
     */
    private void showEmptyPage() {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_emptypage");
        // Blanking the cached id is what marks that no list is currently embedded.
        new SWCPageCache(view).put(FLEX_LIST, "");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_EMPTY);
        view.showForm(showParameter);
    }

    /**
     * 打开税务档案
     *
     * @param salaryFile 选中的薪资档案
     */
    public void openTaxFileF7(DynamicObject salaryFile, DynamicObject person, Object primaryKeyValue) {
        // 打开税务档案F7表单，注册回调函数
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("itc_taxfilef7", false);
        // A non-null key means modify: the callback id becomes MODIFY and the link id is cached as
        // a string for closedCallBack.
        if (primaryKeyValue != null) {
            // 修改操作
            showListForm.setCloseCallBack(new CloseCallBack(this, ITC_TAX_FILE_F7_MODIFY));
            this.getPageCache().put("oldRelId", String.valueOf(primaryKeyValue));
        } else {
        	showListForm.setCloseCallBack(new CloseCallBack(this, ITC_TAX_FILE_F7_ADD));
        }

        // 设置过滤条件
        // 1.排除当前发薪档案已选，2. 排除人员非同档案
        List<QFilter> filters = new ArrayList<>(5);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        List<QFilter> filtersRel = new ArrayList<>(2);
        filtersRel.add(new QFilter("salaryfile.id", QCP.equals, salaryFile.get("id")));
        filtersRel.add(new QFilter("status", QCP.equals, "C"));
        // Collects the tax files already linked to this salary file with link status "C" so that
        // the picker leaves them out.
        DynamicObject[] query = serviceHelper.query("taxfile.id", filtersRel.toArray(new QFilter[0]));
        if (!SWCArrayUtils.isEmpty(query)) {
            Long[] excludeIds = new Long[query.length];
            for (int i = 0; i < query.length; i++) {
                excludeIds[i] = query[i].getLong("taxfile.id");
            }

            // The exclusion is added only when such links exist, since an empty not_in list is
            // never built.
            filters.add(new QFilter("id", QCP.not_in, excludeIds));
        }

        // The picker offers only tax files of the same person with status "C".
        filters.add(new QFilter("person.id", QCP.equals, person.get("id")));
        filters.add(new QFilter("status", QCP.equals, "C"));
        ListFilterParameter filterParams = showListForm.getListFilterParameter();
        filterParams.setQFilters(filters);

        // 打开表单
        this.getView().showForm(showListForm);
    }

    /**
     * Caches the selected link ids and then opens one of two confirm messages, both answered in
     * confirmCallBack under HSAS_SALARY_TAX_FILE_REL_DELETE.
     */
    private void showDeleteConfirmMessage(DynamicObject salaryFile, ListSelectedRowCollection selectedRows) {
        // 获取原有的关联信息
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        QFilter[] filtersRel = new QFilter[3];
        filtersRel[0] = new QFilter("salaryfile.id", QCP.equals, salaryFile.get("id"));
        filtersRel[1] = new QFilter("taxfile.status", QCP.equals, "C");
        filtersRel[2] = new QFilter("status", QCP.equals, "C");

        // Primary keys are cast to Long, and using a set removes duplicate selections before the
        // ids are cached.
        Set<Long> deleteIds = selectedRows.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toSet());
        this.getPageCache().put("deleteRelIds", JSONArray.toJSONString(deleteIds));

        // 只查询ID
        DynamicObject[] ids = serviceHelper.query("id", filtersRel);
        // No link with a "C" tax file exists, so deleting cannot leave the salary file unlinked,
        // and the plain warning is shown.
        if (SWCArrayUtils.isEmpty(ids)) {
            // 删除该记录后将无法恢复，确定要删除该记录吗？
            String confirmMsg = ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录吗？",
                    "SalaryFileTaxAddNewPlugin_16", SWC_HSAS_FORM_PLUGIN, new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
            return;
        }

        // 查找可保留的关联记录
        Set<Long> existIds = Arrays.stream(ids).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Subtracting the selection leaves the links that would survive. Example: links {1, 2}
        // with {1, 2} selected leave an empty set, which triggers the stronger warning; with {1}
        // selected, {2} remains and the plain warning is shown.
        existIds.removeAll(deleteIds);
        if (existIds.isEmpty()) {
            // 删除该记录后，当前发薪档案将不再关联任何个税档案，是否继续？
            String confirmMsg = ResManager.loadKDString("删除该记录后，当前发薪档案将不再关联任何个税档案，是否继续？",
                    "SalaryFileTaxAddNewPlugin_17", SWC_HSAS_FORM_PLUGIN, new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
            return;
        }

        // 删除该记录后将无法恢复，确定要删除该记录吗？
        String confirmMsg = ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录吗？",
                "SalaryFileTaxAddNewPlugin_16", SWC_HSAS_FORM_PLUGIN, new Object[0]);
        // Reached when at least one such link would remain after the delete.
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
    }
}
