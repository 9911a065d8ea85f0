/*
 * Edits a calculation item group: an entry grid in which each row pairs a salary item with a data
 * source and, optionally, a formula. Toolbar buttons open list pickers for salary items or
 * formulas. Each picker is filtered by main org, by country/area and by what the grid already
 * holds, and its closed callback turns the selection into new rows. A formula also brings in the
 * salary items it depends on, which are looked up in the formula cache. Changing area type or
 * country asks for confirmation, because the rows get cleared. Row deletion goes through a confirm
 * page, with the indices of formula-dependent rows kept in the page cache between
 * beforeDoOperation and closedCallBack.
 */
package kd.swc.hsas.formplugin.web.basedata.calitem;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.business.calitem.CalItemGroupHelper;
import kd.swc.hsas.business.calitem.TaxCalHSASServiceHelper;
import kd.swc.hsas.business.service.CalItemGroupServiceHelper;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算组成项目编辑页
 */
public class CalItemGroupEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {

    /**
     * Callback id for the salary item picker; closedCallBack matches it to route the returned rows
     * to newEntriesOperate.
     */
    private static final String ADD_ITEM_RTN = "addItemReturn";

    /**
     * Callback id for the formula picker; closedCallBack routes its result to addFormulaRows.
     */
    private static final String ADD_FORMULA="addFormula";

    /**
     * Key of the entry grid that holds the salary item, data source and formula rows; nearly every
     * method reads or writes it.
     */
    private static final String ENTRYENTITY="entryentity";

    private static final String  FIELD_SALARYITEM="salaryitem";

    private static final String  FIELD_DATASOURCE="datasource";

    private static final String FIELD_FORMULA="formula";

    /**
     * Key of the grid's operation column; initialize compares it case-insensitively against the
     * packaged control's key.
     */
    private static final String OPERATIONCOLUMN="operationcolumn";

    /**
     * Carry-to-next-period field; propertyChanged disables it and resets it to 0 when a row's data
     * source becomes "1".
     */
    private static final String FIELD_TONEXTPERIOD="tonextperiod";
    /**国家地区*/
    private static final String FIELD_AREATYPE="areatype";
    /**指定国家地区*/
    private static final String FIELD_AREATYPE_ASSIGN="2";
    /**国家*/
    private static final String FIELD_COUNTRY="country";
    /**国家地区回调ID*/
    private static final String CALLBACK_AREATYPE = "areaType";

    /**
     * 注册事件监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Base listeners are registered before this form adds its own.
        super.registerListener(e);
        //注册按钮事件
        String[] ctrlsListener = new String[]{"toolbar"};
        // Clicks on any toolbar item are routed to itemClick, which dispatches on the item key.
        this.addItemClickListeners(ctrlsListener);
        // 公式控件监听-加下拉选项
        BasedataEdit formulaBase = (BasedataEdit) this.getView().getControl(FIELD_FORMULA);
        // Registering this form makes beforeF7Select run before the formula dropdown opens, so the
        // dropdown can be narrowed to the current row's salary item.
        formulaBase.addBeforeF7SelectListener(this);
    }

    /**
     * 监听 赋值包响应事件，用于隐藏公式对应的 操作按钮
     */
    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Runs as the grid packages each cell for the client; only cells of the operation column
        // are touched.
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn) {
                if (OPERATIONCOLUMN.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    DynamicObject formula = pkEvent.getRowData().getDynamicObject("formula");
                    // The formatted value of an operation column cell is handled as its list of
                    // operation items.
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (kd.bos.form.operatecol.OperationColItem operationColItem : operationColItems) {
                        // 隐藏 查看公式、查看薪酬项目 操作按钮
                        if (formula == null) {
                            // Every item in the column is hidden for rows whose formula is empty,
                            // not just the two view items hidden by hideOperationColumn.
                            operationColItem.setVisible(false);
                        }
                    }
                }
            }
        });
        // The package listener is attached before the base initialization runs.
        super.initialize();
    }

    /**
     * 添加按钮事件监听
     * @param evt 按钮控件点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickedKey = evt.getItemKey();
        // The keys must match the toolbar item keys exactly; any other key is ignored here after
        // the base class has seen it.
        switch (clickedKey) {
            case "addformula":
                this.openFormulaF7();
                break;
            case "additem":
                this.openSalaryItemF7();
                break;
            case "showallformula":
                this.showAllFormula();
                break;
            default:
                break;
        }
    }

    /**
     * 打开添加薪酬项目F7
     */
    private void openSalaryItemF7() {
        // 添加按钮 前先判断地区
        boolean checkArea = AreaHelper.checkArea(this.getModel().getDataEntity());
        // Without a country/area the picker is not opened; an error notification is shown instead.
        if (!checkArea) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择国家地区后再选择“薪酬项目构成及计算公式”。",
                    "CalItemGroupEdit_4", "swc-hsas-formplugin"));
            return;
        }
        ListShowParameter showParameter = CalItemGroupHelper.openF7("hsbs_salaryitem",
                "bos_listf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, ADD_ITEM_RTN));
        // Starts from exclusions for salary items already in the grid plus the enabled and status
        // "C" conditions.
        List<QFilter> qFilters = this.salaryItemFilter();
        MainEntityType billEntityType = this.getModel().getDataEntityType();
        String mainOrgProp = billEntityType.getMainOrg();
        // The org-scoped base data filter is added only when the entity declares a main org and a
        // value with a primary key is set.
        if (StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject) this.getModel().getValue(mainOrgProp);
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                // The main org's primary key is cast directly to Long.
                long orgID = (Long) mainOrgObj.getPkValue();
                IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
                QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                qFilters.add(qFilter);
            }
        }
        // 根据国家地区的值查询是不是这个国家地区的
        String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
        // 获取基础资料Id
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        // The helper may return no filter; in that case the list is not restricted by area.
        QFilter areaFilter = AreaHelper.addAreaFilter(countryId, areaType);
        if (null != areaFilter) {
            qFilters.add(areaFilter);
        }
        // All collected filters go in as one list; the second argument is left null.
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection calruleItemEntryColl = (DynamicObjectCollection) dataModel.getEntryEntity(ENTRYENTITY);
        // Renumbers seq from 1 in the collection's current order, so a row's position matches its
        // seq after load.
        int i = 1;
        for (DynamicObject dynamicObject : calruleItemEntryColl) {
            dynamicObject.set("seq",i);
            i++;
        }
        // Clears the dirty flag so that renumbering alone does not mark the form as changed.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (fieldKey.equals(FIELD_DATASOURCE)) {
            // Only the first entry of the change set is handled, so a multi-row change updates
            // just one row's controls.
            ChangeData data = e.getChangeSet()[0];
            String dataSource = (String) data.getNewValue();
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Data source "1" means formula calculation: formula becomes editable,
            // carry-to-next-period is locked and set to 0. Any other value clears and locks the
            // formula and unlocks carry-to-next-period.
            if ("1".equals(dataSource)) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, FIELD_FORMULA);
                this.getView().setEnable(Boolean.FALSE, rowIndex, FIELD_TONEXTPERIOD);
                this.getModel().setValue(FIELD_TONEXTPERIOD, 0, rowIndex, parentRowIndex);
            } else {
                this.getModel().setValue(FIELD_FORMULA, null, rowIndex, parentRowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, FIELD_FORMULA);
                this.getView().setEnable(Boolean.TRUE, rowIndex, FIELD_TONEXTPERIOD);
            }
            // Runs after the formula may have been cleared above, so a non-formula row loses its
            // view-formula and view-salary-item buttons.
            this.hideOperationColumn(data);
        } else if (fieldKey.equals(FIELD_FORMULA)) {
            ChangeData data = e.getChangeSet()[0];
            DynamicObject formula = (DynamicObject) data.getNewValue();
            // 添加 公式依赖的薪酬项目
            if (formula != null) {
                // A newly chosen formula pulls in the salary items it depends on. Clearing a
                // formula (null) adds nothing.
                this.addSalaryItemRows(formula.getLong("id"));
                // Refreshes the changed row so its new formula value shows in the grid.
                this.getView().updateView(ENTRYENTITY, data.getRowIndex());
            }
        } else if (FIELD_AREATYPE.equals(fieldKey)) {
            // TRUE selects the area type branch of checkOpenConfirmPage; the country branch below
            // passes FALSE.
            this.checkOpenConfirmPage(e.getChangeSet(), Boolean.TRUE);
        } else if (FIELD_COUNTRY.equals(fieldKey)) {
            this.checkOpenConfirmPage(e.getChangeSet(), Boolean.FALSE);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置国家信息隐藏属性
        String type = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
        // The country field is shown only when area type is "2" (assigned country/area); otherwise
        // it is hidden.
        if (SWCStringUtils.equals(type,FIELD_AREATYPE_ASSIGN)) {
            this.getView().setVisible(Boolean.TRUE, FIELD_COUNTRY);
        } else {
            this.getView().setVisible(Boolean.FALSE, FIELD_COUNTRY);
        }

        // Only when the tax calculation service is not enabled do the helpers adjust the view and
        // the grid's data source editability.
        if(!TaxCalServiceHelper.getTaxCalEnableStatus()){
            TaxCalHSASServiceHelper.setTaxCalStatus(this.getView());
            TaxCalHSASServiceHelper.setDatasourceEnableByTaxService(this.getView(), ENTRYENTITY);
        }
    }

    /**
     * 修改国家或地区前需要向用户确认
     * @param changeSets
     * @param isAraeType
     */
    private void checkOpenConfirmPage(ChangeData[] changeSets, Boolean isAraeType) {
        DynamicObjectCollection calruleitementry = getModel().getEntryEntity(ENTRYENTITY);
        // With no rows there is nothing to clear, so no confirmation is shown; the helper just
        // sets area type and country status.
        if (calruleitementry.isEmpty()) {
            // 设置 国家地区 为与主单据保持一致，且不可编辑
            AreaHelper.setAreaTypeAndcountryStatus(getModel(), getView());
            return;
        }
        // No change data means no old value to carry into the confirmation, so nothing is shown.
        if (null == changeSets || changeSets.length == 0) {
            return;
        }
        // 修改前的国家地区值
        String customValue = "";
        // 回调Id
        String callBack = "";
        // The old value travels as the confirm's custom value so the callback can work with it.
        // For area type it is the old string, for country the old record's id as a string. It
        // stays "" when there was no old value.
        if (isAraeType) {
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                customValue = (String) changeData.getOldValue();
            }
            callBack = CALLBACK_AREATYPE;
        } else {
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                DynamicObject country = (DynamicObject) oldValue;
                Object countryId = (Object) country.get("id");
                customValue = String.valueOf(countryId);
            }
            callBack = FIELD_COUNTRY;
        }
        // The callback id chosen above (area type or country) decides which branch of
        // confirmCallBack handles the answer.
        getView().showConfirm(ResManager.loadKDString("切换后将清空“薪酬项目构成及计算公式”，请确定是否切换。",
                "CalItemGroupEdit_5", "swc-hsas-formplugin"), "", MessageBoxOptions.OKCancel, null,
                new ConfirmCallBackListener(callBack), null, customValue);
    }

    /**
     * 添加公式时添加相关的薪酬项目
     * @param formulabaseId
     */
    private void addSalaryItemRows(long formulabaseId) {
        List<String> salaryItemUniqueCodeList = new ArrayList<String>(10);
        List<String> needAddUniqueCodeList = new ArrayList<String>(10);
        // Collects the unique codes of the salary items already in the grid, so the dependency
        // lookup can compare against them.
        CalItemGroupServiceHelper.addSalaryItemUniqueCodeToList(getModel()
                .getEntryEntity(ENTRYENTITY), salaryItemUniqueCodeList);
        Map<String, Map<String, String>> allFormulaCacheMap = FormulaCacheUtils.getFormulaCacheMap();
        // The formula cache is keyed by the formula id as a string. The helper fills
        // needAddUniqueCodeList from this formula's cached entry, using the codes already
        // collected.
        CalItemGroupServiceHelper.addDependOnSalaryItemToList(salaryItemUniqueCodeList,
                allFormulaCacheMap.get(String.valueOf(formulabaseId)), needAddUniqueCodeList);
        // If there is nothing to add, no rows are created and no notification is shown.
        if (needAddUniqueCodeList.size() == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The new rows are created in one batch between beginInit and endInit, and the grid is
        // then refreshed explicitly with updateView.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(FIELD_SALARYITEM);
        vs.addField(FIELD_DATASOURCE);
        QFilter qFilter = new QFilter("uniquecode", "in", needAddUniqueCodeList);
        QFilter[] filters = new QFilter[] {qFilter};
        // Dependent salary items are loaded by unique code.
        DynamicObject[] salaryItemArray = CalItemGroupServiceHelper.getDataByFids(filters);
        for (DynamicObject salaryObj : salaryItemArray) {
            String taxTag = salaryObj.getString("taxtag");
            // Unlike addFormulaRows, which fixes data source 4 for dependent items, here each
            // item's data source comes from its tax tag.
            String datasource = TaxCalHSASServiceHelper.getDatasourceByTaxService(taxTag);
            vs.addRow(new Object[] {salaryObj.getPkValue(), datasource});
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRYENTITY);
        this.getView().showSuccessNotification(ResManager.loadKDString("添加成功，同时带入了计算公式的依赖薪酬项目",
                "CalRuleEdit_23", "swc-hsas-formplugin"));
    }

    /**
     *  按钮操作后处理
     * @param args 操作完成参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        int index = 0;
        DynamicObject obj = null;
        DynamicObject formulaObj = null;
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "disable":
            case "enable":
                // After save, submit, audit and the other status operations, the grid's entry
                // state is cleared.
                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                entryGrid.clearEntryState();
                break;
            case "viewformula":
                // View formula acts on the grid's current row and does nothing when that row has
                // no formula.
                index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                obj = this.getModel().getEntryRowEntity(ENTRYENTITY, index);
                formulaObj = (DynamicObject) obj.get(FIELD_FORMULA);
                if (formulaObj != null) {
                    CalItemGroupHelper.openFormulaSettingPage(this.getView(), formulaObj.getLong("id"),
                            formulaObj.getString("name"));
                }
                break;
            case "viewsalaryitem":
                // View salary item likewise uses the current row and opens the salary item page
                // from that row's formula record.
                index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                obj = this.getModel().getEntryRowEntity(ENTRYENTITY, index);
                formulaObj = (DynamicObject) obj.get(FIELD_FORMULA);
                if (formulaObj != null) {
                    CalItemGroupHelper.opeanSalaryItemPage(this.getView(), formulaObj);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 删除分录前校验是否选中行
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        switch (operKey) {
            case "donothing_deleteentry":
                // The selected rows are read from the client view proxy's entry state, not from
                // the model.
                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                String entryKey = ENTRYENTITY;
                int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
                // With no row selected, the operation is cancelled and a tip asks the user to
                // select a row.
                if (null == rowIndexs || rowIndexs.length < 1) {
                    args.setCancel(true);
                    // 请选中一行再进行操作
                    String content = ResManager.loadKDString("请选中一行再进行操作",
                            "CalItemGroupEdit_1", "swc-hsas-formplugin");
                    this.getView().showTipNotification(content);
                } else {
                    // The rows are not removed here; removal happens in deleteEntryData once the
                    // confirm page closes.
                    this.checkEntryDataAndOpenConfirmPage(rowIndexs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 查看是否有被公式依赖的薪酬项目，如果有，打开二次确认页面
     * @param rowIndexs
     */
    private void checkEntryDataAndOpenConfirmPage(int[] rowIndexs) {
        DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYENTITY);
        // Unique codes of the salary items that the grid's formulas depend on.
        List<String> dependOnSItemList = CalItemGroupHelper.getFormualDependSItemCodeList(entryList);
        DynamicObject entry = null;
        // 可直接删除的行数
        int successCount = 0;
        List<Integer> formulaIndexList = new ArrayList<Integer>(rowIndexs.length);
        // Splits the selection into depended-on rows and freely deletable rows. For example, with
        // rows [0,2,5] selected and only row 2's item depended on, formulaIndexList becomes [2]
        // and successCount becomes 2.
        for (int index : rowIndexs) {
            entry = (DynamicObject) entryList.get(index);
            if (dependOnSItemList.contains(entry.getString("salaryitem.uniquecode"))) {
                formulaIndexList.add(index);
            } else {
                successCount++;
            }
        }
        // 添加缓存，否则在二次确认页面返回参数接收不到关联弹窗序号对应的薪酬项目序号
        SWCPageCache page = new SWCPageCache(this.getView());
        // The depended-on row indices are stored in the page cache, because deleteEntryData reads
        // them back when the confirm page returns.
        page.put("formulaIndexList", formulaIndexList);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_deleteconfirm");
        parameter.setCaption(ResManager.loadKDString("操作确认", "CalRuleEdit_19", "swc-hsas-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "deleteentry_confirmcallback");
        parameter.setCloseCallBack(closeCallBack);
        // The confirm page gets the counts: with the example above, totalCount 3, successNum 2,
        // formulaWarningNum 1. groupWarningNum is always 0 from this form.
        parameter.setCustomParam("totalCount", rowIndexs.length);
        parameter.setCustomParam("successNum", successCount);
        parameter.setCustomParam("formulaWarningNum", formulaIndexList.size());
        parameter.setCustomParam("groupWarningNum", 0);
        parameter.setCustomParam("pageFlag", "hsas_calitemgroup");
        this.getView().showForm(parameter);
    }

    /**
     * 切换国家地区确认框的回调处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The entry key passed to the area helpers here is the literal "ENTRYENTITY".
        String[] entryEntityKeys = {"ENTRYENTITY"};
        // Routes by the callback id set in checkOpenConfirmPage: area type changes go to one
        // helper, country changes to the other.
        if (CALLBACK_AREATYPE.equals(messageBoxClosedEvent.getCallBackId())) {
            AreaHelper.confirmAfterModifyAraeType(messageBoxClosedEvent, getModel(), getView(), null, entryEntityKeys);

        } else if (FIELD_COUNTRY.equals(messageBoxClosedEvent.getCallBackId())) {
            AreaHelper.confirmAfterModifyCountry(messageBoxClosedEvent, getModel(), getView(), null, entryEntityKeys);
        }
    }

    // region 回调函数处理
    /**
     * 回调函数处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackValue = closedCallBackEvent.getActionId();
        // Action ids match the CloseCallBack ids set when the salary item picker, formula picker
        // and delete confirm page were opened.
        switch (callBackValue) {
            case ADD_ITEM_RTN:
                //选中的薪酬项目数据
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                this.newEntriesOperate(rows);
                break;
            case ADD_FORMULA:
                ListSelectedRowCollection data = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                this.addFormulaRows(data);
                break;
            case "deleteentry_confirmcallback":
                // The delete confirm page returns a map whose isFormulaDependSItem flag decides
                // whether depended-on rows are deleted too.
                this.deleteEntryData((Map<String, Boolean>) closedCallBackEvent.getReturnData());
                break;
            default:
                break;
        }
    }

    /**
     * 删除计算组成以下项目，二次确认页面的回调函数
     * @param map 回调参数
     */
    private void deleteEntryData(Map<String, Boolean> map) {
        /*
         * isFormulaDependSItem : true (关联公式依赖的项目)
         * isFormulaDependSItem : false （不关联公式依赖的项目）
         */
        if (map == null) {
            // When the confirm page returns no map, no rows are deleted and the cached index list
            // is left in place.
            return;
        }
        IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
        String entryKey = ENTRYENTITY;
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The selection is read again from the client at callback time and is expected to match
        // the indices cached earlier.
        int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
        Boolean isFormulaDependSItem = map.get("isFormulaDependSItem");
        SWCPageCache page = new SWCPageCache(this.getView());
        List<Integer> formulaIndexList = (List<Integer>) page.get("formulaIndexList", List.class);
        // The cached list is removed right after it is read, so a later deletion cannot reuse
        // stale indices.
        page.remove("formulaIndexList");
        if (isFormulaDependSItem) {
            // Confirmed with dependencies included: every selected row is deleted.
            model.deleteEntryRows(entryKey, rowIndexs);
        } else {
            if (formulaIndexList.size() == 0) {
                // No selected row is depended on by a formula, so the whole selection is deleted.
                model.deleteEntryRows(entryKey, rowIndexs);
                return;
            }
            List<Integer> deleteIndexList = new ArrayList<Integer>();
            // 过滤被公式使用的行，只对不包含的进行删除
            for (int index : rowIndexs) {
                if (!formulaIndexList.contains(index)) {
                    deleteIndexList.add(index);
                }
            }
            rowIndexs = new int[deleteIndexList.size()];
            for (int i = 0; i < deleteIndexList.size(); i++) {
                rowIndexs[i] = deleteIndexList.get(i);
            }
            model.deleteEntryRows(entryKey, rowIndexs);
        }
    }

    /**
     *  添加一行数据处理
     * @param rows 选择的薪酬项目
     */
    private void newEntriesOperate(ListSelectedRowCollection rows) {
        // A null or empty selection returns without touching the grid.
        if (rows == null) {
            return;
        }
        if (rows.size() == 0) {
            return;
        }
        // The picker's primary keys are cast to Long and used to reload the full salary item
        // records.
        List<Long> fIds = rows.stream().map(x->(Long)x.getPrimaryKeyValue()).collect(Collectors.toList());
        QFilter fIdFilter = new QFilter("id","in",fIds);
        QFilter[] filters = new QFilter[]{fIdFilter};
        DynamicObject[] collection = CalItemGroupServiceHelper.getDataByFids(filters);
        IEntryOperate entryOperate = this.getModel();
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get(ENTRYENTITY);
        EntryType entryType = (EntryType) entryProp.getItemType();
        AbstractFormDataModel model=(AbstractFormDataModel)this.getModel();
        model.beginInit();
        for (int i = 0; i < collection.length; i++) {
            DynamicObject selectedRow = collection[i];
            // Each new row is built from the entry's own item type, then filled with the salary
            // item and a data source derived from its tax tag.
            DynamicObject row = new DynamicObject(entryType);
            row.set(FIELD_SALARYITEM, selectedRow);
            String taxTag = selectedRow.getString("taxtag");
            String datasource = TaxCalHSASServiceHelper.getDatasourceByTaxService(taxTag);
            row.set(FIELD_DATASOURCE, datasource);
            // Rows are created one at a time in init mode; the grid is refreshed once after
            // endInit.
            entryOperate.createNewEntryRow(ENTRYENTITY, row);
        }
        model.endInit();
        this.getView().updateView(ENTRYENTITY);
    }
    //endregion
    /**
     * 过滤薪酬项目
     * @return
     */
    private List<QFilter> salaryItemFilter() {
        IEntryOperate entryOperate = this.getModel();
        DynamicObjectCollection collection = entryOperate.getEntryEntity(ENTRYENTITY);
        List<QFilter> filters = new ArrayList<QFilter>();
        QFilter idFilter=null;
        // Adds one "!=" condition per existing row, so no salary item already in the grid is
        // offered again.
        for (DynamicObject obj : collection) {
            DynamicObject itemObj =(DynamicObject) obj.get(FIELD_SALARYITEM);
            idFilter = new QFilter("id", "!=", itemObj.getLong("id"));
            filters.add(idFilter);
        }
        // Only enabled salary items with status "C" are offered.
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        return filters;
    }

    /**
     * 打开公式F7
     */
    private void openFormulaF7() {
        // 添加公式按钮 前先判断地区
        boolean checkArea = AreaHelper.checkArea(this.getModel().getDataEntity());
        // Same area check as the salary item picker: without a country/area no formula picker
        // opens.
        if (!checkArea) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择国家地区后再选择“薪酬项目构成及计算公式”。",
                    "CalItemGroupEdit_4", "swc-hsas-formplugin"));
            return;
        }
        ListShowParameter showParameter = CalItemGroupHelper.openF7("hsas_formulabase",
                "bos_listf7");
        // Its result comes back through closedCallBack under ADD_FORMULA.
        showParameter.setCloseCallBack(new CloseCallBack(this, ADD_FORMULA));
        List<QFilter> qFilters = this.getFormulaFilterCondition();
        MainEntityType billEntityType = this.getModel().getDataEntityType();
        String mainOrgProp = billEntityType.getMainOrg();
        // Same org scoping as the salary item picker, applied here to formulas.
        if (StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject) this.getModel().getValue(mainOrgProp);
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                long orgID = (Long) mainOrgObj.getPkValue();
                IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
                QFilter qFilter = baseDataService.getBaseDataFilter("hsas_formulabase", orgID);
                qFilters.add(qFilter);
            }
        }
        // 根据国家地区的值查询是不是这个国家地区的
        String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
        // 获取基础资料Id
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        // Same optional area filter as the salary item picker; a null result leaves formulas
        // unrestricted by area.
        QFilter areaFilter = AreaHelper.addAreaFilter(countryId, areaType);
        if (null != areaFilter) {
            qFilters.add(areaFilter);
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }

    /**
     * 过滤公式
     * @return
     */
    private List<QFilter> getFormulaFilterCondition() {
        IEntryOperate entryOperate = this.getModel();
        DynamicObjectCollection collection = entryOperate.getEntryEntity(ENTRYENTITY);
        List<QFilter> filters = new ArrayList<QFilter>();
        List<Long> formulaBaseIdList = new ArrayList();
        List<Long> salaryItemIdList = new ArrayList();
        DynamicObject itemObj = null;
        for (DynamicObject obj : collection) {
            itemObj = (DynamicObject) obj.get(FIELD_FORMULA);
            // A row may have no formula, but every row's salary item is read unconditionally.
            if (itemObj != null) {
                formulaBaseIdList.add(itemObj.getLong("id"));
            }
            itemObj = (DynamicObject) obj.get(FIELD_SALARYITEM);
            salaryItemIdList.add(itemObj.getLong("id"));
        }
        if (formulaBaseIdList.size() > 0) {
            // 排除已经选定的公式
            filters.add(new QFilter("id", "not in", formulaBaseIdList));
        }
        if (salaryItemIdList.size() > 0) {
            // 排除薪酬项目已在分录中的公式
            filters.add(new QFilter("salaryitem", "not in", salaryItemIdList));
        }
        // 只允许选择已审核且启用的公式
        filters.add(new QFilter("enable", "=", "1"));
        // Together with the enabled condition, this limits the picker to formulas with status "C".
        filters.add(new QFilter("status", "=", "C"));
        return filters;
    }

    /**
     * 添加公式行
     * @param data 选择的公式
     */
    private void addFormulaRows(ListSelectedRowCollection data) {
        // A null or empty selection adds nothing and shows nothing.
        if (data == null || data.size() == 0) {
            return;
        }
        AbstractFormDataModel model=(AbstractFormDataModel)this.getModel();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(FIELD_SALARYITEM);
        vs.addField(FIELD_DATASOURCE);
        vs.addField(FIELD_FORMULA);
        model.beginInit();
        DynamicObject salaryItem = null;
        DynamicObject tempFormula = null;
        List<String> errorMsgList = new ArrayList<String>(10);
        List<String> salaryItemUniqueCodeList = new ArrayList<String>(10);
        // The helper returns the formulas that can be added, keyed in a map, and fills
        // errorMsgList and salaryItemUniqueCodeList from the selection.
        Map<String, DynamicObject> dataMap = CalItemGroupServiceHelper.getSelectFormulaMap(data, errorMsgList,
                salaryItemUniqueCodeList);
        // The codes of salary items already in the grid are appended, so the dependency lookup
        // below sees both them and the new items.
        CalItemGroupServiceHelper.addSalaryItemUniqueCodeToList(getModel().getEntryEntity(ENTRYENTITY),
                salaryItemUniqueCodeList);
        Map<String, Map<String, String>> allFormulaCacheMap = FormulaCacheUtils.getFormulaCacheMap();
        List<String> needAddUniqueCodeList = new ArrayList<String>(10);
        // Each accepted formula becomes one row holding the formula's own salary item, data source
        // 1 and the formula itself. Its dependencies are then collected into
        // needAddUniqueCodeList.
        for (Map.Entry<String, DynamicObject> entry : dataMap.entrySet()) {
            tempFormula = entry.getValue();
            salaryItem = tempFormula.getDynamicObject(FIELD_SALARYITEM);
            // 数据来源：1 公式计算
            vs.addRow(new Object[] {salaryItem.getPkValue(), 1,
                    tempFormula.getPkValue()});
            CalItemGroupServiceHelper.addDependOnSalaryItemToList(salaryItemUniqueCodeList,
                    allFormulaCacheMap.get(String.valueOf(tempFormula.getPkValue())), needAddUniqueCodeList);
        }

        // All dependencies of all accepted formulas are fetched in a single query by unique code.
        QFilter qFilter = new QFilter("uniquecode", "in", needAddUniqueCodeList);
        QFilter[] filters = new QFilter[] {qFilter};
        DynamicObject[] salaryItemArray = CalItemGroupServiceHelper.getDataByFids(filters);
        boolean isAddDependItem = false;
        for (DynamicObject salaryObj : salaryItemArray) {
            // The flag records whether any dependent row was actually added, which decides the
            // message chosen below.
            isAddDependItem = true;
            // 依赖的薪酬项目，数据来源为 4
            vs.addRow(new Object[] {salaryObj.getPkValue(), 4, null});
        }
        // Formula rows and dependent rows are created in one batch, then the grid is refreshed.
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRYENTITY);
        // If any selection failed, a result page shows the counts: selected, accepted, failed. For
        // example, 5 selected with 3 accepted and 2 errors gives 5, 3, 2 in the format.
        if (errorMsgList.size() > 0) {
            String format = this.chooseMsg(isAddDependItem);
            String totalMessage = String.format(format, data.size(), dataMap.size(), errorMsgList.size());
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    // 添加公式
                    ResManager.loadKDString("添加公式", "CalRuleEdit_16", "swc-hsas-formplugin"), totalMessage,
                    errorMsgList);
            this.getView().showForm(parameters);
        } else {
            // With no failures, a notification appears only when dependent items were added;
            // otherwise the addition is silent.
            if (isAddDependItem) {
                this.getView().showSuccessNotification(ResManager.loadKDString("添加成功，同时带入了计算公式的依赖薪酬项目",
                        "CalRuleEdit_23", "swc-hsas-formplugin"));
            }
        }

    }

    /**
     * 返回提示信息
     * @param isAddDependItem true：需要添加薪酬项目
     * @return 提示信息
     */
    private String chooseMsg(boolean isAddDependItem) {
        // Both formats take three %d values, in the order selected, succeeded, failed, matching
        // the String.format call in addFormulaRows.
        if (isAddDependItem) {
            // 共添加%d个公式，%d个添加成功（同时带入了依赖薪酬项目），%d个添加失败
            return ResManager.loadKDString("共添加%d个公式，%d个添加成功（同时带入了依赖薪酬项目），%d个添加失败",
                    "CalRuleEdit_24", "swc-hsas-formplugin");
        }
        // 共添加%d个公式，%d个添加成功，%d个添加失败
        return ResManager.loadKDString("共添加%d个公式，%d个添加成功，%d个添加失败", "CalRuleEdit_17",
                "swc-hsas-formplugin");
    }

    /**
     * 隐藏操作按钮 [公式为空，才能切换数据来源]
     * @param data
     */
    private void hideOperationColumn(ChangeData data) {
        DynamicObject entryObj = data.getDataEntity();
        DynamicObject formula = entryObj.getDynamicObject(FIELD_FORMULA);
        // 公式不为空，不需要处理操作列
        if (formula != null) {
            return;
        }
        int index = data.getRowIndex();
        EntryGrid grid = this.getControl(ENTRYENTITY);
        List<String> operationKeys = new ArrayList<String>(2);
        operationKeys.add("viewformula");
        operationKeys.add("viewsalaryitem");
        // Only the view-formula and view-salary-item items of this one row are hidden.
        grid.hideOperateItems(OPERATIONCOLUMN, index, operationKeys);
    }

    /**
     * 查看全部公式
     */
    private void showAllFormula() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Long> formulaBaseIdList = new ArrayList<Long>(collection.size());
        DynamicObject itemObj = null;
        // Collects the ids of all formulas in the grid, skipping rows without one. With no
        // formulas the list passed on is empty.
        for (DynamicObject entry : collection) {
            itemObj = (DynamicObject) entry.get(FIELD_FORMULA);
            if (itemObj != null) {
                formulaBaseIdList.add(itemObj.getLong("id"));
            }
        }
        CalItemGroupHelper.showAllFormula(formulaBaseIdList, this.getView());
    }

    /**
     * 实现接口 BeforeF7SelectListener
     * 公式下拉过滤同一薪酬项目构成的公式
     * 
     * @param arg
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        switch (fieldKey) {
            case FIELD_FORMULA:
                // 获取 薪酬项目Id
                int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY, index);
                Long salaryItemId = obj.getLong(FIELD_SALARYITEM + ".id");
                ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                QFilter qFilter = new QFilter(FIELD_SALARYITEM, "=", salaryItemId);
                // 根据国家地区的值查询是不是这个国家地区的
                String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
                // 获取基础资料Id
                long countryId = this.getModel().getDataEntity().getLong("country.id");
                QFilter areaFilter = AreaHelper.addAreaFilter(countryId, areaType);
                if (null != areaFilter) {
                    // The area condition is combined with the salary item condition using and.
                    qFilter.and(areaFilter);
                }
                // The combined condition is set as the dropdown list's filter.
                param.getListFilterParameter().setFilter(qFilter);
                break;
            default:
                break;
        }
    }
}
