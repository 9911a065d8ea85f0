/*
 * Manages a salary file's cost-allocation grid. The toolbar's add action opens a salary item
 * picker filtered to the amount data type and, when a salary file is set, to its payroll region's
 * country. The callback appends one row per chosen item, with rate 100 and the pay subject's
 * currency. Save operations are cancelled when a salary item with a non-zero allot amount appears
 * under two cost centers; a yes/no dialog then re-runs the cached operation key with the
 * afterconfirm variable so the check is skipped. A page-cache flag mutes currency lookup during
 * bulk inserts, and the reveal-detail flag clears and locks rate, amount and salary item on
 * flagged rows.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.constants.SalaryFileConstants;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCConfirmType;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CostAllotEntryControlEdit extends AbstractBasePlugIn {

    /**
     * Field key of the per-row reveal-detail checkbox, used both in propertyChanged and when
     * re-locking rows after edit operations.
     */
    private static final String IS_REVEAL_DETAIL = "isrevealdetail";
    private static final String TOOL_BAR = "toolbar";
    /**
     * Operation variable whose presence marks a save that the user already confirmed, so
     * beforeDoOperation lets it through without checking again.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    /**
     * Callback id for the confirm dialog opened by validateSaveOp.
     */
    private static final String VALIDATE = "validate";
    /**
     * Page-cache key holding the operation key of the cancelled save, read back when the confirm
     * dialog closes.
     */
    private static final String VALIDATE_OP = "validateop";
    /**
     * Page-cache flag that is true only while insertEntryentity is adding rows; propertyChanged
     * returns early while it is set.
     */
    private static final String DONT_FIND_CURRENCY = "nocurreny";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {

            case "addsalaryitem":
                // Only salary items whose data type equals the amount constant are offered in the
                // picker.
                QFilter qFilter = new QFilter("datatype.id", "=", SalaryFileConstants.AMOUNT);
                // 薪资档案
                DynamicObject salaryfileObj = this.getModel().getDataEntity()
                        .getDynamicObject("salaryfile");
                // Without a salary file no country filter is added, so the picker shows
                // amount-type items from every region.
                if (null != salaryfileObj) {
                    long countryId = salaryfileObj.getLong("payrollregion.id");
                    QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
                    qFilter.and(countryFilter);
                }
                SWCSalaryFileServiceHelper.showSalaryItemList(getView(), new CloseCallBack(this, "sicallback"),
                        qFilter);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the picker or dialog closed without a result, and nothing happens in
        // either case.
        if (null != returnData) {
            switch (closedCallBackEvent.getActionId()) {
                case "sicallback":
                    List<Long> salaryItemIds = SWCSalaryFileServiceHelper
                            .getF7SelectPkIds((ListSelectedRowCollection) returnData);
                    // Builds the item-to-currency map first; insertEntryentity then adds exactly
                    // one row per key.
                    Map<Long, Object> salaryItemCurrencyRel = getEntryEntityCurrency(salaryItemIds);
                    insertEntryentity(salaryItemCurrencyRel);
                    break;
                case VALIDATE: // 分摊设置校验
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    String validateOp = pageCache.get(VALIDATE_OP, String.class);

                    String returnDataStr = (String) returnData;
                    // Only the answer "Yes" re-runs the save; any other answer leaves it
                    // cancelled. The cached key is removed in both cases.
                    if (SWCStringUtils.equals("Yes", returnDataStr)) {
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                        // The afterconfirm variable makes beforeDoOperation skip validateSaveOp,
                        // so the re-run cannot open the dialog again.
                        this.getView().invokeOperation(validateOp, operateOption);
                    }
                    pageCache.remove(VALIDATE_OP);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Row indexes currently selected in the allocation grid, used to check the insert position.
     */
    private int[] getPersonEntrySelectedRowArr() {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        return selectRows;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "insertentry": // 插入校验
                validateInsertRow(args);
                break;
            case "save":
            case "formsave":
            case "saveafteraudit":
                // A save that carries afterconfirm has already passed the confirm dialog, so
                // validation runs only on the first attempt.
                if (!formOperate.getOption().getVariables().containsKey(OPPARAM_AFTERCONFIRM)) {
                    validateSaveOp(args, operateKey);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the insert unless exactly one row is selected: zero rows gives no insert position,
     * and two or more make it ambiguous.
     */
    private void validateInsertRow(BeforeDoOperationEventArgs args) {
        int[] selectedRows = getPersonEntrySelectedRowArr();
        int selectedLen = selectedRows.length;
        String warnningMsg = "";
        if (selectedLen == 0) {
            warnningMsg = ResManager.loadKDString("未选中要插入的位置，请先选择一行记录，作为插入行的位置",
                    "CostAllotEntryControlEdit_1", "swc-hsas-formplugin");
            this.getView().showTipNotification(warnningMsg);
            args.setCancel(true);
        } else if (selectedLen > 1) {
            warnningMsg = ResManager.loadKDString("选择行数大于1，请仅选择一行作为插入行的位置",
                    "CostAllotEntryControlEdit_2", "swc-hsas-formplugin");
            this.getView().showTipNotification(warnningMsg);
            args.setCancel(true);
        }

    }

    /**
     * Scans the rows, and on the first conflict caches the operation key, cancels the save and
     * shows a modal yes/no dialog whose answer comes back in closedCallBack under the VALIDATE id.
     */
    private void validateSaveOp(BeforeDoOperationEventArgs args, String operateKey) {
        DynamicObjectCollection entryentities = this.getModel().getEntryEntity("entryentity");
        if (null != entryentities) {
            // Shared across all rows: each salary item id maps to the first cost center seen for
            // it.
            Map<String, String> salaryItemAndCenters = new HashMap(16);
            boolean isPass = true;
            for (DynamicObject entryentity : entryentities) {
                // Stops at the first conflict, so later rows are not examined.
                if (!isPass) {
                    break;
                }
                BigDecimal alloctAmount = entryentity.getBigDecimal("allotamount");
                BigDecimal zero = new BigDecimal(0);
                // Rows with a zero allot amount are not checked. For example, item A under center
                // X for 100 and under center Y for 0 passes, but Y for 50 fails.
                if (alloctAmount.compareTo(zero) != 0) {
                    isPass = validateSalaryItemGroupWithDifferentCenter(salaryItemAndCenters, entryentity);
                }
            }
            if (!isPass) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put(VALIDATE_OP, operateKey);
                args.setCancel(true);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hsbp_confirmdlg");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, VALIDATE));
                formShowParameter.setCustomParam("message",
                        //message
                        ResManager.loadKDString("同一薪酬项目有多个成本中心按金额承担，若出现实际金额小于各成本中心承担金额之和时，将按分摊设置表中规则和顺序从上向下分摊，请确认设置是否正确",
                                "CostAllotEntryControlEdit_0", "swc-hsas-formplugin"));
                formShowParameter.setCustomParam("confirmType", SWCConfirmType.YESNO.getValue());
                this.getView().showForm(formShowParameter);
            }
        }

    }

    /**
     * Returns false only when a salary item already recorded in the map now appears with a
     * different cost center id. Rows missing either the item or the center pass and are not
     * recorded.
     */
    private boolean validateSalaryItemGroupWithDifferentCenter(Map<String, String> salaryItemAndCenters,
                                                               DynamicObject entryentity) {
        DynamicObject salaryItemDyobj = entryentity.getDynamicObject("salaryitem");
        DynamicObject costCenter = entryentity.getDynamicObject("costcenter");

        if (null != salaryItemDyobj && null != costCenter) {

            String salaryItemId = salaryItemDyobj.getString("id");
            String costCenterId = costCenter.getString("id");

            String mapCostCenterId = salaryItemAndCenters.get(salaryItemId);
            // The first occurrence only records the pair. A repeat with the same center passes, so
            // duplicate rows for one center raise no conflict.
            if (null == mapCostCenterId) {
                salaryItemAndCenters.put(salaryItemId, costCenterId);
            } else {
                if (!SWCStringUtils.equals(mapCostCenterId, costCenterId)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Maps every picked salary item id to the same currency id, the one on the salary file's pay
     * subject. With no salary file or no ids, an empty map comes back and no rows are inserted.
     */
    private Map<Long, Object> getEntryEntityCurrency(List<Long> salaryItemIds) {
        Map<Long, Object> salaryItemCurrencyRel = new HashMap(16);
        DynamicObject salaryFileDyobj = (DynamicObject) this.getModel().getValue("salaryfile");
        if (null == salaryFileDyobj || salaryItemIds.isEmpty()) {
            return salaryItemCurrencyRel;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_paysubject");
        QFilter qFilter = new QFilter("id", "=", salaryFileDyobj.getString("paysubject.id"));
        // Reads only the currency field of the pay subject referenced by the salary file.
        DynamicObject paySubjectDyobj = serviceHelper.queryOne("currency", new QFilter[]{qFilter});
        for (long salaryItemId : salaryItemIds) {
            salaryItemCurrencyRel.put(salaryItemId, paySubjectDyobj.getString("currency.id"));
        }
        return salaryItemCurrencyRel;
    }

    /**
     * Appends rows after the existing ones. For example, with 3 rows and 2 picked items the new
     * rows land at indexes 3 and 4. Row order follows HashMap iteration, not pick order.
     */
    private void insertEntryentity(Map<Long, Object> salaryItemCurrencyRel) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Setting salaryitem below fires propertyChanged, which would look up the currency for the
        // grid's current row rather than the inserted one. The flag makes that handler return at
        // once.
        pageCache.put(DONT_FIND_CURRENCY, true);
        IDataModel dataModel = this.getModel();
        int entryentityIndex = dataModel.getEntryRowCount("entryentity");
        for (Map.Entry<Long, Object> salaryItemEntrySet : salaryItemCurrencyRel.entrySet()) {
            dataModel.insertEntryRow("entryentity", entryentityIndex);
            dataModel.setValue("salaryitem", salaryItemEntrySet.getKey(), entryentityIndex);
            // New rows start with an allot rate of 100.
            dataModel.setValue("allotrate", 100, entryentityIndex);
            dataModel.setValue("currency", salaryItemEntrySet.getValue(), entryentityIndex);
            entryentityIndex += 1;
        }
        // Cleared after the loop so that later manual edits get the automatic currency lookup
        // again.
        pageCache.remove(DONT_FIND_CURRENCY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean noCurrency = pageCache.get(DONT_FIND_CURRENCY, Boolean.class);
        // While the bulk-insert flag is set, every property change is ignored, including
        // reveal-detail changes.
        if (null != noCurrency && noCurrency) {
            return;
        }

        switch (e.getProperty().getName()) {
            case "salaryitem":
                // 选择薪酬项目时，根据薪资档案的支付主体设置币别
                Object salaryItemObj = e.getChangeSet()[0].getNewValue();
                if (null != salaryItemObj) {
                    setEntryEntityCurrency();
                }
                break;

            case IS_REVEAL_DETAIL:
                // 是否显示明细勾选变化，根据特定条件修改本次分摊比率，本次分摊金额和选择薪酬项目的值
                Boolean isRevealDetail = (Boolean) e.getChangeSet()[0].getNewValue();
                if (null != isRevealDetail) {
                    setRateAndAmountEnableByIsRevealDetail(isRevealDetail);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the pay subject's currency into the grid's current row, not into a row taken from the
     * change event. A blank currency id leaves the existing value unchanged.
     */
    private void setEntryEntityCurrency() {
        DynamicObject salaryFileDyobj = (DynamicObject) this.getModel().getValue("salaryfile");
        if (null != salaryFileDyobj) {
            int curIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String currencyId = SWCSalaryFileServiceHelper
                    .getCurrencyIdInPaySubject(salaryFileDyobj.getString("paysubject.id"));
            if (!SWCStringUtils.isEmpty(currencyId)) {
                this.getModel().setValue("currency", currencyId, curIndex);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Runs only when the operation succeeded; failed or result-less operations leave the grid
        // untouched.
        if (null != operationResult && operationResult.isSuccess()) {

            switch (afterDoOperationEventArgs.getOperateKey()) {
                case "edit":
                case "modifyafteraudit":
                    // After an edit or a modify-after-audit, every row with reveal-detail checked
                    // gets the same clearing and locking that
                    // setRateAndAmountEnableByIsRevealDetail applies to one row.
                    DynamicObjectCollection entryentities = (DynamicObjectCollection) this.getModel()
                            .getEntryEntity("entryentity");
                    int size = entryentities.size();
                    for (int i = 0; i < size; i++) {
                        DynamicObject entryentity = entryentities.get(i);
                        if (entryentity.getBoolean(IS_REVEAL_DETAIL)) {
                            this.getModel().setValue("allotrate", null, i);
                            this.getModel().setValue("allotamount", null, i);
                            this.getModel().setValue("salaryitem", null, i);
                            this.getView().setEnable(Boolean.FALSE, i,
                                    new String[]{"allotrate", "allotamount", "salaryitem"});
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checking reveal-detail clears rate, amount and salary item on the current row and disables
     * them. Unchecking only re-enables the fields, so the cleared values are not restored.
     */
    private void setRateAndAmountEnableByIsRevealDetail(Boolean isRevealDetail) {
        int curIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (isRevealDetail) {
            this.getModel().setValue("allotrate", null, curIndex);
            this.getModel().setValue("allotamount", null, curIndex);
            this.getModel().setValue("salaryitem", null, curIndex);
            this.getView().setEnable(Boolean.FALSE, curIndex, new String[]{"allotrate", "allotamount", "salaryitem"});
        } else {
            this.getView().setEnable(Boolean.TRUE, curIndex, new String[]{"allotrate", "allotamount", "salaryitem"});
        }
    }

}
