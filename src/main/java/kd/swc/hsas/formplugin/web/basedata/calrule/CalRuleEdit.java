/*
 * Runs the edit form of a payroll calculation rule, whose entry grid holds salary items,
 * calculation item groups and formulas. It keeps each row's editable fields in line with the row's
 * group, data source and item data type, and before save, submit and audit it checks for a payout
 * item and for total or net salary items that have no formula. Toolbar items open F7 list dialogs,
 * and closedCallBack turns the picked rows into one batch of new entry rows between beginInit and
 * endInit, after which setEntryFieldState applies field states again. Deletion goes through a
 * modal confirm page, with the formula-dependent row indexes held in the page cache until its
 * callback runs. Changing the area type or the country on a rule that already has data raises a
 * confirm, and its callback passes the work to AreaHelper.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsas.business.calitem.CalItemGroupHelper;
import kd.swc.hsas.business.calitem.TaxCalHSASServiceHelper;
import kd.swc.hsas.business.service.CalItemGroupServiceHelper;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description: 工资计算规则编辑界面
 */
public class CalRuleEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {
    /**
     * Callback ids for the save, submit and audit confirm dialogs. confirmCallBack tells dialogs
     * apart only by these ids, so each must differ from the others and from CALLBACK_AREATYPE and
     * FIELD_COUNTRY, which use the same id space.
     */
    private static final String CALLBACKID_SAVE = "ILOVEYOUBABY";
    private static final String CALLBACKID_SUBMIT = "SORRYYOUAREAGOODMAN";
    private static final String CALLBACKID_AUDIT = "IAMFINE";
    /**
     * Option variable names that confirmCallBack sets when it runs save, submit or audit again
     * after the user answers Yes. When beforeDoOperation finds one of them, it returns early, so
     * the second run skips the checks that raised the prompt.
     */
    private static final String SAVE_AFTERCONFIRM = "notfirstsave";
    private static final String SUBMIT_AFTERCONFIRM = "notfirstsubmit";
    private static final String AUDIT_AFTERCONFIRM = "notfirstaudit";
    private static final String ADVCONTOOLBARAP="advcontoolbarap";
    private static final String CALRULEITEMENTRY="calruleitementry";
    private static final String FIELD_SALARYITEM="salaryitem";
    private static final String FIELD_ISPAYOUTITEM="ispayoutitem";
    private static final String FIELD_SALARYITEMTYPE="salaryitemtype";
    /**
     * Dotted path that propertyChanged uses to read the item type id from a newly chosen salary
     * item, so it can copy that id into the row's salaryitemtype field.
     */
    private static final String FIELD_SALARYITEMTYPEID="salaryitemtype.id";
    private static final String FIELD_DATASOURCE="datasource";
    private static final String FIELD_FORMULA="formula";
    private static final String FIELD_CALITEMGROUP="calitemgroup";
    private static final String OPERATIONCOLUMN="operationcolumn";

    /**
     * Header fields that hold the rule's total salary and net salary items. The delete, save-check
     * and F7 code compare them with entry rows by item number.
     */
    private static final String TOTAL_SALARY = "totalsalary";
    private static final String NET_SALARY = "netsalary";
    private static final String ISCONVERT = "isconvert";
    private static final String CUSTOMPRORATIONRULE = "customprorationrule";
    private static final String FIELD_AREATYPE = "areatype";
    /**
     * Only when areatype holds this value does afterBindData show the country field.
     */
    private static final String FIELD_AREATYPE_ASSIGN = "2";
    private static final String FIELD_COUNTRY = "country";
    /**
     * Callback id of the area-type confirm. The country confirm uses FIELD_COUNTRY as its callback
     * id instead.
     */
    private static final String CALLBACK_AREATYPE = "areaType";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(ADVCONTOOLBARAP);
        // The formula, total salary and net salary fields all send their F7 opening through
        // beforeF7Select, which picks the filter by field key.
        BasedataEdit formulaBase = (BasedataEdit)this.getView().getControl(FIELD_FORMULA);
        formulaBase.addBeforeF7SelectListener(this);

        BasedataEdit totalSalaryEdit = (BasedataEdit)this.getView().getControl(TOTAL_SALARY);
        totalSalaryEdit.addBeforeF7SelectListener(this);

        BasedataEdit netSalaryEdit = (BasedataEdit)this.getView().getControl(NET_SALARY);
        netSalaryEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl(CALRULEITEMENTRY);
        // Runs each time grid cells are packaged for the client. For the operation column it hides
        // every item on rows that have no formula, so the view-formula and view-salary-item
        // actions cannot fire on an empty row.
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn && OPERATIONCOLUMN.equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                DynamicObject formula = pkEvent.getRowData().getDynamicObject(FIELD_FORMULA);
                List<OperationColItem> operationColItems= (List) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if(formula == null) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });

        // The listener is added before the parent's initialize runs.
        super.initialize();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
        // Renumbers seq from 1 in the current collection order. For example, three loaded rows get
        // 1, 2 and 3, whatever seq they were stored with.
        int i = 1;
        for(DynamicObject dynamicObject : calruleItemEntryColl){
            dynamicObject.set("seq", i);
            i++;
        }
        // Resets the changed flag so that the renumbering alone does not mark the loaded rule as
        // modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new rule starts out unchanged, so any defaults the parent set count as clean.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
        // The position in the collection is used as the grid row index, which requires the
        // collection and the grid to share the same row order.
        int index = 0;
        for (DynamicObject dynamicObject : calruleItemEntryColl) {
            this.setEntryFieldState(dynamicObject, index);
            index ++;
        }

        // When the tax calculation service is off, the helper adjusts tax-related state and
        // data-source enablement. It runs after the per-row loop, so its data-source settings are
        // the ones that remain.
        if (!TaxCalServiceHelper.getTaxCalEnableStatus()){
            TaxCalHSASServiceHelper.setTaxCalStatus(this.getView());
            TaxCalHSASServiceHelper.setDatasourceEnableByTaxService(this.getView(), CALRULEITEMENTRY);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "save":
                //保存-二次确认校验是否配置发薪项目
                RefObject<String> afterConfirm = new RefObject<>();
                // confirmCallBack sets this variable when it runs save again after a Yes answer,
                // and then no checks are repeated.
                if (formOperate.getOption().tryGetVariableValue(SAVE_AFTERCONFIRM, afterConfirm)) {
                    return;
                }

                // Save is not cancelled here. The warning text is only stored on the operation
                // option under confirmNoPayItem, next to any formula warning added below.
                boolean save_hasPayOutItem = this.checkHasPayOutItem();
                if (!save_hasPayOutItem) {
                    String msg = ResManager.loadKDString("当前计算规则无实发项目，无法进行薪资发放，是否继续？", "CalRuleEdit_0", "swc-hsas-formplugin");
                    formOperate.getOption().setVariableValue("confirmNoPayItem",msg);
                }
                //未关联计算公式二次确认
                this.setConfirmNoFormulaMsg(formOperate);

                // The formula check runs only for save. Submit and audit check only for a payout
                // item.
                return;
            case "submit":
                //提交-二次确认校验是否配置发薪项目
                RefObject<String> subAfterConfirm = new RefObject<>();
                // Same early return as for save, keyed on the submit variable.
                if (formOperate.getOption().tryGetVariableValue(SUBMIT_AFTERCONFIRM, subAfterConfirm)) {
                    return;
                }

                // Like save, submit only stores the message on the option and goes on.
                boolean submit_hasPayOutItem = checkHasPayOutItem();
                if (!submit_hasPayOutItem) {
                    String msg = ResManager.loadKDString("当前计算规则无实发项目，无法进行薪资发放，是否继续？", "CalRuleEdit_0", "swc-hsas-formplugin");
                    formOperate.getOption().setVariableValue("confirmNoPayItem",msg);
                }
                return;
            case "audit":
                //审批-二次确认校验是否配置发薪项目
                RefObject<String> auditAfterConfirm = new RefObject<>();
                // When the option carries the audit variable, this is the confirmed second run, so
                // the check is skipped.
                if (formOperate.getOption().tryGetVariableValue(AUDIT_AFTERCONFIRM, auditAfterConfirm)) {
                    return;
                }

                boolean audit_hasPayOutItem = checkHasPayOutItem();
                if (!audit_hasPayOutItem) {
                    String msg = ResManager.loadKDString("当前计算规则无实发项目，无法进行薪资发放，是否继续？", "CalRuleEdit_0", "swc-hsas-formplugin");
                    // Outside the history entity hsas_calrulehis, audit is the only operation
                    // cancelled here. It shows a Yes/No confirm, and on Yes confirmCallBack runs
                    // audit again with AUDIT_AFTERCONFIRM set. For the history entity the message
                    // goes onto the option, as save does.
                    if (!SWCStringUtils.equals(this.getView().getEntityId(), "hsas_calrulehis")) {
                        args.setCancel(true);
                        ConfirmCallBackListener autCallBack = new ConfirmCallBackListener(CALLBACKID_AUDIT);
                        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, autCallBack);
                    }else {
                        formOperate.getOption().setVariableValue("confirmNoPayItem",msg);
                    }
                }
                return;
            default:
                break;
        }
    }

    /**
     * Matches the header's total and net salary items to entry rows by item number and flags a
     * match only when that row has no formula. For example, with total A and net B, rows A without
     * a formula and B with one produce only confirmTotalSalNoFormulaMsg. A header item missing
     * from the entry sets no flag. At most one of the three option keys is set, and when both are
     * flagged only the combined message is used.
     */
    private void setConfirmNoFormulaMsg(FormOperate formOperate) {
        DynamicObject totalSalaryItem = (DynamicObject) this.getModel().getValue(TOTAL_SALARY);
        DynamicObject netSalaryItem = (DynamicObject) this.getModel().getValue(NET_SALARY);
        if (totalSalaryItem == null || netSalaryItem == null) {
            return;     // 总薪资或净薪资未设置时，不在此进行校验提示
        }
        String totalSalaryItemNumber = totalSalaryItem.getString("number");
        String netSalaryItemNumber = netSalaryItem.getString("number");

        DynamicObjectCollection calruleitementry = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        boolean hasSetupTotalSalary = false;
        boolean hasSetupNetSalary = false;
        for (DynamicObject dynamicObject : calruleitementry) {
            // 未设置计算公式的总薪资项目
            if (totalSalaryItemNumber.equals(dynamicObject.getString("salaryitem.number")) && dynamicObject.getString("formula.number") == null) {
                hasSetupTotalSalary = true;
            }

            // 未设置计算公式的净薪资项目
            if (netSalaryItemNumber.equals(dynamicObject.getString("salaryitem.number")) && dynamicObject.getString("formula.number") == null) {
                hasSetupNetSalary = true;
            }
        }

        // The branches run from most specific to least, so a rule with both items flagged never
        // also gets the single-item messages.
        if (hasSetupNetSalary && hasSetupTotalSalary) {
            formOperate.getOption().setVariableValue("confirmAllSalNoFormulaMsg", String.format(ResManager.loadKDString("总薪资项目（%s）、净薪资项目（%s）未设置计算公式。", "CalRuleEdit_25", "swc-hsas-formplugin"), totalSalaryItem.getString("name"), netSalaryItem.getString("name")));
        } else if (hasSetupTotalSalary) {
            formOperate.getOption().setVariableValue("confirmTotalSalNoFormulaMsg", String.format(ResManager.loadKDString("总薪资项目（%s）未设置计算公式，是否继续？", "CalRuleEdit_21", "swc-hsas-formplugin"), totalSalaryItem.getString("name")));
        } else if (hasSetupNetSalary) {
            formOperate.getOption().setVariableValue("confirmNetSalNoFormulaMsg", String.format(ResManager.loadKDString("净薪资项目（%s）未设置计算公式，是否继续？", "CalRuleEdit_22", "swc-hsas-formplugin"), netSalaryItem.getString("name")));
        }
    }

    /**
     * @Description 判断是否有实发项目
     * @return boolean
     **/
    private boolean checkHasPayOutItem() {
        // Returns true as soon as any row has ispayoutitem equal to "1". A null or empty entry
        // also returns true, so a rule with no rows raises no payout prompt. Only a non-empty
        // entry with no payout row returns false.
        DynamicObjectCollection calruleitementry = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        if (calruleitementry != null && !calruleitementry.isEmpty()) {
            for (DynamicObject dynamicObject : calruleitementry) {
                String ispayoutitem = dynamicObject.getString(FIELD_ISPAYOUTITEM);
                if (SWCStringUtils.equals(ispayoutitem, "1")) {
                    return true;
                }
            }
            return false;
        }else {
            return true;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Toolbar keys not listed here do nothing.
        switch (key) {
            case "additem":
                this.openSalaryItemF7();
                break;
            case "addcalitemgroup" :
                openCalItemGroupF7();
                break;
            case "addformula":
                openFormulaF7();
                break;
            case "deleteentry":
                deleteEntry();
                break;
            case "showallformula":
                showAllFormula();
                break;

        }
    }

    /**
     * 根据计算元素组、数据来源和数据类型设置分录行字段是否可用
     */
    private void setEntryFieldState(DynamicObject dynamicObject, int index) {
        // Rows that came from a calculation item group have item, item type, data source and
        // formula locked, because their values belong to the group. Other rows can edit the first
        // three, and formula is enabled only when the data source is "1", the same rule
        // propertyChanged applies when the data source changes.
        DynamicObject calitemgroupObj = (DynamicObject)dynamicObject.get(FIELD_CALITEMGROUP);
        if (!SWCBaseUtils.isEmpty(calitemgroupObj)) {
            this.getView().setEnable(Boolean.FALSE, index, new String[]{FIELD_SALARYITEM});
            this.getView().setEnable(Boolean.FALSE, index, new String[]{FIELD_SALARYITEMTYPE});
            this.getView().setEnable(Boolean.FALSE, index, new String[]{FIELD_DATASOURCE});
            this.getView().setEnable(Boolean.FALSE, index, new String[]{FIELD_FORMULA});
        } else {
            this.getView().setEnable(Boolean.TRUE, index, new String[]{FIELD_SALARYITEM});
            this.getView().setEnable(Boolean.TRUE, index, new String[]{FIELD_SALARYITEMTYPE});
            this.getView().setEnable(Boolean.TRUE, index, new String[]{FIELD_DATASOURCE});

            String dataSource = dynamicObject.getString(FIELD_DATASOURCE);

            if (dataSource != null && dataSource.equals("1")) {
                this.getView().setEnable(Boolean.TRUE, index, new String[]{FIELD_FORMULA});
            } else {
                this.getView().setEnable(Boolean.FALSE, index, new String[]{FIELD_FORMULA});
            }
        }
        // isconvert is enabled only for item data type ids 1020 and 1010. A row without a salary
        // item leaves isconvert in whatever state it already had.
        DynamicObject salaryItemObj = (DynamicObject) dynamicObject.get(FIELD_SALARYITEM);
        if (null != salaryItemObj) {
            long showType = salaryItemObj.getLong("datatype.id");
            if (showType == 1020L
                    || showType == 1010L) {
                this.getView().setEnable(Boolean.TRUE, index, new String[]{"isconvert"});
            } else {
                this.getView().setEnable(Boolean.FALSE, index, new String[]{"isconvert"});
            }
        }
    }

    private void deleteEntry() {
        String entryKey = CALRULEITEMENTRY;
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Reads the selected rows from the client grid state. The same read is repeated in
        // deleteEntryData after the confirm page closes.
        int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
        if(rowIndexs.length > 0){
            this.checkEntryDataAndOpenConfirmPage(rowIndexs);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "CalRuleEdit_4", "swc-hsas-formplugin"), Integer.valueOf(3000));
        }
    }

    /**
     * Sorts each selected row into one of three groups: rows from a calculation item group, rows
     * whose salary item unique code some formula in the entry depends on, and free rows, which are
     * counted as successes. For example, selecting one group row, one depended-on row and one free
     * row sends totalCount 3, successNum 1, formulaWarningNum 1 and groupWarningNum 1 to the
     * confirm page.
     */
    private void checkEntryDataAndOpenConfirmPage(int[] rowIndexs) {
        DynamicObjectCollection entryList = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        /**
         * 公式依赖的薪酬项目code
         */
        List<String> dependOnSItemList =  CalItemGroupHelper.getFormualDependSItemCodeList(entryList);

        DynamicObject entry = null;
        int successCount = 0;

        DynamicObject itemGroup = null;
        List<Integer> groupIndexList = new ArrayList<>(rowIndexs.length);
        List<Integer> formulaIndexList = new ArrayList<>(rowIndexs.length);

        for (int index : rowIndexs) {
            entry = entryList.get(index);
            itemGroup = entry.getDynamicObject(FIELD_CALITEMGROUP);
            if(itemGroup != null) {
                groupIndexList.add(index);
            } else {
                if(dependOnSItemList.contains(entry.getString("salaryitem.uniquecode"))) {
                    formulaIndexList.add(index);
                } else {
                    successCount++;
                }
            }
        }

        // The formula-dependent indexes go into the page cache because getDeleteRowIndexs runs in
        // the later close callback and reads them from there.
        SWCPageCache page = new SWCPageCache(this.getView());
        page.put("formulaIndexList", formulaIndexList);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_deleteconfirm");
        parameter.setCaption(ResManager.loadKDString("操作确认", "CalRuleEdit_19", "swc-hsas-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action id must match the deleteentry_confirmcallback case in closedCallBack, which
        // receives the user's choices as a map.
        CloseCallBack closeCallBack = new CloseCallBack(this, "deleteentry_confirmcallback");
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("totalCount", rowIndexs.length);
        parameter.setCustomParam("successNum", successCount);
        parameter.setCustomParam("formulaWarningNum", formulaIndexList.size());
        parameter.setCustomParam("groupWarningNum", groupIndexList.size());
        parameter.setCustomParam("pageFlag", "hsas_calrule");
        this.getView().showForm(parameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // These header fields and the entry are what the AreaHelper confirm handlers are given to
        // clear when an area or country change is accepted.
        String[] keys= new String[]{NET_SALARY,TOTAL_SALARY};
        String[] entryEntityKeys= new String[]{CALRULEITEMENTRY};
        if (CALLBACKID_SAVE.equals(messageBoxClosedEvent.getCallBackId())) {
            // Any answer other than Yes does nothing, so the operation cancelled in
            // beforeDoOperation stays cancelled.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(SAVE_AFTERCONFIRM, "true");
                this.getView().invokeOperation("save", operateOption);
            }
        } else if (CALLBACKID_SUBMIT.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(SUBMIT_AFTERCONFIRM, "true");
                this.getView().invokeOperation("submit", operateOption);
            }
        } else if (CALLBACKID_AUDIT.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(AUDIT_AFTERCONFIRM, "true");
                this.getView().invokeOperation("audit", operateOption);
            }
        } else if (CALLBACK_AREATYPE.equals(messageBoxClosedEvent.getCallBackId())) {
            // The old area type or country travels with the event as the confirm's custom value,
            // which checkOpenConfirmPage set when it opened the dialog.
            AreaHelper.confirmAfterModifyAraeType(messageBoxClosedEvent, this.getModel(), this.getView(), keys, entryEntityKeys);
        } else if (FIELD_COUNTRY.equals(messageBoxClosedEvent.getCallBackId())) {
            AreaHelper.confirmAfterModifyCountry(messageBoxClosedEvent, this.getModel(), this.getView(), keys, entryEntityKeys);
        }
    }

    /**
     * 选中行索引转换
     * @param rowIndexs
     * @param map
     * @return
     */
    private int[] getDeleteRowIndexs(int[] rowIndexs, Map<String, Boolean> map) {
        // The map holds the confirm page's answers. isFormulaDependSItem keeps the
        // formula-dependent rows in the deletion, and isCalItemGroupSItem keeps group rows,
        // widened to every row of each touched group. For example, with selection [1, 4], rows 0,
        // 1 and 2 in group G, and row 4 free, the result is [0, 1, 2, 4]. With isCalItemGroupSItem
        // false, rows 0 to 2 are dropped.
        List<Integer> rowIndexList = new ArrayList<>();
        List<Long> calitemgroupObjIds = new ArrayList<>();

        Boolean isFormulaDependSItem = map.get("isFormulaDependSItem");
        Boolean isCalItemGroupSItem = map.get("isCalItemGroupSItem");
        SWCPageCache page = new SWCPageCache(this.getView());
        // The cached list is removed right after it is read, so a later deletion cannot reuse
        // indexes from an earlier confirm page.
        List<Integer> formulaIndexList = page.get("formulaIndexList", List.class);
        page.remove("formulaIndexList");

        DynamicObjectCollection coll = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        for (int index : rowIndexs) {
            DynamicObject dynamicObject = (DynamicObject) coll.get(index);
            DynamicObject calitemgroupObj = (DynamicObject)dynamicObject.get(FIELD_CALITEMGROUP);
            if (!SWCBaseUtils.isEmpty(calitemgroupObj)) {
                if (isCalItemGroupSItem) {
                    long id = calitemgroupObj.getLong("id");
                    if (!calitemgroupObjIds.contains(id)) {
                        calitemgroupObjIds.add(id);
                    }
                }
            } else {
                // A non-group row is deleted when it is not formula-dependent, or when it is and
                // the user chose to delete those rows too.
                if(!formulaIndexList.contains(index) || isFormulaDependSItem) {
                    rowIndexList.add(index);
                }
            }
        }

        /**
         * 计算元素组对应的薪酬项目每一行都需要删除
         */
        if (calitemgroupObjIds.size() > 0) {
            // Scans the whole entry, not just the selection, so a group is removed as a unit.
            // Group rows that were selected are added only here, which prevents duplicate indexes.
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) coll.get(i);
                DynamicObject calitemgroupObj = (DynamicObject)dynamicObject.get(FIELD_CALITEMGROUP);
                if (!SWCBaseUtils.isEmpty(calitemgroupObj)) {
                    long id = calitemgroupObj.getLong("id");
                    if (calitemgroupObjIds.contains(id)) {
                        rowIndexList.add(i);
                    }
                }
            }
            // Sorting is needed only in this branch, because group rows are added after the
            // non-group rows and can come before them in index order.
            Collections.sort(rowIndexList);
        }

        rowIndexs = new int[rowIndexList.size()];
        for (int i = 0; i < rowIndexList.size(); i++) {
            rowIndexs[i] = rowIndexList.get(i);
        }
        return rowIndexs;
    }

    /**
     * 打开计算元素组的F7选择框
     */
    private void openCalItemGroupF7() {
        // Filters for the group list: the main organisation's base-data filter when an
        // organisation is set, exclusion of groups already in the entry, enable 1, status C, and
        // an area filter, which AreaHelper may leave null.
        List<QFilter> qFilters = new ArrayList<>(3);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_calitemgroup", true);
        showParameter.setHasRight(false);
        MainEntityType billEntityType = this.getModel().getDataEntityType();
        String mainOrgProp = billEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject)this.getModel().getValue(mainOrgProp);
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                long orgID = (Long)mainOrgObj.getPkValue();
                IBaseDataService baseDataService = (IBaseDataService)this.getModel().getService(IBaseDataService.class);
                QFilter qFilter = baseDataService.getBaseDataFilter("hsas_calitemgroup", orgID);
                qFilters.add(qFilter);
            }
        }

        // The action id routes the selection to addCalItemGroupsToEntity through closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calitemgroup"));
        List<Long> billIds = this.getEntryCalItemGroupIds();
        if (billIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", billIds));
        }
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));

        String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
        long countryId = this.getModel().getDataEntity().getLong(FIELD_COUNTRY+".id");
        QFilter areaFilter = AreaHelper.addAreaFilter(countryId,areaType);
        if(null != areaFilter) qFilters.add(areaFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the distinct group ids in the entry, in first-seen order.
     */
    private List<Long> getEntryCalItemGroupIds() {
        DynamicObjectCollection coll = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject dynamicObject : coll) {
            DynamicObject calitemgroupObj = (DynamicObject)dynamicObject.get(FIELD_CALITEMGROUP);
            if (!SWCBaseUtils.isEmpty(calitemgroupObj)) {
                long calitemgroupId = calitemgroupObj.getLong("ID");
                if (!billIds.contains(calitemgroupId)) {
                    billIds.add(calitemgroupId);
                }
            }
        }

        return billIds;
    }


    /**
     * 打开薪酬项目的F7选择框
     */
    private void openSalaryItemF7() {
        // Salary items can be added only once the rule's area is set. openFormulaF7 uses the same
        // check.
        boolean checkArea = AreaHelper.checkArea(this.getModel().getDataEntity());
        if (!checkArea) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString(
                            "请选择国家地区后再选择“薪酬项目构成及计算公式”和“总薪资与净薪资”。",
                            "CalRuleEdit_26",
                            "swc-hsas-formplugin"));
            return;
        }

        List<QFilter> qFilters = new ArrayList<>(3);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_salaryitem", true);
        showParameter.setHasRight(false);
        MainEntityType billEntityType = this.getModel().getDataEntityType();
        String mainOrgProp = billEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject)this.getModel().getValue(mainOrgProp);
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                long orgID = (Long)mainOrgObj.getPkValue();
                IBaseDataService baseDataService = (IBaseDataService)this.getModel().getService(IBaseDataService.class);
                QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                qFilters.add(qFilter);
            }
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_salaryitem"));
        // Items already in the entry are excluded from the list. addItemsToEntity checks for
        // duplicates again when the selection returns.
        List<Long> billIds = this.getEntryItemIds();
        if (billIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", billIds));
        }
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));

        String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
        long countryId = this.getModel().getDataEntity().getLong(FIELD_COUNTRY+".id");
        QFilter areaFilter = AreaHelper.addAreaFilter(countryId,areaType);
        if(null != areaFilter) qFilters.add(areaFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns a new list of the distinct salary item ids on each call. The add methods extend the
     * list they get while they work, so they can use it to reject duplicates within the same
     * batch.
     */
    private List<Long> getEntryItemIds() {
        DynamicObjectCollection coll = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject dynamicObject : coll) {
            DynamicObject salaryitemObj = (DynamicObject)dynamicObject.get(FIELD_SALARYITEM);
            if (!SWCBaseUtils.isEmpty(salaryitemObj)) {
                long salaryitemId = salaryitemObj.getLong("ID");
                if (!billIds.contains(salaryitemId)) {
                    billIds.add(salaryitemId);
                }
            }
        }

        return billIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Each case casts the return data to the type its dialog returns. The add methods return
        // without changes when the data is null or empty.
        String callStr = e.getActionId();
        Object returnData = e.getReturnData();
        ListSelectedRowCollection dataColl = null;
        switch (callStr) {
            case "hsbs_salaryitem":
                dataColl = (ListSelectedRowCollection)returnData;
                this.addItemsToEntity(dataColl);
                break;
            case "hsas_calitemgroup":
                dataColl = (ListSelectedRowCollection)returnData;
                this.addCalItemGroupsToEntity(dataColl);
                break;
            case "hsas_formulabase":
                dataColl = (ListSelectedRowCollection)returnData;
                this.addFormulaRows(dataColl);
                break;
            // A null map reaches deleteEntryData when the confirm page closes without a choice,
            // and it does nothing.
            case "deleteentry_confirmcallback":
                this.deleteEntryData((Map<String, Boolean>)returnData);
            default:
                break;
        }
    }

    private void deleteEntryData(Map<String, Boolean> map)
    {
        // A null map means the confirm page was closed without an answer, so no rows are removed.
        if (map == null) {
            return;
        } else {
            String entryKey = CALRULEITEMENTRY;
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            IDataModel model = (IDataModel)this.getView().getService(IDataModel.class);
            // Reads the grid selection again, so the cached formula indexes only make sense if the
            // selection has not changed since the confirm page opened.
            int[] rowIndexs = proxy.getEntryState(entryKey).getSelectedRows();
            if (rowIndexs.length > 0) {
                rowIndexs = this.getDeleteRowIndexs(rowIndexs, map);
                // The header fields must be cleared before the delete, because
                // clearSalaryStatistics reads rows by these indexes and they shift or disappear
                // once the rows are removed.
                this.clearSalaryStatistics(rowIndexs);
                model.deleteEntryRows(entryKey, rowIndexs);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "CalRuleEdit_4", "swc-hsas-formplugin"), Integer.valueOf(3000));
            }

        }
    }


    /**
     * When a row about to be deleted holds the header's total or net salary item, matched by
     * number, that header field is cleared. This keeps the header from pointing at an item that is
     * no longer in the entry. Rows without a salary item are skipped.
     */
    private void clearSalaryStatistics(int[] rowIndexs) {
        String totalSalaryItemNumber = null;
        String netSalaryItemNumber = null;
        Object  totalSalaryItem = this.getModel().getValue(TOTAL_SALARY);
        Object netSalaryItem = this.getModel().getValue(NET_SALARY);
        if(totalSalaryItem != null ) {
            totalSalaryItemNumber = ((DynamicObject)totalSalaryItem).getString("number");
        }

        if(netSalaryItem != null) {
            netSalaryItemNumber = ((DynamicObject)netSalaryItem).getString("number");
        }

        DynamicObjectCollection dyObjs = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        for (int rowIndex : rowIndexs) {
            DynamicObject dynamicObject = dyObjs.get(rowIndex);
            String itemNumber = dynamicObject.getString("salaryitem.number");
            if(itemNumber == null) continue;
            if(itemNumber.equals(totalSalaryItemNumber)) {
                this.getModel().setValue(TOTAL_SALARY, null);
            }

            if(itemNumber.equals(netSalaryItemNumber)) {
                this.getModel().setValue(NET_SALARY, null);
            }
        }



    }

    /**
     * Groups are queried in number-descending order, and each group adds all of its salary item
     * rows or none of them. A group is rejected when it has no entries or when any of its items is
     * already in the entry, and the message names the items that overlap.
     */
    private void addCalItemGroupsToEntity(ListSelectedRowCollection dataColl) {
        if (dataColl != null && dataColl.size() != 0) {
            List<Long> billIds = new ArrayList(dataColl.size());

            for (ListSelectedRow listSelectedRow : dataColl) {
                billIds.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
            }

            String selectProperties = "id,name,number,salaryitem.name,datasource,formula.name,isallowmodifyresult,salaryitem.ispayoutitem,salaryitem.taxtag,salaryitem.calblock";
            QFilter filter = new QFilter("id", "in", billIds);
            DynamicObject[] coll = (new SWCDataServiceHelper("hsas_calitemgroup")).query(selectProperties, new QFilter[]{filter}, "number desc");
            List<String> failList = new ArrayList();
            int total = 0;
            int success = 0;
            int fail = 0;
            // This list grows at each accepted group. For example, if two selected groups both
            // hold item X, the first is added and the second fails as a duplicate.
            List<Long> entryItemIds = getEntryItemIds();

            IDataModel dataModel = this.getModel();
            AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
            // The rows are created in one batch by batchCreateNewEntryRow between beginInit and
            // endInit, and updateView then refreshes the grid once.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField(FIELD_CALITEMGROUP, new Object[0]);
            vs.addField(FIELD_SALARYITEM, new Object[0]);
            vs.addField(FIELD_DATASOURCE, new Object[0]);
            vs.addField(FIELD_FORMULA, new Object[0]);
            vs.addField(FIELD_ISPAYOUTITEM, new Object[0]);

            for (DynamicObject dynamicObject : coll) {
                ++total;
                long id = dynamicObject.getLong("id");
                String name = dynamicObject.getString("name");

                DynamicObjectCollection entryentityColl = (DynamicObjectCollection)dynamicObject.get("entryentity");
                boolean isContains = false;
                Set<String> containsItemNames = new HashSet<>();
                // A group with no entries is counted as a failure and skipped.
                if (entryentityColl.size() == 0) {
                    //没有薪酬项目信息，不能添加
                    ++fail;
                    String msg = String.format(ResManager.loadKDString("%s:计算元素组%s中不存在薪酬项目分录，不能添加", "CalRuleEdit_6", "swc-hsas-formplugin"), name, name);
                    failList.add(msg);
                    continue;
                }

                for(DynamicObject entryentityObj : entryentityColl) {
                    long salaryItemId = entryentityObj.getLong("salaryitem.id");
                    String salaryItemName = entryentityObj.getString("salaryitem.name");
                    // Any one overlapping item rejects the whole group, so no group is ever added
                    // in part.
                    if(entryItemIds.contains(salaryItemId)) {
                        isContains = true;
                        containsItemNames.add(salaryItemName);
                    }
                }
                if (isContains) {
                    //薪酬项目添加重复，不能添加
                    ++fail;
                    String itemName = SWCBaseUtils.join(containsItemNames, ",");
                    String msg = String.format(ResManager.loadKDString("%s:计算元素组%s中的%s在计算规则中已经存在，不能重复添加", "CalRuleEdit_7", "swc-hsas-formplugin"), name, name, itemName);
                    failList.add(msg);
                    continue;
                }

                for (DynamicObject entryentityObj : entryentityColl) {
                    long salaryItemId = entryentityObj.getLong("salaryitem.id");
                    entryItemIds.add(salaryItemId);
                    String taxTag = entryentityObj.getString("salaryitem.taxtag");
                    // The data source comes from the item's tax tag through the tax service
                    // helper, not from the group's own datasource field.
                    String dataSource = TaxCalHSASServiceHelper.getDatasourceByTaxService(taxTag);
                    long formulaId = entryentityObj.getLong("formula.id");

                    String isPayoutItem = entryentityObj.getString("salaryitem.ispayoutitem");

                    // The values must follow the addField order above: group id, item id, data
                    // source, formula id, payout flag.
                    vs.addRow(new Object[]{id, salaryItemId, dataSource, formulaId, isPayoutItem});
                }

                ++success;
            }

            model.batchCreateNewEntryRow(CALRULEITEMENTRY, vs);
            model.endInit();
            this.getView().updateView(CALRULEITEMENTRY);
            // A result dialog appears only when at least one group failed. When every group is
            // added, no message is shown.
            if (fail != 0) {
                String format = ResManager.loadKDString("共添加%d个计算元素组，%d个添加成功，%d个添加失败", "CalRuleEdit_9", "swc-hsas-formplugin");
                String totalMessage = String.format(format, total, success, fail);
                this.showOperationResult(ResManager.loadKDString("添加计算元素组", "CalRuleEdit_10", "swc-hsas-formplugin"), totalMessage, failList);
            }

            // Applies field states again so the new group rows have their fields locked.
            this.setEntryFieldState(dataModel);
        }
    }

    private void showOperationResult(String operateName, String title, List<String> failList) {
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
        this.getView().showForm(parameters);
    }

    /**
     * Applies the per-row field state to every row, using the position in the collection as the
     * grid row index.
     */
    private void setEntryFieldState(IDataModel dataModel) {
        DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(CALRULEITEMENTRY);
        int index = 0;
        for (DynamicObject dynamicObject : calruleItemEntryColl) {
            this.setEntryFieldState(dynamicObject, index);
            index ++;
        }
    }


    /**
     * Items are queried in number-ascending order. Each selected item already in the entry is
     * counted as a failure with its own message, and the rest go into one batch of new rows.
     */
    private void addItemsToEntity(ListSelectedRowCollection dataColl){
        if (dataColl != null && dataColl.size() != 0) {
            IDataModel dataModel = this.getModel();
            List<Long> billIds = new ArrayList(dataColl.size());

            for (ListSelectedRow listSelectedRow : dataColl) {
                billIds.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
            }

            String selectProperties = "id,name,number,ispayoutitem,taxtag";
            QFilter filter = new QFilter("id", "in", billIds);
            filter.and(new QFilter("id", "in", billIds));
            DynamicObject[] coll = (new SWCDataServiceHelper("hsbs_salaryitem")).query(selectProperties, new QFilter[]{filter}, "number asc");
            List<String> failList = new ArrayList();
            int total = 0;
            int success = 0;
            int fail = 0;
            List<Long> entryItemIds = this.getEntryItemIds();

            AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField(FIELD_SALARYITEM, new Object[0]);
            vs.addField(FIELD_DATASOURCE, new Object[0]);
            vs.addField(FIELD_ISPAYOUTITEM, new Object[0]);
            for(DynamicObject dynamicObject : coll) {
                ++total;
                long salaryItemId = dynamicObject.getLong("id");
                String salaryItemName = dynamicObject.getString("name");
                // entryItemIds is not extended here. Duplicates against the existing entry are
                // caught, and the F7's not-in filter keeps the same item from being picked twice.
                if (entryItemIds.contains(salaryItemId)) {
                    ++fail;
                    failList.add(String.format(ResManager.loadKDString("%s:已经存在，不能重复添加", "CalRuleEdit_11", "swc-hsas-formplugin"), salaryItemName));
                } else {
                    ++success;

                    String isPayoutItem = dynamicObject.getString("ispayoutitem");
                    String taxTag = dynamicObject.getString("taxtag");
                    String datasource = TaxCalHSASServiceHelper.getDatasourceByTaxService(taxTag);

                    // The values follow the addField order: item id, data source from the tax tag,
                    // payout flag.
                    vs.addRow(new Object[]{salaryItemId, datasource, isPayoutItem});
                }
            }

            model.batchCreateNewEntryRow(CALRULEITEMENTRY, vs);
            model.endInit();
            this.getView().updateView(CALRULEITEMENTRY);
            // The summary dialog appears only when something failed.
            if (fail != 0) {
                String format = ResManager.loadKDString("共添加%d个薪酬项目，%d个添加成功，%d个添加失败", "CalRuleEdit_12", "swc-hsas-formplugin");
                String totalMessage = String.format(format, total, success, fail);
                this.showOperationResult(ResManager.loadKDString("添加薪酬项目", "CalRuleEdit_13", "swc-hsas-formplugin"), totalMessage, failList);
            }

            this.setEntryFieldState(dataModel);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (fieldKey.equals(FIELD_SALARYITEM)) {
            //选择薪酬项目，改变薪酬项目类型
            ChangeData data = e.getChangeSet()[0];
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject obj = (DynamicObject)data.getNewValue();
            // Keeps the row's item type in step with the chosen salary item, and clears it when
            // the item is cleared.
            this.getModel().setValue(FIELD_SALARYITEMTYPE, obj == null ? null : obj.get(FIELD_SALARYITEMTYPEID),rowIndex,parentRowIndex);
        } else if (fieldKey.equals(FIELD_DATASOURCE)) {
            //改变数据源，设置公式字段是否可用
            ChangeData data = e.getChangeSet()[0];
            String dataSource = (String)data.getNewValue();
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            // A data source other than "1" clears the formula and locks the field, which matches
            // the rule in setEntryFieldState.
            if (SWCStringUtils.equals("1", dataSource)) {
                this.getView().setEnable(Boolean.TRUE,rowIndex,new String[]{FIELD_FORMULA});
            } else {
                this.getModel().setValue(FIELD_FORMULA,null,rowIndex,parentRowIndex);
                this.getView().setEnable(Boolean.FALSE,rowIndex,new String[]{FIELD_FORMULA});
            }

            // When the formula has just been cleared above, the view actions for this row are
            // hidden at once.
            this.hideOperationColumn(data);
        } else if (fieldKey.equals(FIELD_ISPAYOUTITEM)) {
            ChangeData data = e.getChangeSet()[0];
            String ispayoutitem = (String)data.getNewValue();
            // Only a change to "1" is checked. Resetting to "0" below fires this handler again
            // with "0", and that pass changes nothing.
            if ("1".equals(ispayoutitem)) {
                int dataIndex = data.getRowIndex();
                DynamicObject item = (DynamicObject) this.getModel().getValue(FIELD_SALARYITEM, dataIndex);
                String datatypeNumber = item == null ? null : item.getString("datatype.number");
                // "1020_S" is the amount data type, as the inline note says. A row without a
                // salary item also fails this check and is reset.
                if (!"1020_S".equals(datatypeNumber)) {//数据类型不为金额，不允许选是
                    this.getModel().setValue(FIELD_ISPAYOUTITEM, "0", dataIndex);
                    this.getView().updateView(CALRULEITEMENTRY);
                    String errMsg = ResManager.loadKDString("只可将数据类型=金额的薪酬项目设置为实发项目", "CalRuleEdit_15", "swc-hsas-formplugin");
                    this.getView().showErrorNotification(errMsg);
                    this.setEntryFieldState(this.getModel());
                }
            }
        } else if (fieldKey.equals("formula")) {
            //新增公式，同步把依赖的薪酬项目加进分录中
            ChangeData data = (ChangeData)e.getChangeSet()[0];
            DynamicObject formula = (DynamicObject)data.getNewValue();
            // Setting a formula adds the salary items it depends on. Clearing a formula adds
            // nothing.
            if (formula != null) {
                this.addSalaryItemRows(formula.getLong("id"));
                this.getView().updateView(CALRULEITEMENTRY, data.getRowIndex());
                this.setEntryFieldState(this.getModel());
            }
        } else if (fieldKey.equals(ISCONVERT)) {
            ChangeData data = e.getChangeSet()[0];
            int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String isConvert = (String) data.getNewValue();
            // Turning isconvert off clears the row's custom proration rule.
            if (SWCStringUtils.equals("0", isConvert)) {
                this.getModel().setValue(CUSTOMPRORATIONRULE,null,rowIndex,parentRowIndex);
            }
        } else if (fieldKey.equals(FIELD_AREATYPE)) {
            // The Boolean tells checkOpenConfirmPage whether the change is to the area type (TRUE)
            // or the country (FALSE).
            checkOpenConfirmPage(e.getChangeSet(), Boolean.TRUE);
        } else if (fieldKey.equals(FIELD_COUNTRY)) {
            checkOpenConfirmPage(e.getChangeSet(), Boolean.FALSE);
        }
    }

    /**
     * Takes the dependency map for this formula from the formula cache, keyed by its id as a
     * string. Unique codes it depends on that are not yet in the entry get new rows with data
     * source 4 and no formula.
     */
    private void addSalaryItemRows(long formulabaseId) {
        List<String> salaryItemUniqueCodeList = new ArrayList<>(10);
        List<String> needAddUniqueCodeList = new ArrayList<>(10);
        CalItemGroupServiceHelper.addSalaryItemUniqueCodeToList(this.getModel().getEntryEntity(CALRULEITEMENTRY), salaryItemUniqueCodeList);

        Map<String, Map<String, String>> allFormulaCacheMap = FormulaCacheUtils.getFormulaCacheMap();
        CalItemGroupServiceHelper.addDependOnSalaryItemToList(salaryItemUniqueCodeList, allFormulaCacheMap.get(String.valueOf(formulabaseId)), needAddUniqueCodeList);

        // When nothing new is needed, the method returns before beginInit, and no success notice
        // is shown.
        if (needAddUniqueCodeList.size() == 0) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();

        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(FIELD_SALARYITEM, new Object[0]);
        vs.addField(FIELD_SALARYITEMTYPE, new Object[0]);
        vs.addField(FIELD_DATASOURCE, new Object[0]);
        vs.addField(FIELD_ISPAYOUTITEM, new Object[0]);

        QFilter qFilter = new QFilter("uniquecode", "in", needAddUniqueCodeList);
        QFilter[] filters = new QFilter[]{qFilter};
        DynamicObject[] salaryItemArray = CalItemGroupServiceHelper.getDataByFids(filters);
        DynamicObject itemType = null;
        for (DynamicObject salaryObj : salaryItemArray) {
            itemType = salaryObj.getDynamicObject(FIELD_SALARYITEMTYPE);
            // Dependency rows are given data source 4, so setEntryFieldState keeps their formula
            // field disabled.
            vs.addRow(new Object[]{salaryObj.getPkValue(), itemType.getPkValue(), 4
                    , salaryObj.getString(FIELD_ISPAYOUTITEM)});
        }

        model.batchCreateNewEntryRow(CALRULEITEMENTRY, vs);
        model.endInit();
        this.getView().updateView(CALRULEITEMENTRY);
        this.getView().showSuccessNotification(ResManager.loadKDString("添加成功，同时带入了计算公式的依赖薪酬项目", "CalRuleEdit_23", "swc-hsas-formplugin"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Audit, and donothing_confirmchange, save the rule's system view only when the operation
        // result is present and successful. A failed or missing result returns with nothing done.
        int index = 0;
        DynamicObject obj = null;
        DynamicObject formulaObj = null;
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case "audit":
            case "donothing_confirmchange":
                OperationResult operationResult = args.getOperationResult();
                if (operationResult == null || !operationResult.isSuccess()) {
                    return;
                }

                CalSchemeViewHelper helper = new CalSchemeViewHelper();
                DynamicObject dynamicObject = this.getModel().getDataEntity();
                helper.saveCalRuleSysView(dynamicObject);


                break;
            case "save":
            case "saveandnew":
                ((EntryGrid) this.getControl(CALRULEITEMENTRY)).clearEntryState();
                this.setEntryFieldState(this.getModel());
                return;
            case "submit":
            case "unsubmit":
            case "unaudit":
            case "disable":
            case "enable":
                ((EntryGrid) this.getControl(CALRULEITEMENTRY)).clearEntryState();
                return;
            case "viewformula":
                // Both view actions act on the grid's current row. A row without a formula does
                // nothing, and the initialize listener hides these actions on such rows anyway.
                index = this.getModel().getEntryCurrentRowIndex(CALRULEITEMENTRY);
                obj = (DynamicObject)this.getModel().getEntryRowEntity(CALRULEITEMENTRY, index);
                formulaObj = obj.getDynamicObject(FIELD_FORMULA);
                if (formulaObj != null) {
                    CalItemGroupHelper.openFormulaSettingPage(this.getView(), formulaObj.getLong("id"), formulaObj.getString("name"));
                }
                return;
            case "viewsalaryitem":
                index = this.getModel().getEntryCurrentRowIndex(CALRULEITEMENTRY);
                obj = (DynamicObject)this.getModel().getEntryRowEntity(CALRULEITEMENTRY, index);
                formulaObj = obj.getDynamicObject(FIELD_FORMULA);
                if (formulaObj != null) {
                    CalItemGroupHelper.opeanSalaryItemPage(this.getView(), formulaObj);
                }
                return;
            default:
                return;
        }

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The country field is shown only when the area type is "2". Any other value, including
        // empty, hides it.
        String type = this.getModel().getDataEntity().getString(FIELD_AREATYPE);//地区：2指定
        if(SWCStringUtils.equals(type,FIELD_AREATYPE_ASSIGN)){
            this.getView().setVisible(Boolean.TRUE,new String[]{FIELD_COUNTRY});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_COUNTRY});
        }
    }

    /**
     * 打开新增公式的F7
     */
    private void openFormulaF7() {
        // Formulas whose salary item is already in the entry are filtered out. The other filters
        // match the salary-item and group F7 dialogs.
        boolean checkArea = AreaHelper.checkArea(this.getModel().getDataEntity());
        if (!checkArea) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString(
                            "请选择国家地区后再选择“薪酬项目构成及计算公式”和“总薪资与净薪资”。",
                            "CalRuleEdit_26",
                            "swc-hsas-formplugin"));
            return;
        }

        List<QFilter> qFilters = new ArrayList<>();
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_formulabase", true);
        showParameter.setHasRight(false);
        MainEntityType billEntityType = this.getModel().getDataEntityType();
        String mainOrgProp = billEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrgProp)) {
            DynamicObject mainOrgObj = (DynamicObject)this.getModel().getValue(mainOrgProp);
            if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                long orgID = (Long)mainOrgObj.getPkValue();
                IBaseDataService baseDataService = (IBaseDataService)this.getModel().getService(IBaseDataService.class);
                QFilter qFilter = baseDataService.getBaseDataFilter("hsas_formulabase", orgID);
                qFilters.add(qFilter);
            }
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_formulabase"));
        List<Long> billIds = this.getEntryItemIds();
        if (billIds.size() > 0) {
            // This filter uses the formula's salaryitem field, so a formula is hidden when its
            // item already has a row.
            qFilters.add(new QFilter("salaryitem", "not in", billIds));
        }
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));

        String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
        long countryId = this.getModel().getDataEntity().getLong(FIELD_COUNTRY+".id");
        QFilter areaFilter = AreaHelper.addAreaFilter(countryId,areaType);
        if(null != areaFilter) qFilters.add(areaFilter);
        // Sets the filters on the show parameter's existing list filter rather than building a new
        // ListFilterParameter as the other F7 methods do.
        showParameter.getListFilterParameter().setQFilters(qFilters);
        this.getView().showForm(showParameter);
    }

    /**
     * 将选中的公式及其依赖的薪酬项目添加到分录
     */
    private void addFormulaRows(ListSelectedRowCollection data) {
        // Each valid selected formula adds a row for its own salary item with data source 1 and
        // the formula set. Then the salary items those formulas depend on, which are not already
        // present, are added with data source 4 and no formula, all in one batch.
        if (data == null) {return;}
        if (data.size() != 0) {
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField(FIELD_SALARYITEM, new Object[0]);
            vs.addField(FIELD_DATASOURCE, new Object[0]);
            vs.addField(FIELD_FORMULA, new Object[0]);
            vs.addField(FIELD_ISPAYOUTITEM, new Object[0]);
            model.beginInit();
            DynamicObject salaryItem = null;
            List<String> errorMsgList = new ArrayList<>(10);
            List<String> salaryItemUniqueCodeList = new ArrayList<>(10);
            // The same unique-code list is filled here, extended with the entry's codes below, and
            // then read by addDependOnSalaryItemToList to decide which dependency codes still need
            // rows.
            Map<String, DynamicObject> dataMap = CalItemGroupServiceHelper.getSelectFormulaMap(data, errorMsgList, salaryItemUniqueCodeList);

            CalItemGroupServiceHelper.addSalaryItemUniqueCodeToList(this.getModel().getEntryEntity(CALRULEITEMENTRY), salaryItemUniqueCodeList);

            Map<String, Map<String, String>> allFormulaCacheMap = FormulaCacheUtils.getFormulaCacheMap();

            DynamicObject tempFormula = null;
            List<String> needAddUniqueCodeList = new ArrayList<>(10);

            for(Map.Entry<String, DynamicObject> entry : dataMap.entrySet()) {
                tempFormula = entry.getValue();
                salaryItem = tempFormula.getDynamicObject(FIELD_SALARYITEM);
                // Data source 1 is the value that setEntryFieldState treats as formula-editable,
                // so these rows keep their formula field enabled.
                vs.addRow(new Object[]{salaryItem.getPkValue(), 1, tempFormula.getPkValue(), salaryItem.getString(FIELD_ISPAYOUTITEM)});
                CalItemGroupServiceHelper.addDependOnSalaryItemToList(salaryItemUniqueCodeList, allFormulaCacheMap.get(String.valueOf(tempFormula.getPkValue())), needAddUniqueCodeList);
            }

            QFilter qFilter = new QFilter("uniquecode", "in", needAddUniqueCodeList);
            QFilter[] filters = new QFilter[]{qFilter};
            DynamicObject[] salaryItemArray = CalItemGroupServiceHelper.getDataByFids(filters);
            // This becomes true only when the query returned at least one dependency item, and it
            // picks both the message wording and the success notice.
            boolean isAddDependItem = false;
            for (DynamicObject salaryObj : salaryItemArray) {
                isAddDependItem = true;
                vs.addRow(new Object[]{salaryObj.getPkValue(), 4, null, salaryObj.getString(FIELD_ISPAYOUTITEM)});
            }

            model.batchCreateNewEntryRow(CALRULEITEMENTRY, vs);
            model.endInit();
            this.getView().updateView(CALRULEITEMENTRY);

            if (errorMsgList.size() > 0) {
                // The counts are the number of rows selected, the valid formulas in dataMap and
                // the error messages. For example, three selected with one error gives "3, 2, 1".
                String format =   this.chooseMsg(isAddDependItem);
                String totalMessage = String.format(format, data.size(), dataMap.size(), errorMsgList.size());
                this.showOperationResult(ResManager.loadKDString("添加公式", "CalRuleEdit_16", "swc-hsas-formplugin"), totalMessage, errorMsgList);
            } else {
                // A clean add with no dependency items shows no notice.
                if (isAddDependItem) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("添加成功，同时带入了计算公式的依赖薪酬项目", "CalRuleEdit_23", "swc-hsas-formplugin"));
                }
            }

            this.setEntryFieldState(this.getModel());
        }
    }

    private String chooseMsg(boolean isAddDependItem) {
        if (isAddDependItem) {
            return ResManager.loadKDString("共添加%d个公式，%d个添加成功（同时带入了依赖薪酬项目），%d个添加失败", "CalRuleEdit_24", "swc-hsas-formplugin");
        } else {
            return ResManager.loadKDString("共添加%d个公式，%d个添加成功，%d个添加失败", "CalRuleEdit_17", "swc-hsas-formplugin");
        }
    }

    /**
     * 未设置公式时隐藏查看公式和查看薪酬项目操作
     */
    private void hideOperationColumn(ChangeData data) {
        // Hides only. A row that has a formula returns early, and nothing here shows the items
        // again.
        DynamicObject entryObj = data.getDataEntity();
        DynamicObject formula = entryObj.getDynamicObject(FIELD_FORMULA);
        if (formula != null) {
            return;
        }

        int index = data.getRowIndex();
        EntryGrid grid = (EntryGrid)this.getControl(CALRULEITEMENTRY);
        List<String> operationKeys = new ArrayList<>(2);
        operationKeys.add("viewformula");
        operationKeys.add("viewsalaryitem");
        grid.hideOperateItems(OPERATIONCOLUMN, index, operationKeys);
    }

    /**
     * show dialog to view all formula detail
     */
    private void showAllFormula() {
        // Gathers the formula ids of rows that have a formula and passes them, possibly empty, to
        // the helper dialog.
        DynamicObjectCollection collection = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        List<Long> formulaBaseIdList = new ArrayList<>(collection.size());
        DynamicObject itemObj = null;
        for (DynamicObject entry : collection) {
            itemObj = (DynamicObject)entry.get(FIELD_FORMULA);
            if (itemObj != null) {
                formulaBaseIdList.add(itemObj.getLong("id"));
            }
        }
        CalItemGroupHelper.showAllFormula(formulaBaseIdList, this.getView());
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // The formula F7 lists only formulas for the current row's salary item, narrowed by the
        // rule's country. Total and net salary lists are limited to amount items already in the
        // entry.
        String fieldKey = arg.getProperty().getName();
        switch(fieldKey) {
            case FIELD_FORMULA:
                int index = this.getModel().getEntryCurrentRowIndex(CALRULEITEMENTRY);
                DynamicObject obj = (DynamicObject)this.getModel().getEntryRowEntity(CALRULEITEMENTRY, index);
                Long salaryItemId = obj.getLong("salaryitem.id");
                ListShowParameter param = (ListShowParameter)arg.getFormShowParameter();
                QFilter qFilter = new QFilter("salaryitem", "=", salaryItemId);
                long countryId = this.getModel().getDataEntity().getLong(FIELD_COUNTRY+".id");
                QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
                qFilter.and(countryFilter);
                param.getListFilterParameter().setFilter(qFilter);
                break;
           case TOTAL_SALARY:
               openSelectedSalaryItemF7(arg);
                break;
            case NET_SALARY:
                openSelectedSalaryItemF7(arg);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the F7 with a message when no entry row holds an amount-type ("1020_S") item.
     * Otherwise the list is limited to the numbers of those amount-type items.
     */
    private void openSelectedSalaryItemF7(BeforeF7SelectEvent arg) {
        //从分录获取可用薪酬项目
        DynamicObjectCollection dyObjs = this.getModel().getEntryEntity(CALRULEITEMENTRY);

        //从分录筛选出数据类型为金额的薪酬项目
        String AMOUNT_TYPE = "1020_S";
        Set<DynamicObject> set= dyObjs.stream().filter(dyObj -> StringUtils.equals(dyObj.getString("salaryitem.datatype.number"), AMOUNT_TYPE)).collect(Collectors.toSet());

        if(CollectionUtils.isEmpty(set)){
            this.getView().showMessage(ResManager.loadKDString("没有可用的薪酬项目，请先在\"薪酬项目构成及计算公式\"分录列表维护“金额”类型的薪酬项目", "CalRuleEdit_20", "swc-hsas-formplugin"));
            arg.setCancel(true);
            return;
        }
        // The list is matched by item number, not by id, so the header F7 offers the items whose
        // numbers appear among the entry's amount rows.
        List<String> selectedSalaryItems = set.stream().map(dyObj->dyObj.getString("salaryitem.number")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("number", "in", selectedSalaryItems);
        ListShowParameter showParameter = (ListShowParameter)arg.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 校验是否弹出对话框
     * @param changeSets
     */
    private void checkOpenConfirmPage(ChangeData[] changeSets,Boolean isAraeType) {
        // Changing the area type or country asks for confirmation only when the entry or either
        // salary header field has data, because accepting the change clears them.
        String customValue = "";//弹框传值
        String callBack = "";
        //如果分录数据不为空，则弹框提示。
        DynamicObjectCollection calruleitementry = this.getModel().getEntryEntity(CALRULEITEMENTRY);
        Object netsalary = this.getModel().getDataEntity().get(NET_SALARY);
        Object totalsalary = this.getModel().getDataEntity().get(TOTAL_SALARY);
        // With nothing to clear, AreaHelper updates the area and country state directly and no
        // dialog appears.
        if(calruleitementry.isEmpty()&&null==netsalary&&null==totalsalary){
            AreaHelper.setAreaTypeAndcountryStatus(this.getModel(),this.getView());
            return ;
        }
        //如果没有修改，则无需弹框提示。
        if(null == changeSets || changeSets.length == 0) return;

            //如果为地区弹框
            if(isAraeType){
                // The old area type goes to the confirm dialog as its custom value. When there was
                // no old value, an empty string is sent.
                ChangeData changeData = changeSets[0];
                Object oldValue = changeData.getOldValue();//旧地区值
                if(oldValue != null){
                    customValue = (String)changeData.getOldValue();
                }
                callBack = CALLBACK_AREATYPE;
            }else {
                //如果为国家弹框
                ChangeData changeData = changeSets[0];
                Object oldValue = changeData.getOldValue();//旧国家值
                if(oldValue != null ) {
                    DynamicObject country = (DynamicObject) oldValue;
                    // The old country is a base-data object, so its id is sent as a string.
                    Object countryId = country.get("id");
                    customValue = String.valueOf(countryId);
                }
                callBack = FIELD_COUNTRY;
            }
            // The callback id picks the area-type or the country branch in confirmCallBack, and
            // customValue carries the old value to that branch.
            this.getView().showConfirm(ResManager.loadKDString("切换后将清空“薪酬项目构成及计算公式”和“总薪资与净薪资”，请确定是否切换。",
                    "CalRuleEdit_27", "swc-hsas-formplugin"), "", MessageBoxOptions.OKCancel,null,
                    new ConfirmCallBackListener(callBack),null,customValue);
    }
}
