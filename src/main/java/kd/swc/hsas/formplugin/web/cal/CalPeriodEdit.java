package kd.swc.hsas.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.cal.helper.CalShowFormServiceHelper;
import kd.swc.hsas.business.cal.service.CalPeriodFrequencyFactory;
import kd.swc.hsas.business.cal.service.CalPeriodFrequencyService;
import kd.swc.hsas.business.cal.vo.BatchGenerateReturnInfo;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.cal.helper.CalFrequencyFilterHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 期间档案维护表单插件
 */
public class CalPeriodEdit extends HisBaseDataSummaryEdit implements EntryGridBindDataListener, BeforeF7SelectListener {
    /**
     * 流水号位数必填的频度类型
     */
    private static final CalFrequencyEnum[] MUST_INPUT_SERIAL_NUMBER = new CalFrequencyEnum[]{CalFrequencyEnum.WEEK,
            CalFrequencyEnum.HALF_MONTH, CalFrequencyEnum.BIWEEKLY, CalFrequencyEnum.DAY, CalFrequencyEnum.OTHER};
    /**
     * 所属年月不能重复的频度类型
     */
    private static final CalFrequencyEnum[] UNIQUE_PERIOD_DATE = new CalFrequencyEnum[]{CalFrequencyEnum.YEAR,
            CalFrequencyEnum.HALF_YEAR, CalFrequencyEnum.SEASON, CalFrequencyEnum.MONTH};
    /**
     * 禁止批量生成的频度类型
     */
    private static final CalFrequencyEnum[] NOT_BATCH_GENERATE = new CalFrequencyEnum[]{CalFrequencyEnum.SEASON,
            CalFrequencyEnum.YEAR, CalFrequencyEnum.OTHER, CalFrequencyEnum.HALF_YEAR};

    /**
     * Character class covering the CJK unified ideograph block; isContainsChinese uses it so
     * generateSampleNumber can reject Chinese text in the number prefix and suffix.
     */
    private String regEx = "[\u4e00-\u9fa5]";
    /**
     * Compiled once per plugin instance so each prefix or suffix check only creates a matcher;
     * find() reports a hit anywhere in the string, not only a full match.
     */
    private Pattern pat = Pattern.compile(regEx);

    /**
     * Name of the application cache that maps a period record's primary key, as a string, to the
     * user ID of the first user who bound it while its status was "C"; beforeBindData writes an
     * entry, beforeClosed removes it for its owner, and followEntryWay locks the form for every
     * other user.
     */
    private static final String MUTEX = "CAL_PERIOD_DATA_MUTEX";

    /**
     * Hands the inherited summary handling the five header keys it treats as fixed; a new list is
     * built on each call, so a caller can change it without affecting later calls.
     */
    protected List<String> getFixSummarykeyList() {
        List<String> fixSummaryKeyList = new ArrayList<>();
        fixSummaryKeyList.add("name");
        fixSummaryKeyList.add("number");
        fixSummaryKeyList.add("status");
        fixSummaryKeyList.add("enable");
        fixSummaryKeyList.add("country");
        return fixSummaryKeyList;
    }

    /**
     * Runs for a new record: it marks the page as "addnew" so followEntryWay unlocks the grid,
     * opens both cards, and makes the four start-rule fields optional and hidden along with their
     * three rule panels, until a frequency is picked and setFrequencyFlexVisible shows the fields
     * that type needs.
     */
    public void createNewData(BizDataEventArgs e) {
        IPageCache pageCache = this.getPageCache();
        pageCache.put("entryway", "addnew");
        // 展开卡片
        this.setFlexCollapse(false);
        // 起始规则字段取消必填并隐藏
        this.setFieldMustInput(false, "halfmonthfirstday", "halfmonthsecday", "monthday", "weekday");
        this.getView().setVisible(Boolean.FALSE, "monthfrequencyrule", "salfmonthfrequencyrule", "weekfrequencyrule");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills periodnumberexample from the default numbering values, so a sample shows before
        // the user touches any rule field.
        this.generateSampleNumber();
    }

    /**
     * The steps run in this order because setRefStatus must flag referenced rows before
     * setOperationVisible runs: setEntryFieldEnableByStatus reads refstatus to keep those rows
     * locked even in edit mode.
     */
    @Override
    public void afterLoadData(EventObject e) {
        this.generateSampleNumber();
        this.setFrequencyFlexVisible(this.getDynamicObject().getString("calfrequency.type"));
        // 折叠卡片
        this.setFlexCollapse(true);
        this.setRefStatus();
        this.setOperationVisible();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens to grid binding so reference flags and button states are applied again each time
        // the grid is rendered, and to F7 on calfrequency so the frequency list can be filtered by
        // the chosen country.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
        BasedataEdit frequency = this.getView().getControl("calfrequency");
        frequency.addBeforeF7SelectListener(this);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Each grid bind runs the reference check again, so flags and locks also cover references
        // made after the form was opened.
        this.setRefStatus();
        this.setOperationVisible();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Takes the edit lock only for records in status "C" and only when no user holds it; the
        // first binder keeps it, later binds by other users leave the stored ID alone, and
        // followEntryWay then locks their view. Records in any other status never take the lock.
        String userId = RequestContext.get().getUserId();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String status = dataEntity.getString("status");
        // followEntryWay skips the lock check when this key is 0.
        Long pkValue = (Long) dataEntity.getPkValue();
        if (SWCStringUtils.equals(status, "C")) {
            ISWCAppCache iswcAppCache = SWCAppCache.get(MUTEX);
            String mutex = (String) iswcAppCache.get(String.valueOf(pkValue), String.class);
            if (SWCStringUtils.isEmpty(mutex)) {
                iswcAppCache.put(String.valueOf(pkValue), userId);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Both helpers key off the current entry row count: with no rows the numbering-rule and
        // frequency fields can be edited, and once any row exists they are locked.
        super.afterBindData(e);
        // 生成规则全部字段是否可用的控制
        this.setPeriodNumberEnableByEntryNums();
        // 分录中存在数据时，“频度”“半月起始日”“每月起始日”“每周起始日”字段不可用
        this.setFrequencyEnable();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key selects the check to run; any case that calls args.setCancel(true)
        // stops the platform operation, and several of them start it again later from a confirm
        // callback.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "deleteentry": // 删除分录
                this.beforeDeleteEntry(args);
                break;
            case "newentry": // 新增分录
                // 没有维护频度和起始规则时不允许新增分录
                this.validateFrequencyNotNull(args);
                break;
            case "save": // 保存单据
            case "formsubmit": // 提交单据
            case "entrysave": // 保存分录
                // 带有 operation 标记时表示已经确认过，不再校验
                if (operate.getOption().tryGetVariableValue("operation", new RefObject())) {
                    break;
                }
                // tryGetVariableValue only tests whether the "operation" variable is present, and
                // createOperateOption sets it, so a re-invoked save, submit or entry save skips
                // everything below, including the empty-grid prompt and the reference check. The
                // row count is read once here and shared by the later checks.
                int entryRowCount = this.getEntryRowCount();
                // 提交时分录内容为空
                if (SWCStringUtils.equals(operateKey, "formsubmit") && entryRowCount == 0) {
                    // A submit with no rows is cancelled and replaced by a confirm; if the user
                    // accepts, confirmCallBack re-invokes formsubmit with the marker option. A
                    // save or entry save with no rows goes straight through.
                    args.setCancel(true);
                    this.submitShowConfirm();
                    break;
                }
                if (entryRowCount > 0) {
                    // 校验分录中的期间数据引用状态是否发生变化
                    if (!this.validateRefStatus(entryRowCount)) {
                        // A row that is referenced now but was not flagged at the last grid bind
                        // means its reference state changed since then; the save is cancelled and
                        // the user is asked to refresh.
                        args.setCancel(true);
                        this.getView().showMessage(ResManager.loadKDString("期间数据引用状态发生变更，请刷新页面后重新编辑。",
                                "CalPeriodEdit_47", "swc-hsas-formplugin"));
                        break;
                    }
                    // Runs the five ordered entry checks; that method cancels args itself or opens
                    // a confirm form when a check fails.
                    this.validateEntryData(args, operateKey);
                }
                break;
            case "refresh":
                // Refresh puts the page back into view mode ("number"), so after a successful save
                // the grid is locked again and the maintenance button comes back.
                this.resetEntryWay();
                break;
            case "batchgenerate":
                // Either opens the batch generation dialog or cancels with a message; the periods
                // themselves are generated in closedCallBack under the "batchgenerate" action.
                this.showBatchGenerateForm(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = ((FormOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        switch (operateKey) {
            case "newentry":
                // 新增分录时把单据的频度字段的值赋给分录中的频度字段
                this.getModel().setValue("periodcalfrequency", this.getModel().getDataEntity().getDynamicObject("calfrequency"));
                // When the first row has just been added (the count is now 1), frequency, start
                // days and country are locked; later rows find them already locked.
                if (this.getModel().getEntryRowCount("entryentity") == 1) {
                    // 分录中存在数据时，频度相关字段和“国家地区”不可用
                    this.setFrequencyEnableByEntryNums(false);
                }
                break;
            case "donothing_editentry": // 维护按钮
                // 进入维护状态，分录中未被引用的期间数据可编辑
                IPageCache pageCache = this.getPageCache();
                // followEntryWay reads "operation" on later binds to keep the grid editable; the
                // three calls that follow unlock unreferenced rows, lock the frequency fields
                // again if rows exist, and swap the maintenance button for the row buttons.
                pageCache.put("entryway", "operation");
                this.setEntryFieldEnableByStatus(true);
                this.setFrequencyEnable();
                this.setEntryOperateVisible(false);
                break;
            case "formsubmit":
            case "save":
            case "entrysave":
                OperationResult saveOperationResult = afterDoOperationEventArgs.getOperationResult();
                // Only a successful save or submit triggers refresh, which reloads the data and
                // through beforeDoOperation returns the page to view mode; a failed one keeps the
                // user's edits and the edit mode.
                if (saveOperationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "deleteentry":
                // Only a Yes result goes on to delete; any other answer leaves the earlier
                // cancellation in place.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.batchDeleteEntry();
                }
                break;
            case "formsubmit":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getView().invokeOperation("formsubmit", this.createOperateOption());
                }
                break;
            // This callback ID is given to every message box raised after a date has been cleared,
            // and to the batch result form; closing one redraws the grid so the cleared cells show
            // as empty and recomputes button visibility.
            case "updateEntryEntityView":
                this.resetEntryFiledValue();
                this.setOperationVisible();
                break;
            case "batchgenerate":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // Re-invokes batchgenerate with the marker option once the user accepts the
                    // half-month interval warning raised by showBatchGenerateForm.
                    this.getView().invokeOperation("batchgenerate", this.createOperateOption());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "save":
            case "entrysave":
                // 确认后带上 operation 标记重新执行操作
                Object entrySaveReturnData = closedCallBackEvent.getReturnData();
                // The confirm form opened by step 5 of validateEntryData returns a Boolean when
                // the user goes on; the same save or entry save is then re-run with the marker
                // option so the checks are skipped.
                if (entrySaveReturnData instanceof Boolean) {
                    this.getView().invokeOperation(actionId, this.createOperateOption());
                }
                break;
            case "formsubmit":
                this.submitCloseCallBack(closedCallBackEvent);
                break;
            case "batchgenerate":
                // A null return means the dialog closed without a result; otherwise the header
                // frequency's primary key is attached before the service generates the periods.
                BatchGenerateReturnInfo batchGenerateReturnInfo = (BatchGenerateReturnInfo) closedCallBackEvent.getReturnData();
                if (batchGenerateReturnInfo != null) {
                    batchGenerateReturnInfo.setCalFrequencyPkValue((Long) this.getModel().getDataEntity().getDynamicObject("calfrequency").getPkValue());
                    // 根据返回对象中的数据,通过策略工厂执行生成期间的操作
                    int[] rows = this.batchGenerateCalPeriod(batchGenerateReturnInfo);
                    // 生成期间后,期间起止日期重复数据的校验
                    Map<Integer, DynamicObject> repeatIndexs = this.validateRepeatDatesd();
                    // 存在重复时,删除生成的行
                    if (repeatIndexs.size() > 0) {
                        // rows holds the indexes the service reported as generated; any overlap
                        // removes all of them, so a batch is either kept whole or dropped whole.
                        // The overlap map was filled before this deletion, so its row objects
                        // still carry the dates shown in the failure messages.
                        this.getModel().deleteEntryRows("entryentity", rows);
                    }
                    // 显示生成结果窗口
                    this.showBatchGenerateResultForm(batchGenerateReturnInfo, repeatIndexs);
                }
                break;
            case "updateEntryEntityView":
                // Same redraw as the confirm path, reached when the batch result form closes.
                this.resetEntryFiledValue();
                this.setOperationVisible();
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the model deletes rows; only an emptied grid unlocks the frequency, start-day,
     * country and numbering-rule fields, because they stay locked while any period exists.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        // 删空分录中的数据后，频度相关字段和“国家地区”可用
        if (entryRowCount == 0) {
            this.setFrequencyEnableByEntryNums(true);
            // 删空后把生成规则字段又变为可编辑
            this.setPeriodNumberEnableByEntryNums();
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 父界面刷新
        IFormView parentView = this.getView().getParentView();
        // Only when the parent is a list view: its entryway is removed so the next record opened
        // from it does not pick up this form's mode through followEntryWay's fallback to the
        // parent cache; the list is then refreshed and the action is sent to the parent client.
        if (parentView != null && SWCStringUtils.equals("bos_list", parentView.getEntityId())) {
            IPageCache parentPageCache = parentView.getPageCache();
            parentPageCache.remove("entryway");
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
        String userId = RequestContext.get().getUserId();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long pkValue = (Long) dataEntity.getPkValue();
        ISWCAppCache iswcAppCache = SWCAppCache.get(MUTEX);
        String mutex = (String) iswcAppCache.get(String.valueOf(pkValue), String.class);
        // Only the user holding the lock releases it; other users closing their read-only copies
        // leave it in place.
        if (SWCStringUtils.equals(userId, mutex)) {
            iswcAppCache.remove(String.valueOf(pkValue));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "useorg":
                // A new use organisation applies rule visibility again and unlocks the
                // frequency-related fields and country, whatever the row count.
                this.setFrequencyFlexVisible(this.getDynamicObject().getString("calfrequency.type"));
                // 频度相关字段和“国家地区”设为可用
                this.setFrequencyEnableByEntryNums(true);
                break;
            case "calfrequency":
                DynamicObject calFrequency = this.getDynamicObject().getDynamicObject("calfrequency");
                // With no frequency chosen, visibility follows the service returned for the OTHER
                // type.
                if (calFrequency == null) {
                    this.setFrequencyFlexVisible("OTHER");
                    break;
                }
                String type = calFrequency.getString("type");
                this.setFrequencyFlexVisible(type);
                break;
            // Both start-day fields pass the key of the field just edited, so when the days are
            // equal only that field is cleared.
            case "halfmonthfirstday":
            case "halfmonthsecday":
                // 半月起始日的控制
                this.validateHalfMonthRule(this.getDynamicObject(), fieldKey);
                break;
            // Any change to prefix, subject, suffix or serial digits rebuilds the sample number; a
            // prefix or suffix containing Chinese is cleared there instead.
            case "periodnumbersubject": // 期间编码规则改变
            case "periodnumberprefix":
            case "periodnumbersuffix":
            case "serialnumber":
                this.generateSampleNumber();
                break;
            case "startdate":
            case "enddate":
                // The two checks chain: validatorDateOverlap clears the field and returns false if
                // the new date falls inside another row's range; validatorDateRule then returns
                // false at once, or checks that start is not after end and that this row does not
                // enclose another. Only a true result lets setGangedFieldValue copy the end date
                // into the dependent fields.
                Boolean flag = validatorDateOverlap(fieldKey, e);
                flag = validatorDateRule(fieldKey, flag, e);
                this.setGangedFieldValue(fieldKey, flag);
                break;
            case "periodyear": // 所属年份
            case "perioddate": // 所属年月
                // Only shows a tip when the owning year or month disagrees with the row's dates;
                // the entered value is kept.
                this.checkPeriodDate(fieldKey);
                break;
            case "country":
                // 国家地区变更时清空频度
                this.getModel().setValue("calfrequency", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "calfrequency": // 频度
                // 未维护国家地区时不允许选择频度
                String country = "country";
                DynamicObject countryObj = (DynamicObject) this.getModel().getValue(country);
                if (countryObj == null) {
                    // Cancelling keeps the F7 list closed; country has to be filled first because
                    // the frequency filter is built from its primary key.
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护国家地区",
                            "CalPeriodEdit_26", "swc-hsas-formplugin"));
                    break;
                }
                // 按国家地区过滤频度
                CalFrequencyFilterHelper.setCalFrequencyFilter(evt, (Long) countryObj.getPkValue());
                break;
            default:
                break;
        }
    }

    /**
     * 设置已被引用的期间数据的引用状态
     */
    private void setRefStatus() {
        // Only sets refstatus to 1 on rows the reference checker reports; this method never sets
        // the flag back to 0, so a row flagged once stays flagged while the form is open.
        List<Integer> calPeriodIndexs = this.getRefDynamicObject();
        for (Integer calPeriodIndex : calPeriodIndexs) {
            DynamicObject entryDynamicObject = this.getEntryDynamicObject(calPeriodIndex);
            entryDynamicObject.set("refstatus", 1);
        }
    }

    /**
     * 校验已被引用的期间的引用状态是否发生变化
     *
     * @return true代表引用状态未发生变化
     */
    private boolean validateRefStatus(int entryRowCount) {
        return alteredCalPeriodIndex(entryRowCount).isEmpty();
    }

    /**
     * 获取已被引用但引用状态未标记的期间索引
     *
     * @param entryRowCount 分录行数
     * @return 引用状态发生变化的期间索引
     */
    private List<Integer> alteredCalPeriodIndex(int entryRowCount) {
        // Compares a fresh reference check with the refstatus flags from the last bind and returns
        // rows referenced now but still unflagged. Example: rows 0 and 2 were flagged at bind and
        // row 1 has been referenced since, so [1] is returned and the save is cancelled.
        List<Integer> alteredCalPeriodIndex = new ArrayList<>(entryRowCount);
        List<Integer> calPeriodIndexs = this.getRefDynamicObject();
        for (Integer calPeriodIndex : calPeriodIndexs) {
            DynamicObject calPeriod = this.getEntryDynamicObject(calPeriodIndex);
            if (!calPeriod.getBoolean("refstatus")) {
                alteredCalPeriodIndex.add(calPeriodIndex);
            }
        }
        return alteredCalPeriodIndex;
    }

    /**
     * 获取所有已经发生引用期间的索引
     */
    private List<Integer> getRefDynamicObject() {
        // Builds a key-to-row map because the checker answers with primary keys while callers need
        // row indexes; rows whose key is 0 are left out of the check and can never be reported as
        // referenced.
        int entryRowCount = this.getEntryRowCount();
        Map<Long, Integer> PkIndexMapping = new HashMap<>(entryRowCount);
        List<Long> calPeriodIds = new ArrayList<>(entryRowCount);
        for (int index = 0; index < entryRowCount; index++) {
            DynamicObject entryDynamicObject = this.getEntryDynamicObject(index);
            Long pkValue = (Long) entryDynamicObject.getPkValue();
            // 去除pk为0的数据
            if (pkValue != 0) {
                PkIndexMapping.put(pkValue, index);
                calPeriodIds.add(pkValue);
            }
        }
        // 获取已被引用的期间 pk 集合
        List<Long> calPeriodPKs = this.baseDataCheckRefrence(calPeriodIds);
        List<Integer> calPeriodIndexs = new ArrayList<>(10);
        for (Long calPeriodPK : calPeriodPKs) {
            // Every returned key came from calPeriodIds, so the lookup finds its row; indexes come
            // out in the order the checker's result map yields its keys, not in row order.
            Integer calPeriodIndex = PkIndexMapping.get(calPeriodPK);
            calPeriodIndexs.add(calPeriodIndex);
        }
        return calPeriodIndexs;
    }

    /**
     * 已被引用的期间pk集合
     */
    private List<Long> baseDataCheckRefrence(List<Long> calPeriodIds) {
        // An empty ID list returns an empty list without calling the checker.
        ArrayList<Long> calPeriodPKs = new ArrayList<>(10);
        if (calPeriodIds.isEmpty()) {
            return calPeriodPKs;
        }
        SWCDataServiceHelper calPeriodTypeHelper = new SWCDataServiceHelper("hsas_calperiod");
        // The first period is loaded only to get the hsas_calperiod entity type the reference
        // checker needs; all IDs, this one included, are then passed as the objects to check.
        DynamicObject dynamicObject = calPeriodTypeHelper.generateDynamicObject(calPeriodIds.get(0), "number,name");
        BasedataEntityType basedataEntityType = (BasedataEntityType) dynamicObject.getDataEntityType();
        Map<Object, BaseDataCheckRefrenceResult> checkResult = baseDataCheckRefrence(basedataEntityType, calPeriodIds.toArray());
        // Messages are cached per referenced key before the keys are collected, so
        // getDeleteRowsIndex can later show why each flagged row cannot be deleted.
        this.cacheReferenceMessage(checkResult);
        // The code treats every key present in the result as referenced and casts it back to Long
        // to match the keys in the row map.
        for (Object calPeriodPK : checkResult.keySet()) {
            calPeriodPKs.add((Long) calPeriodPK);
        }
        return calPeriodPKs;
    }

    /**
     * 缓存引用报错信息
     */
    private void cacheReferenceMessage(Map<Object, BaseDataCheckRefrenceResult> checkResult) {
        // For each referenced period it looks for a readable name for the referencing field: first
        // a field whose alias matches the reference column, or, when the column is fbasedataid, a
        // multi-select base-data property whose alias matches the reference table; with no match
        // the raw column name is kept. The message goes into the page cache under the period's key
        // and replaces any earlier message for it.
        for (Entry<Object, BaseDataCheckRefrenceResult> entry : checkResult.entrySet()) {
            BaseDataCheckRefrenceResult refrenceResult = entry.getValue();
            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
            String billName = refMainType.getDisplayName().toString();
            String fieldName = refrenceResult.getRefenceKey().getRefCol();
            for (IDataEntityProperty property : refMainType.getAllFields().values()) {
                if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(), refrenceResult.getRefenceKey().getRefCol())) {
                    fieldName = ((IFieldHandle) property).getDisplayName().toString();
                    break;
                } else if (property instanceof MulBasedataProp && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid")
                        && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(), property.getAlias())) {
                    fieldName = property.getDisplayName().toString();
                    break;
                }
            }
            IPageCache pageCache = this.getPageCache();
            pageCache.put(entry.getKey().toString(), MessageFormat.format(ResManager.loadKDString("存在引用不能被删除，“{0}”的字段“{1}”引用了此资料数据。",
                    "CalPeriodEdit_49", "swc-hsas-formplugin"), billName, fieldName));
        }
    }

    /**
     * 判断对象是否被引用
     *
     * @param baseEntityType 当前数据的实体
     * @param objIds         当前数据主键
     */
    private static Map<Object, BaseDataCheckRefrenceResult> baseDataCheckRefrence(BasedataEntityType baseEntityType, Object[] objIds) {
        // A new checker is built per call, so the draft-reference setting applies only to this
        // check.
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        checker.setDraftValidReference(false);
        return checker.checkRef(baseEntityType, objIds);
    }

    /**
     * 半月起始日的控制<br>
     * 首起始日与次起始日不能为同一个值，且两者差值小于13或大于16时给出提示（仅字段值都为非空时才进行校验）
     */
    private void validateHalfMonthRule(DynamicObject dataEntity, String field) {
        // A day of 0 counts as not yet filled in; the rule is only checked once both days are
        // non-zero.
        int firstSelectDay = dataEntity.getInt("halfmonthfirstday");
        int secSelectDay = dataEntity.getInt("halfmonthsecday");
        if (firstSelectDay == 0 || secSelectDay == 0) {
            return;
        }
        if (firstSelectDay == secSelectDay) {
            // Only the field just edited is cleared, so the other start day keeps its value; the
            // model is put into init mode around the write so the cleared value is set without the
            // normal change handling.
            this.getModel().beginInit();
            // 清空输入的值
            dataEntity.set(field, null);
            this.getModel().endInit();
            this.getView().showMessage(ResManager.loadKDString("首起始日与次起始日不能相等，请重新填写。",
                    "CalPeriodEdit_48", "swc-hsas-formplugin"));
            return;
        }
        // 大的减去小的
        int interval = Math.abs(secSelectDay - firstSelectDay);
        // 判断之差是否位于13-16之间
        if (interval < 13 || interval > 16) {
            // The interval rule only warns and keeps both values. Example: days 1 and 16 give 15,
            // accepted; days 1 and 10 give 9, warned; days 20 and 5 give 15 through Math.abs,
            // accepted.
            this.getView().showMessage(ResManager.loadKDString("两个起始日的日期间隔不符合频度类型为半月的日期规范，若有误请进行修改。",
                    "CalPeriodEdit_2", "swc-hsas-formplugin"));
        }
    }

    /**
     * 刷新分录表
     */
    private void resetEntryFiledValue() {
        this.getView().updateView("entryentity");
    }

    /**
     * 创建带有 operation 标记的操作参数，再次执行操作时跳过校验
     */
    private OperateOption createOperateOption() {
        // The value "true" is never read back; the save branch in beforeDoOperation only checks
        // that the variable is present.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("operation", "true");
        return operateOption;
    }

    /**
     * 提交子界面回调
     */
    private void submitCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object submitReturnData = closedCallBackEvent.getReturnData();
        // Reached when the submit confirm form closes with a Boolean; an empty grid still goes
        // through the empty-grid confirm, otherwise submit is re-run with the marker option so the
        // checks are skipped.
        if (submitReturnData instanceof Boolean) {
            int entryRowCount = this.getEntryRowCount();
            if (entryRowCount == 0) {
                this.submitShowConfirm();
            } else {
                this.getView().invokeOperation("formsubmit", this.createOperateOption());
            }
        }
    }

    /**
     * 提交单据，显示提交确认
     */
    private void submitShowConfirm() {
        String numberField = "number";
        // %s is filled with the record number; the callback ID "formsubmit" sends an accepted
        // answer to confirmCallBack, which re-invokes submit with the marker option.
        this.getView().showConfirm(String.format(ResManager.loadKDString("%s: 期间分录内容为空，是否继续？",
                "CalPeriodEdit_38", "swc-hsas-formplugin"), this.getModel().getDataEntity().getString(numberField)),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("formsubmit", this));
    }

    /**
     * 保存、提交前分录数据的校验，依次为：<br>
     * 1.期间起止日期不能重叠<br>
     * 2.编码主体为所属年月且频度类型为周、半月、双周、日、其他时，流水号位数必填<br>
     * 3.编码主体为所属年月且频度类型为年、半年、季度、月时，所属年月不能重复<br>
     * 4.期间名称不能重复<br>
     * 5.期间起止日期间隔需符合频度类型的规范，不符合时弹出确认<br>
     * 以上校验顺序不要变动
     */
    private void validateEntryData(BeforeDoOperationEventArgs args, String operateKey) {

        // 1.期间起止日期重叠时不允许保存
        int entryRowCount = this.getEntryRowCount();
        // Each step returns as soon as it cancels, so the user only sees the first rule that
        // fails. Steps 1 to 4 cancel outright; step 5 opens a confirm form whose CloseCallBack
        // uses the operation key as action ID, so closedCallBack can re-run the same operation.
        boolean repeatDateResult = this.validateRepeatDate(entryRowCount);
        if (!repeatDateResult) {
            this.getView().showMessage(ResManager.loadKDString("存在重复的期间开始日期与结束日期。",
                    "CalPeriodEdit_39", "swc-hsas-formplugin"),
                    MessageTypes.Default, new ConfirmCallBackListener("updateEntryEntityView", this));
            args.setCancel(true);
            return;
        }
        // 2.根据流水号位数校验
        String frequency = this.getDynamicObject().getString("calfrequency.type");
        // frequency must be the name of a CalFrequencyEnum constant: valueOf in steps 2, 3 and 5
        // throws for null or unknown text, so these checks rely on a frequency having been chosen.
        boolean serialNumberResult = this.validateSerialNumber(frequency);
        if (serialNumberResult) {
            this.getView().showMessage(ResManager.loadKDString("当频度类型为 “其他、日、周、双周、半月”"
                            + " 时，为避免生成的期间编码重复，请维护“流水号位数“字段的值。",
                    "CalPeriodEdit_0", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }

        // 3.当所属频度为年，半年，季度，月时 期间“所属年月”不能相同
        boolean uniqueDateResult = this.uniquePeriodDate(frequency, entryRowCount);
        // Duplicate owning months only fail when the period number is built from perioddate;
        // uniquePeriodDate checks that before grouping.
        if (uniqueDateResult) {
            this.getView().showMessage(ResManager.loadKDString("存在重复的所属年月会导致期间编码生成错误，请修改重复的“所属年月”字段值。",
                    "CalPeriodEdit_1", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        // 4.期间名称唯一性校验
        List<String> failMessages = this.uniquePeriodName(entryRowCount);
        // Duplicate names give one message per name, shown in an operation-result form that
        // reports one failed record out of one.
        if (!failMessages.isEmpty()) {
            args.setCancel(true);
            String operationName = this.getOperationName(operateKey);
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operationName,
                    String.format(ResManager.loadKDString("共1张单据，%s成功0张，失败1张。", "CalPeriodEdit_15",
                            "swc-hsas-formplugin"), operationName), failMessages);
            this.getView().showForm(parameters);
            return;
        }
        // 5.根据频度类型检验期间的起止日期的标准性
        List<String> dateFailMessages = this.validateDateStandard(frequency, entryRowCount);
        // Dates outside the frequency's usual span only ask for confirmation; the cancelled
        // operation is run again if closedCallBack gets a Boolean under the same operation key.
        if (!dateFailMessages.isEmpty()) {
            args.setCancel(true);
            String title = this.getOperationConfirmTitle(frequency);
            String operationName = this.getOperationName(operateKey);
            FormShowParameter operationResultParameter = SWCShowFormServiceHelper
                    .getOperationConfirmParameter(new CloseCallBack(this, operateKey), operationName, title, dateFailMessages,
                            true);
            this.getView().showForm(operationResultParameter);
        }
    }

    /**
     * 校验分录中的期间起止日期是否存在重叠<br/>
     * true-不存在重叠；否则存在重叠
     */
    private boolean validateRepeatDate(int entryRowCount) {
        // Compares each pair of rows once (j > index) with inclusive bounds, so periods sharing
        // even one day overlap, and pairs with any empty date are skipped. For each overlapping
        // pair the later index j is added, possibly more than once. Example: rows 0, 1 and 2 all
        // overlapping give [1, 2, 2].
        List<Integer> repeatIndexs = new ArrayList<>(entryRowCount);
        IDataModel model = this.getModel();
        if (entryRowCount > 1) {
            for (int index = 0; index < entryRowCount; index++) {
                DynamicObject target = model.getEntryRowEntity("entryentity", index);
                Date targetStartDate = target.getDate("startdate");
                Date targetEndDate = target.getDate("enddate");
                for (int j = index + 1; j < entryRowCount; j++) {
                    DynamicObject source = model.getEntryRowEntity("entryentity", j);
                    Date sourceStartDate = source.getDate("startdate");
                    Date sourceEndDate = source.getDate("enddate");
                    // 日期为空时不参与比较
                    if (targetStartDate != null && targetEndDate != null && sourceStartDate != null
                            && sourceEndDate != null
                            && targetStartDate.getTime() <= sourceEndDate.getTime()
                            && targetEndDate.getTime() >= sourceStartDate.getTime()) {
                        repeatIndexs.add(j);
                    }
                }
            }
        }
        // 有多条数据重复时才清空重复行的开始和结束日期
        if (repeatIndexs.size() > 1) {
            // With a single overlapping pair the list holds one index and no date is cleared, yet
            // the method still returns false and the save is cancelled. With two or more entries
            // every listed row loses both dates; a row listed twice is just cleared twice.
            for (int index : repeatIndexs) {
                DynamicObject dynamicObject = model.getEntryRowEntity("entryentity", index);
                dynamicObject.set("startdate", null);
                dynamicObject.set("enddate", null);
            }
        }
        return repeatIndexs.size() == 0;
    }

    /**
     * 重置操作状态为查看状态
     */
    private void resetEntryWay() {
        // "number" is the view-mode value: for it followEntryWay locks the grid and shows only the
        // maintenance button.
        IPageCache pageCache = this.getPageCache();
        pageCache.put("entryway", "number");
    }

    /**
     * “期间结束日期”变更且校验通过时，将其值带入“所属年份”、“所属年月”，
     * 并在“定调薪日期”、“发薪日期”为空时一并带入
     *
     * @param field 需要操作的字段名
     * @param flag  是否成功标识
     */
    private void setGangedFieldValue(String field, Boolean flag) {
        if (SWCStringUtils.equals(field, "enddate") && flag) {
            // Uses the grid's current row; start-date edits never reach this copy because of the
            // field check above.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dynamicObject = this.getEntryDynamicObject(currentRowIndex);
            Date currentEndDate = dynamicObject.getDate("enddate");
            // periodyear and perioddate always follow the end date and overwrite what was there,
            // while rate and pay dates are only filled when empty, so values the user entered
            // stay.
            dynamicObject.set("periodyear", currentEndDate);
            dynamicObject.set("perioddate", currentEndDate);
            if (dynamicObject.getDate("ratedate") == null) {
                dynamicObject.set("ratedate", currentEndDate);
            }
            if (dynamicObject.getDate("paydate") == null) {
                dynamicObject.set("paydate", currentEndDate);
            }
            // The values were written straight onto the row object, so the grid is redrawn to show
            // them.
            getView().updateView("entryentity");
        }
    }

    /**
     * 编码主体为所属年月且频度类型为年，半年，季度，月时，期间“所属年月”不能相同
     */
    private boolean uniquePeriodDate(String frequency, int entryRowCount) {
        String periodNumberSubject = this.getDynamicObject().getString("periodnumbersubject");
        if (SWCStringUtils.equals(periodNumberSubject, "perioddate")
                && Arrays.asList(UNIQUE_PERIOD_DATE).contains(CalFrequencyEnum.valueOf(frequency))) {
            // Groups 1-based row numbers by owning month formatted as yyyy/MM; rows without
            // perioddate are skipped. Example: rows 1 and 3 in the same month give that key [1,
            // 3], and the method returns true at the first group larger than one.
            HashMap<String, List<Integer>> belongYearMonthMap = new HashMap<>(entryRowCount);
            IDataModel model = this.getModel();
            for (int index = 0; index < entryRowCount; index++) {
                DynamicObject dynamicObject = model.getEntryRowEntity("entryentity", index);
                Date date = dynamicObject.getDate("perioddate");
                if (date != null) {
                    String belongYearMonth = SWCDateTimeUtils.format(date, "yyyy/MM");
                    if (!belongYearMonthMap.containsKey(belongYearMonth)) {
                        belongYearMonthMap.put(belongYearMonth, new ArrayList<>(10));
                    }
                    belongYearMonthMap.get(belongYearMonth).add(index + 1);
                }
            }
            for (Entry<String, List<Integer>> entry : belongYearMonthMap.entrySet()) {
                List<Integer> value = entry.getValue();
                if (value.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据频度类型校验期间起止日期的间隔
     */
    private List<String> validateDateStandard(String frequency, int entryRowCount) {
        // Builds one message per row whose day difference lies outside its frequency's range in
        // dateDiff; rows missing a date are skipped. Each message holds the localised start and
        // end labels and both dates in yyyy/MM/dd.
        List<String> failMessages = new ArrayList<>(entryRowCount);
        IDataModel model = this.getModel();
        for (int index = 0; index < entryRowCount; index++) {
            DynamicObject dynamicObject = model.getEntryRowEntity("entryentity", index);
            StringBuilder stringBuilder = new StringBuilder();
            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");
            if (startDate == null || endDate == null) {
                continue;
            }
            long interval = SWCDateTimeUtils.dateDiff("d", startDate, endDate);
            boolean flag = this.dateDiff(frequency, interval);
            if (flag) {
                stringBuilder.append(ResManager.loadKDString("期间开始日期",
                        "CalPeriodEdit_13", "swc-hsas-formplugin"));
                stringBuilder.append('-');
                stringBuilder.append(ResManager.loadKDString("期间结束日期",
                        "CalPeriodEdit_14", "swc-hsas-formplugin"));
                stringBuilder.append('：');
                stringBuilder.append(SWCDateTimeUtils.format(startDate, this.getFormatString()));
                stringBuilder.append('-');
                stringBuilder.append(SWCDateTimeUtils.format(endDate, this.getFormatString()));
                failMessages.add(stringBuilder.toString());
            }
        }
        return failMessages;
    }

    /**
     * 根据频度类型判断期间起止日期的差值是否不合规范
     *
     * @param frequency 频度类型
     * @param interval  期间起始和结束的天数差值
     */
    private boolean dateDiff(String frequency, long interval) {
        // Returns true when the difference is out of range. Each accepted difference is one less
        // than the day count named in getOperationConfirmTitle, which counts both the first and
        // last day: WEEK accepts 6 against "7", BIWEEKLY 13 against "14", YEAR 364 to 365 against
        // "365 or 366". DAY and OTHER are never flagged.
        CalFrequencyEnum calFrequencyEnum = CalFrequencyEnum.valueOf(frequency);
        switch (calFrequencyEnum) {
            case DAY:
            case OTHER:
                break;
            case MONTH:
                if (interval < 27 || interval > 30) {
                    return true;
                }
                break;
            case HALF_MONTH:
                if (interval < 12 || interval > 15) {
                    return true;
                }
                break;
            case WEEK:
                if (interval != 6) {
                    return true;
                }
                break;
            case BIWEEKLY:
                if (interval != 13) {
                    return true;
                }
                break;
            case SEASON:
                if (interval < 88 || interval > 91) {
                    return true;
                }
                break;
            case HALF_YEAR:
                if (interval < 180 || interval > 183) {
                    return true;
                }
                break;
            case YEAR:
                if (interval < 364 || interval > 365) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 获取不合法的期间的操作确认标题
     */
    private String getOperationConfirmTitle(String frequency) {
        String stanard = "";
        String frequencyName = "";
        // DAY and OTHER leave both placeholders empty; dateDiff never flags those types, so this
        // title is only built for the others.
        CalFrequencyEnum calFrequencyEnum = CalFrequencyEnum.valueOf(frequency);
        switch (calFrequencyEnum) {
            case MONTH:
                stanard = ResManager.loadKDString("介于28至31", "CalPeriodEdit_6", "swc-hsas-formplugin");
                frequencyName = ResManager.loadKDString("月", "CalPeriodEdit_32", "swc-hsas-formplugin");
                break;
            case HALF_MONTH:
                stanard = ResManager.loadKDString("介于13至16", "CalPeriodEdit_7", "swc-hsas-formplugin");
                frequencyName = ResManager.loadKDString("半月", "CalPeriodEdit_31", "swc-hsas-formplugin");
                break;
            case WEEK:
                stanard = ResManager.loadKDString("等于7", "CalPeriodEdit_8", "swc-hsas-formplugin");
                frequencyName = ResManager.loadKDString("周", "CalPeriodEdit_29", "swc-hsas-formplugin");
                break;
            case BIWEEKLY:
                stanard = ResManager.loadKDString("等于14", "CalPeriodEdit_9", "swc-hsas-formplugin");
                frequencyName = ResManager.loadKDString("双周", "CalPeriodEdit_30", "swc-hsas-formplugin");
                break;
            case SEASON:
                stanard = ResManager.loadKDString("介于89至92", "CalPeriodEdit_10", "swc-hsas-formplugin");
                frequencyName = ResManager.loadKDString("季度", "CalPeriodEdit_33", "swc-hsas-formplugin");
                break;
            case HALF_YEAR:
                stanard = ResManager.loadKDString("介于181至184", "CalPeriodEdit_11", "swc-hsas-formplugin");
                frequencyName = ResManager.loadKDString("半年", "CalPeriodEdit_34", "swc-hsas-formplugin");
                break;
            case YEAR:
                stanard = ResManager.loadKDString("为365或366", "CalPeriodEdit_12", "swc-hsas-formplugin");
                frequencyName = ResManager.loadKDString("年", "CalPeriodEdit_35", "swc-hsas-formplugin");
                break;
            case DAY:
            case OTHER:
            default:
                break;
        }
        return MessageFormat.format(ResManager.loadKDString("频度类型为{0}的期间，期间开始日期与期间结束日期的间隔应当{1}，存在不符合规范的数据，是否继续？",
                "CalPeriodEdit_5", "swc-hsas-formplugin"),
                frequencyName, stanard);
    }


    /**
     * 期间名称唯一性校验
     */
    private List<String> uniquePeriodName(int entryRowCount) {
        // Groups 1-based row numbers by exact period name; blank names are skipped, so any number
        // of unnamed rows never fails this check.
        HashMap<String, List<Integer>> periodNameMap = new HashMap<>(entryRowCount);
        IDataModel model = this.getModel();
        for (int index = 0; index < entryRowCount; index++) {
            DynamicObject dynamicObject = model.getEntryRowEntity("entryentity", index);
            // 忽略期间名称为空的期间数据
            if (SWCStringUtils.isNotEmpty(dynamicObject.getString("periodname"))) {
                if (!periodNameMap.containsKey(dynamicObject.getString("periodname"))) {
                    periodNameMap.put(dynamicObject.getString("periodname"), new ArrayList<>(10));
                }
                periodNameMap.get(dynamicObject.getString("periodname")).add(index + 1);
            }
        }
        return buildFailMessage(periodNameMap);
    }

    /**
     * Emits one message per name used by two or more rows, in map iteration order. Example: a name
     * shared by rows 2 and 5 fills the builder with "2,5,", and substring drops the trailing
     * comma, so the message shows "2,5" along with the record number and the name.
     */
    private List<String> buildFailMessage(HashMap<String, List<Integer>> periodNameMap) {
        List<String> failMessages = new ArrayList<>(10);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for (Entry<String, List<Integer>> entry : periodNameMap.entrySet()) {
            List<Integer> value = entry.getValue();
            if (value.size() > 1) {
                String periodName = entry.getKey();
                StringBuilder stringBuilder = new StringBuilder();
                value.forEach(row -> stringBuilder.append(row).append(','));
                String failMessage = MessageFormat
                        .format(ResManager.loadKDString("{0}: 期间信息第{1}行: 期间名称重复: {2}", "CalPeriodEdit_16",
                                "swc-hsas-formplugin"),
                                dataEntity.getString("number"),
                                stringBuilder.substring(0, stringBuilder.length() - 1), periodName);
                failMessages.add(failMessage);
            }
        }
        return failMessages;
    }

    /**
     * 获取操作名称
     */
    private String getOperationName(String operateKey) {
        // Any key other than save and entrysave, which here means formsubmit, is labelled as
        // submit.
        if (SWCStringUtils.equals(operateKey, "save") || SWCStringUtils.equals(operateKey, "entrysave")) {
            return ResManager.loadKDString("保存", "CalPeriodEdit_36", "swc-hsas-formplugin");
        }
        return ResManager.loadKDString("提交", "CalPeriodEdit_37", "swc-hsas-formplugin");
    }

    /**
     * 编码主体为所属年月且频度类型为 “其他、日、周、双周、半月”时，流水号位数必填<br>
     * 返回 true 表示未填写流水号位数
     */
    private boolean validateSerialNumber(String frequency) {
        // Returns true, meaning the check failed, only when the number is built from perioddate,
        // the type is in MUST_INPUT_SERIAL_NUMBER and serialnumber is 0. Example: WEEK with
        // subject perioddate and serial digits 0 gives true; MONTH with the same values gives
        // false.
        DynamicObject dataEntity = this.getDynamicObject();
        String subjectcoding = dataEntity.getString("periodnumbersubject");
        CalFrequencyEnum calFrequencyEnum = CalFrequencyEnum.valueOf(frequency);
        if (SWCStringUtils.equals(subjectcoding,"perioddate")
                && Arrays.asList(MUST_INPUT_SERIAL_NUMBER).contains(calFrequencyEnum)) {
            int serialnumber = dataEntity.getInt("serialnumber");
            return serialnumber == 0;
        }
        return false;
    }

    /**
     * 删除分录前弹出确认
     */
    private void beforeDeleteEntry(BeforeDoOperationEventArgs args) {
        // With nothing selected the delete goes ahead untouched; otherwise it is always cancelled
        // here and carried out by batchDeleteEntry only after the user confirms, which also keeps
        // referenced rows from being removed.
        int[] selectRows = this.getEntryIndexArrByEntryName("entryentity");
        if (selectRows.length == 0) {
            return;
        }
        args.setCancel(true);
        this.getView().showConfirm(String.format(ResManager.loadKDString("你已选择%s条记录，删除后不可恢复，是否继续？",
                "CalPeriodEdit_18", "swc-hsas-formplugin"), selectRows.length), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("deleteentry", this));
    }

    /**
     * 设置操作按钮的visible
     */
    private void setOperationVisible() {
        // 1. 判断基本信息启用状态
        String enable = (String) this.getModel().getValue("enable");
        // A disabled record is locked for every user whatever the edit mode; otherwise the lock
        // holder and entryway decide.
        if (this.followEnable(enable)) {
            return;
        }
        // 2. 判断期间维护状态
        String userId = RequestContext.get().getUserId();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long pkValue = (Long) dataEntity.getPkValue();
        this.followEntryWay(userId, pkValue);
    }

    /**
     * 基本信息启用状态的按钮控制
     *
     * @param enable 启用状态: 0 未启用 1 已启用
     * @return 未启用时返回 true，已完成按钮控制
     */
    private boolean followEnable(String enable) {
        // Enable value "0" locks every row and hides all six maintenance and row buttons; any
        // other value, empty included, leaves the decision to followEntryWay.
        if (SWCStringUtils.equals("0", enable)) {
            this.setEntryFieldEnableByStatus(false);
            this.getView().setVisible(Boolean.FALSE, "maintenance", "batchgenerate", "addrow", "delrow",
                    "saveperiodentity", "cancel");
            return true;
        }
        return false;
    }

    /**
     * 期间维护状态下的按钮控制<br>
     * 备注: 期间维护状态,即以何种方式进入的期间数据界面的编辑状态<br>
     */
    private void followEntryWay(String userId, Long pkValue) {
        // A key of 0 skips the lock check. If another user holds the lock, the form becomes
        // read-only with all buttons hidden, whatever entryway says.
        if (pkValue != 0) {
            ISWCAppCache iswcAppCache = SWCAppCache.get(MUTEX);
            String editUserId = (String) iswcAppCache.get(String.valueOf(pkValue), String.class);
            if (SWCStringUtils.isNotEmpty(editUserId) && !SWCStringUtils.equals(editUserId, userId)) {
                this.setEntryFieldEnableByStatus(false);
                this.getView().setVisible(Boolean.FALSE, "maintenance", "batchgenerate", "addrow", "delrow",
                         "saveperiodentity", "cancel");
                return;
            }
        }
        String enterWay;
        IPageCache pageCache = this.getPageCache();
        enterWay = pageCache.get("entryway");

        // An empty page value is taken from the parent view's cache and copied here, so later
        // binds of this form keep the same mode.
        if (SWCStringUtils.isEmpty(enterWay)){
            IPageCache parentPageCache = this.getView().getParentView().getPageCache();
            enterWay = parentPageCache.get("entryway");
            pageCache.put("entryway", enterWay);
        }
        // "operation" and "addnew" unlock unreferenced rows and show the row buttons; "number"
        // locks rows and shows only maintenance; other values change nothing; no value at all
        // locks everything, as for a disabled record.
        if (SWCStringUtils.isNotEmpty(enterWay)) {
            switch (enterWay) {
                case "operation":
                case "addnew":
                    this.setEntryFieldEnableByStatus(true);
                    this.setEntryOperateVisible(false);
                    break;
                case "number":
                    this.setEntryFieldEnableByStatus(false);
                    this.setEntryOperateVisible(true);
                    break;
                default:
                    break;
            }
        } else {
            this.setEntryFieldEnableByStatus(false);
            this.getView().setVisible(Boolean.FALSE, "maintenance", "batchgenerate", "addrow", "delrow",
                    "saveperiodentity", "cancel");
        }
    }

    /**
     * 设置分录字段状态 (分录可编辑，或不可编辑)，已被引用的行始终不可编辑
     */
    private void setEntryFieldEnableByStatus(boolean flag) {
        // false locks every row; true unlocks only rows whose refstatus is unset, so setRefStatus
        // must run first for referenced rows to stay locked.
        int entryRowCount = this.getEntryRowCount();
        for (int index = 0; index < entryRowCount; index++) {
            DynamicObject dynamicObject = this.getEntryDynamicObject(index);
            if (flag && dynamicObject.getBoolean("refstatus")) {
                this.setEntryEntityFieldEnable(Boolean.FALSE, index);
            } else {
                this.setEntryEntityFieldEnable(flag, index);
            }
        }
    }

    /**
     * 设置分录区字段的是否可编辑
     */
    private void setEntryEntityFieldEnable(Boolean flag, int index) {
        // Covers the seven period columns for one row; periodnumber and periodcalfrequency are not
        // touched here.
        this.getView().setEnable(flag, index, "periodname", "enddate", "startdate", "periodyear", "ratedate", "paydate",
                "perioddate");
    }

    /**
     * “频度”可用的控制<br/>
     * 1、分录表中无数据时，“频度”可用<br/>
     * 2、分录表中有数据时，“频度”及起始规则字段不可用<br/>
     */
    private void setFrequencyEnable() {
        // 分录中数据的行数:entryRowCount
        int entryRowCount = this.getEntryRowCount();
        // With no rows only calfrequency is enabled and the start-day fields keep their current
        // state; with rows, frequency and all start-day fields are locked. Country is not handled
        // here but in setFrequencyEnableByEntryNums.
        if (entryRowCount == 0) {
            this.getView().setEnable(Boolean.TRUE, "calfrequency");
        } else {
            this.getView().setEnable(Boolean.FALSE, "calfrequency", "monthday", "halfmonthfirstday", "halfmonthsecday",
                    "weekday");
        }
    }

    /**
     * 设置基本信息和期间卡片的折叠状态
     */
    private void setFlexCollapse(boolean flag) {
        // true folds both the basic information and the period cards and false opens them; new
        // records open expanded and loaded records folded.
        Container baseInfoContainer = this.getView().getControl("fs_baseinfo");
        Container periodContainer = this.getView().getControl("flexpanelap2");
        baseInfoContainer.setCollapse(flag);
        periodContainer.setCollapse(flag);
    }

    /**
     * 删除选中的分录行，已被引用的期间不删除
     */
    private void batchDeleteEntry() {
        // 刷新引用状态
        this.setRefStatus();
        // 拿到选中的行
        int[] selectRows = this.getEntryIndexArrByEntryName("entryentity");
        List<String> failList = new ArrayList<>(10);
        // Referenced rows go to failList with their cached reason and the rest are deleted in one
        // call. Example: 5 selected with 2 referenced gives 3 deleted and a result form reporting
        // 5 records, 3 succeeded, 2 failed; the form only appears when something failed.
        int[] deleteRows = this.getDeleteRowsIndex(selectRows, failList);
        IEntryOperate model = this.getModel();
        model.deleteEntryRows("entryentity", deleteRows);
        // 展示操作结果
        if (!failList.isEmpty()) {
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("删行", "CalPeriodEdit_19", "swc-hsas-formplugin"),
                    MessageFormat.format(ResManager.loadKDString("共{0}条记录，删除成功{1}条，失败{2}条。", "CalPeriodEdit_51",
                            "swc-hsas-formplugin"), selectRows.length, deleteRows.length,
                            selectRows.length - deleteRows.length),
                    failList);
            this.getView().showForm(parameters);
        }
        // As in afterDeleteRow, an emptied grid unlocks the frequency, country and numbering-rule
        // fields.
        if (model.getEntryEntity("entryentity").size() == 0) {
            this.setFrequencyEnableByEntryNums(true);
            this.setPeriodNumberEnableByEntryNums();
        }
        this.setOperationVisible();
    }

    /**
     * 获取需要进行删除操作的行
     *
     * @param entryGridSelectRows 分录选中的行
     * @param failList            删除不了的行以及其显示文本
     */
    private int[] getDeleteRowsIndex(int[] entryGridSelectRows, List<String> failList) {
        // Reads refstatus, which batchDeleteEntry has just refreshed, and the reason text that
        // cacheReferenceMessage stored under the row's primary key; the period number fills the
        // leading %s.
        List<Integer> deleteRowList = new ArrayList<>(10);
        IPageCache pageCache = this.getPageCache();
        for (int index : entryGridSelectRows) {
            DynamicObject dynamicObject = this.getEntryDynamicObject(index);
            // 当期间数据被引用时，无法删除
            if (dynamicObject.getBoolean("refstatus")) {
                failList.add(String.format("%s：" + pageCache.get(dynamicObject.getPkValue().toString()),
                        dynamicObject.getString("periodnumber")));
            } else {
                deleteRowList.add(index);
            }
        }
        return deleteRowList.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * 所属年份（年月）与期间起始和结束日期不在同一年（同一月）时给出提示
     *
     * @param fieldKey 修改的字段
     */
    private void checkPeriodDate(String fieldKey) {
        // 首先获得当前操作的表格行
        int rowIndex = this.getCurrentRowIndex();

        // 没有选中行时不需要校验
        if (rowIndex < 0) {
            return;
        }

        // The row checked is the first selected grid row reported by the client, not necessarily
        // the row the change event came from.
        DynamicObject dynamicObject = this.getEntryDynamicObject(rowIndex);

        // 无对应字段值，不需要校验
        Date fieldValue = dynamicObject.getDate(fieldKey);
        if (fieldValue == null) {
            return;
        }

        // The field and each period date are compared as formatted text, yyyy for periodyear and
        // yyyy/MM for perioddate, so only year or year and month count. The start date is checked
        // first and a mismatch there returns, so at most one tip appears; empty start or end dates
        // are skipped.
        Date startDate = dynamicObject.getDate("startdate");
        Date endDate = dynamicObject.getDate("enddate");
        String format = "";
        if (fieldKey.equals("periodyear")) {
            format = "yyyy";
        } else {
            format = "yyyy/MM";
        }
        // 与开始日期是否同一年（月）
        if (startDate != null && !SWCDateTimeUtils.format(startDate, format)
                .equals(SWCDateTimeUtils.format(fieldValue, format))) {
            if (fieldKey.equals("periodyear")) {
                this.getView().showTipNotification(ResManager.loadKDString("所属年份与期间开始日期/期间结束日期所在年份不符，可能会出现错误数据。",
                        "CalPeriodEdit_22", "swc-hsas-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所属年月与期间开始日期/期间结束日期所在月份不符，可能会出现错误数据。",
                        "CalPeriodEdit_23", "swc-hsas-formplugin"));
            }
            return;
        }

        // 与结束日期是否同一年（月）
        if (endDate != null && !SWCDateTimeUtils.format(endDate, format).equals(SWCDateTimeUtils.format(fieldValue, format))) {
            if (fieldKey.equals("periodyear")) {
                this.getView().showTipNotification(ResManager.loadKDString("所属年份与期间开始日期/期间结束日期所在年份不符，可能会出现错误数据。",
                        "CalPeriodEdit_22", "swc-hsas-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所属年月与期间开始日期/期间结束日期所在月份不符，可能会出现错误数据。",
                        "CalPeriodEdit_23", "swc-hsas-formplugin"));
            }
        }
    }

    /**
     * 校验开始结束日期是否存在重叠
     *
     * @param field 修改的字段key
     * @param e     属性修改事件
     * @return 校验结果
     */
    private Boolean validatorDateOverlap(String field, PropertyChangedArgs e) {
        // Reads the row index from the first change-set entry; -1 means the change did not come
        // from an entry row, and the false result then also stops the ganged copy.
        int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
        if (entryCurrentRowIndex == -1) {
            return Boolean.FALSE;
        }

        DynamicObject currentDynamicObject = this.getEntryDynamicObject(entryCurrentRowIndex);
        // 本次修改时间
        Date currentDate = currentDynamicObject.getDate(field);
        if (currentDate == null) {
            return Boolean.FALSE;
        }

        // 修改的日期不能落在其他行的期间起止日期内
        int total = this.getEntryRowCount();

        // Checks whether the new date falls inside another complete row's range, bounds included:
        // with another row spanning days 1 to 31 of a month, a start on day 31 overlaps and one on
        // the following day does not. Rows missing a date are ignored. On the first hit the edited
        // field is cleared, a message names that row's 1-based number and range, and false is
        // returned.
        for (int index = 0; index < total; index++) {
            if (index == entryCurrentRowIndex) continue;

            DynamicObject dynamicObject = this.getEntryDynamicObject(index);
            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");
            if (startDate != null && endDate != null && !startDate.after(currentDate)
                    && !endDate.before(currentDate)) {
                currentDynamicObject.set(field, null);
                String multiLanguageField = this.getMultiLanguageField(field);
                this.getView().showMessage(
                        MessageFormat.format(ResManager.loadKDString("填入的期间{0}日期与分录中已存在的第{1}行期间起止日期{2}~{3}出现重叠，请重新填入其他值。",
                                "CalPeriodEdit_24", "swc-hsas-formplugin"),
                                multiLanguageField, (index + 1),
                                SWCDateTimeUtils.format(startDate, this.getFormatString()),
                                SWCDateTimeUtils.format(endDate, this.getFormatString())),
                        MessageTypes.Default, new ConfirmCallBackListener("updateEntryEntityView", this));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 期间结束日期不能小于期间开始日期，且当前期间不能覆盖其他行的日期
     *
     * @param field 修改的字段key
     * @param flag  入参
     * @return 校验结果
     */
    private Boolean validatorDateRule(String field, Boolean flag, PropertyChangedArgs e) {
        // 不执行后续，直接返回校验结果
        if (!flag) {
            return Boolean.FALSE;
        }
        // Returns false without further checks if the overlap check already failed. With both
        // dates present, a start after the end clears the edited field and shows the message for
        // that field; otherwise the overload checks enclosure. With a date still empty the row
        // passes.
        int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
        if (entryCurrentRowIndex == -1) {
            return Boolean.FALSE;
        }
        DynamicObject currentDynamicObject = this.getEntryDynamicObject(entryCurrentRowIndex);
        Date currentStartDate = currentDynamicObject.getDate("startdate");
        Date currentEndDate = currentDynamicObject.getDate("enddate");
        if (currentStartDate != null && currentEndDate != null) {
            if (currentStartDate.after(currentEndDate)) {

                currentDynamicObject.set(field, null);

                String message = this.getErrorMessage(field);

                this.getView().showMessage(message, MessageTypes.Default,
                        new ConfirmCallBackListener("updateEntryEntityView", this));
                return Boolean.FALSE;
            }
            return this.validatorDateRule(currentDynamicObject, entryCurrentRowIndex, currentStartDate, currentEndDate, field);
        }
        return Boolean.TRUE;
    }

    /**
     * Catches a range that encloses another row, which the single-date check cannot see. Example:
     * another row spans days 10 to 20 and this row is set to days 5 to 25; that row's start, 10,
     * lies within 5 to 25, so the edited field is cleared and false is returned. Rows with only
     * one date are still compared on that date.
     */
    private Boolean validatorDateRule(DynamicObject currentDynamicObject, int entryCurrentRowIndex, Date currentStartDate, Date currentEndDate, String field) {
        int total = this.getEntryRowCount();
        for (int index = 0; index < total; index++) {
            if (index == entryCurrentRowIndex) continue;
            DynamicObject dynamicObject = this.getEntryDynamicObject(index);
            Date startDate = dynamicObject.getDate("startdate");
            Date endDate = dynamicObject.getDate("enddate");
            // The first branch matches the other row's start inside this range, the second its
            // end, the third this range covering both of its dates.
            if (startDate != null && !currentStartDate.after(startDate) && !currentEndDate.before(startDate)) {

                currentDynamicObject.set(field, null);
                // 提示日期重叠
                this.getErrorMessage(field, index, startDate, endDate);
                return Boolean.FALSE;
            } else if (endDate != null && !currentStartDate.after(endDate) && !currentEndDate.before(endDate)) {

                currentDynamicObject.set(field, null);
                // 提示日期重叠
                this.getErrorMessage(field, index, startDate, endDate);
                return Boolean.FALSE;
            } else if (startDate != null && endDate != null && !currentStartDate.after(startDate) && !currentEndDate.before(endDate)) {

                currentDynamicObject.set(field, null);
                // 提示日期重叠
                this.getErrorMessage(field, index, startDate, endDate);
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Shows the overlap message instead of returning it; an empty start or end date on the other
     * row prints as empty text.
     */
    private void getErrorMessage(String field, int index, Date startDate, Date endDate) {
        String multiLanguageField = this.getMultiLanguageField(field);
        String message = ResManager.loadKDString("填入的期间{0}日期与分录中已存在的第{1}行期间起止日期{2}~{3}出现重叠，请重新填入其他值。",
                "CalPeriodEdit_24", "swc-hsas-formplugin");
        this.getView().showMessage(MessageFormat.format(message,
                multiLanguageField,
                (index + 1),
                (startDate == null ? "" : SWCDateTimeUtils.format(startDate, this.getFormatString())),
                (endDate == null ? "" : SWCDateTimeUtils.format(endDate, this.getFormatString()))),
                MessageTypes.Default,
                new ConfirmCallBackListener("updateEntryEntityView", this));
    }

    /**
     * Gives the ordering message that matches the edited field; any other key yields empty text.
     */
    private String getErrorMessage(String field) {
        switch (field) {
            case "startdate":
                return ResManager.loadKDString("期间开始日期不能大于期间结束日期，请重新填入其他值。",
                        "CalPeriodEdit_20", "swc-hsas-formplugin");
            case "enddate":
                return ResManager.loadKDString("期间结束日期不能小于期间开始日期，请重新填入其他值。",
                        "CalPeriodEdit_21", "swc-hsas-formplugin");
            default:
                return "";
        }
    }

    /**
     * Supplies the localised start or end word placed at {0} in the overlap message.
     */
    private String getMultiLanguageField(String field) {
        switch (field) {
            case "startdate":
                return ResManager.loadKDString("开始",
                        "CalPeriodEdit_3", "swc-hsas-formplugin");
            case "enddate":
                return ResManager.loadKDString("结束",
                        "CalPeriodEdit_4", "swc-hsas-formplugin");
            default:
                return "";
        }
    }

    /**
     * 没有维护频度和期间起始规则时不允许新增分录
     */
    private void validateFrequencyNotNull(BeforeDoOperationEventArgs args) {
        // The service is picked by the header's frequency type; a true result from
        // frequencyNotNull or from parametersMandatory cancels the new row with the same message,
        // and the second call is skipped once the first has cancelled.
        DynamicObject dataEntity = this.getDynamicObject();
        String frequency = dataEntity.getString("calfrequency.type");
        CalPeriodFrequencyService calPeriodFrequencyService = CalPeriodFrequencyFactory.getCalPeriodFrequencyService(frequency, this, this.getModel());
        if (calPeriodFrequencyService.frequencyNotNull(frequency)) {
            this.getView().showMessage(ResManager.loadKDString("请先维护基本信息中的“频度”和“期间起始规则”两字段的值。",
                    "CalPeriodEdit_25", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        if (calPeriodFrequencyService.parametersMandatory()) {
            this.getView().showMessage(ResManager.loadKDString("请先维护基本信息中的“频度”和“期间起始规则”两字段的值。",
                    "CalPeriodEdit_25", "swc-hsas-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * “生成规则”信息字段可用的控制
     */
    private void setPeriodNumberEnableByEntryNums() {
        // Prefix, subject, suffix and serial digits can be edited only while the grid is empty.
        int entryRowCount = this.getEntryRowCount();
        boolean flag = true;
        if (entryRowCount > 0) {
            flag = false;
        }
        this.getView().setEnable(flag, new String[]{"periodnumberprefix", "periodnumbersubject", "periodnumbersuffix", "serialnumber"});
    }

    /**
     * 设置“频度”“每月起始日”“半月起始日”“每周起始日”“国家地区”是否可用
     */
    private void setFrequencyEnableByEntryNums(boolean flag) {
        // Unlike setFrequencyEnable this also covers country; callers use it when the grid turns
        // from empty to non-empty or back.
        this.getView().setEnable(flag, "calfrequency", "monthday", "halfmonthfirstday",
                "halfmonthsecday", "weekday", "country");
    }

    /**
     * 自动生成期间编码示例值
     */
    private void generateSampleNumber() {
        // A prefix with Chinese is cleared and the method returns before the suffix is checked or
        // the sample rebuilt, so periodnumberexample keeps its earlier value; the suffix case
        // behaves the same.
        DynamicObject calPeriodType = this.getDynamicObject();
        String periodNumberPrefix = calPeriodType.getString("periodnumberprefix");
        if (this.isContainsChinese(periodNumberPrefix)) {
            calPeriodType.set("periodnumberprefix", null);
            this.getView().showMessage(ResManager.loadKDString("编码前缀不允许输入中文。", "CalPeriodEdit_27", "swc-hsas-formplugin"));
            return;
        }

        String periodNumberSuffix = calPeriodType.getString("periodnumbersuffix");
        if (this.isContainsChinese(periodNumberSuffix)) {
            calPeriodType.set("periodnumbersuffix", null);
            this.getView().showMessage(ResManager.loadKDString("编码后缀不允许输入中文。", "CalPeriodEdit_28", "swc-hsas-formplugin"));
            return;
        }
        // 编码主体为所属年月时取 yyyyMM，否则取 yyyyMMdd
        String periodNumberSubject = calPeriodType.getString("periodnumbersubject");
        String periodNumberSubjectValue;
        if ("perioddate".equals(periodNumberSubject)) {
            periodNumberSubjectValue = SWCDateTimeUtils.format(new Date(), "yyyyMM");
        } else {
            periodNumberSubjectValue = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        }

        // 流水号位数为1时示例流水号为“1”，为2时为“01”
        int serialNumber = calPeriodType.getInt("serialnumber");
        String periodNumberSerialNumber = "";
        if (serialNumber == 1) {
            periodNumberSerialNumber = "1";
        } else if (serialNumber == 2) {
            periodNumberSerialNumber = "01";
        }

        // The subject part uses today's date, not any row. Example: prefix "P", subject
        // perioddate, empty suffix and serial digits 2 give "P", today's six-digit year and month,
        // then "01"; serial digits other than 1 or 2 add nothing.
        String periodNumberSample = periodNumberPrefix + periodNumberSubjectValue + periodNumberSuffix + periodNumberSerialNumber;
        this.getModel().setValue("periodnumberexample", periodNumberSample);
    }

    private boolean isContainsChinese(String str) {
        // Empty input counts as containing no Chinese.
        if (SWCStringUtils.isEmpty(str)) {
            return false;
        }
        Matcher m = pat.matcher(str);
        return m.find();
    }

    /**
     * 根据频度类型设置起始规则相关字段的可见性
     */
    private void setFrequencyFlexVisible(String frequency) {
        // Which start-rule fields show is decided by the service the factory returns for the type,
        // including the OTHER type used when no frequency is chosen.
        CalPeriodFrequencyService calPeriodFrequencyService = CalPeriodFrequencyFactory.getCalPeriodFrequencyService(frequency, this, this.getModel());
        calPeriodFrequencyService.setVisible(this.getModel());
    }

    /**
     * 设置控件必填
     *
     * @param tag  是否必填
     * @param keys 要设置的控件
     */
    private void setFieldMustInput(boolean tag, String... keys) {
        // One flag drives both required and visible, so this method never leaves a field required
        // while hidden.
        for (String key : keys) {
            FieldEdit fieldEdit = getControl(key);
            fieldEdit.setMustInput(tag);
            fieldEdit.setVisible(key, tag);
        }
    }

    /**
     * 设置维护按钮与分录操作按钮的可见性<br>
     * 维护按钮与分录操作按钮的可见性相反<br>
     */
    private void setEntryOperateVisible(Boolean flag) {
        // true shows only maintenance (view mode); false hides it and shows the batch, add,
        // delete, save and cancel buttons (edit mode).
        IFormView view = this.getView();
        view.setVisible(flag, "maintenance");
        view.setVisible(!flag, "batchgenerate", "addrow", "delrow", "saveperiodentity", "cancel");
    }

    /**
     * 获取当前选中的表格行
     *
     * @return 表格行的索引，如果没有选中行则返回-1
     */
    private int getCurrentRowIndex() {
        // 获取分录的选中行
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // When several rows are selected, only the first is used.
        int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
        if (rowIndexs.length == 0) {
            return -1;
        }
        return rowIndexs[0];
    }

    /**
     * 获取分录选中的行
     *
     * @param entryName 分录名称
     */
    private int[] getEntryIndexArrByEntryName(String entryName) {
        // The selection comes from the grid control; beforeDeleteEntry and batchDeleteEntry each
        // read it, the latter after the confirm has closed.
        EntryGrid entryGrid = this.getView().getControl(entryName);
        return entryGrid.getSelectRows();
    }

    /**
     * 获取数据界面的单据
     */
    private DynamicObject getDynamicObject() {
        return this.getModel().getDataEntity();
    }

    /**
     * 按分录标识获取分录行数
     */
    private int getEntryRowCount() {
        return this.getModel().getEntryRowCount("entryentity");
    }

    /**
     * 按分录标识获取分录集合
     */
    private DynamicObjectCollection getEntryEntity() {
        return this.getModel().getEntryEntity("entryentity");
    }

    /**
     * 获取分录行的对象<br/>
     *
     * @param index 分录行索引
     */
    private DynamicObject getEntryDynamicObject(int index) {
        return this.getModel().getEntryRowEntity("entryentity", index);
    }

    /**
     * 批量生成按钮操作：校验后打开批量生成表单
     */
    private void showBatchGenerateForm(BeforeDoOperationEventArgs args) {

        // 1 校验当前期间分录行的起止日期是否都不为空,为空的弹框提示错误
        List<Map<String, Date>> result = this.validateEntryDateNotNull();
        // Any row missing a date blocks generation, because every existing range is passed to the
        // dialog as calPeriod.
        if (result == null) {
            this.getView().showMessage(ResManager.loadKDString("请先填写完整的期间开始结束日期。",
                    "CalPeriodEdit_50", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }

        // 2 频度或起始规则未维护时弹框提示错误
        String frequency = getDynamicObject().getString("calfrequency.type");
        CalPeriodFrequencyService calPeriodFrequencyService = CalPeriodFrequencyFactory.getCalPeriodFrequencyService(frequency, this, this.getModel());
        // A missing frequency or start rule cancels here; after that, the service's
        // checkAllowOrNot blocks the types in NOT_BATCH_GENERATE.
        if (calPeriodFrequencyService.frequencyNotNull(frequency)) {
            this.getView().showMessage(ResManager.loadKDString("请先维护基本信息中的“频度”和“期间起始规则”两字段的值。",
                    "CalPeriodEdit_25", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        // 校验不允许批量生成的频度类型
        if (calPeriodFrequencyService.checkAllowOrNot(NOT_BATCH_GENERATE, frequency)) {
            this.getView().showMessage(ResManager.loadKDString("频度类型为“季度、半年、年、其他”时，不允许进行批量生成操作，请手工维护期间。",
                    "CalPeriodEdit_40", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }

        //打开弹窗参数
        Map<String, Object> map = new HashMap<>(16);
        // checkButtonEnable fills map with the dialog parameters and returns whether the dialog
        // may open; on false, a "code" entry in map selects the half-month confirm, whose
        // acceptance re-invokes batchgenerate through confirmCallBack, and no code selects the
        // missing-rule message.
        boolean flag = calPeriodFrequencyService.checkButtonEnable(args, map);

        // 3 根据频度的检查结果显示生成分录弹窗
        if (flag) {
            map.put("calfrequency.type", frequency);
            // The dialog gets the frequency type, the frequency ID and the existing ranges; its
            // result comes back to closedCallBack under the "batchgenerate" action.
            map.put("calfrequency", this.getDynamicObject().getLong("calfrequency.id"));
            map.put("calPeriod", result);
            this.getView().showForm(CalShowFormServiceHelper.getBatchGenerateForm(map, new CloseCallBack(this, "batchgenerate")));
        } else {
            Object code = map.get("code");
            if (code != null) {
                this.getView().showConfirm(ResManager.loadKDString("两个起始日的日期间隔不符合频度类型为“半月”的日期规范，确定继续?",
                        "CalPeriodEdit_46", "swc-hsas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("batchgenerate", this));
            } else {
                this.getView().showMessage(ResManager.loadKDString("请先维护基本信息中的“频度”和“期间起始规则”两字段的值。",
                        "CalPeriodEdit_25", "swc-hsas-formplugin"));
            }
            args.setCancel(true);
        }

    }

    /**
     * 确保起始日期不为空 若存在返回null
     *
     * @return null 代表存在起始或结束日期为空, 否则包含起始结束日期的集合
     */
    private List<Map<String, Date>> validateEntryDateNotNull() {
        // Returns null as soon as one row lacks a date; an empty grid gives an empty non-null
        // list, so generation can start with no existing periods.
        int rowCount = this.getEntryRowCount();
        List<Map<String, Date>> result = new ArrayList<>(rowCount);
        for (int index = 0; index < rowCount; index++) {
            DynamicObject calPeriod = this.getEntryDynamicObject(index);
            Date startDate = calPeriod.getDate("startdate");
            Date endDate = calPeriod.getDate("enddate");
            if (startDate == null || endDate == null) {
                result.clear();
                return null;
            }
            Map<String, Date> map = new HashMap<>(16);
            map.put("startdate", startDate);
            map.put("enddate", endDate);
            result.add(map);
        }
        return result;
    }

    /**
     * 根据频度类型(不同的频度类型不同的生成规则) 进行生成期间
     */
    private int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo) {
        // The service for the header's frequency type returns the indexes of the generated rows,
        // which closedCallBack deletes again if any overlap is found.
        String frequency = getDynamicObject().getString("calfrequency.type");
        CalPeriodFrequencyService calPeriodFrequencyService = CalPeriodFrequencyFactory.getCalPeriodFrequencyService(frequency, this, this.getModel());
        return calPeriodFrequencyService.batchGenerateCalPeriod(batchGenerateReturnInfo);
    }

    /**
     * 生成期间后,期间起止日期重复数据的校验
     */
    private Map<Integer, DynamicObject> validateRepeatDatesd() {
        // Same inclusive pairwise comparison as validateRepeatDate, but it keys the earlier row
        // index with its row object and clears no dates. Example: rows 0 and 2 overlapping and
        // rows 1 and 2 overlapping give keys 0 and 1; a row overlapping several later rows is
        // stored once.
        int entryRowCount = this.getEntryRowCount();
        Map<Integer, DynamicObject> repeatIndexs = new HashMap<>(16);
        if (entryRowCount > 1) {
            for (int index = 0; index < entryRowCount; index++) {
                DynamicObject target = this.getEntryDynamicObject(index);
                Date targetStartDate = target.getDate("startdate");
                Date targetEndDate = target.getDate("enddate");
                for (int j = index + 1; j < entryRowCount; j++) {
                    DynamicObject source = this.getEntryDynamicObject(j);
                    Date sourceStartDate = source.getDate("startdate");
                    Date sourceEndDate = source.getDate("enddate");
                    // 日期为空时不参与比较
                    if (targetStartDate != null && targetEndDate != null && sourceStartDate != null
                            && sourceEndDate != null
                            && targetStartDate.getTime() <= sourceEndDate.getTime()
                            && targetEndDate.getTime() >= sourceStartDate.getTime()) {
                        repeatIndexs.put(index, target);
                    }
                }
            }
        }
        return repeatIndexs;
    }

    /**
     * 显示批量生成期间的结果弹窗
     */
    private void showBatchGenerateResultForm(BatchGenerateReturnInfo batchGenerateReturnInfo, Map<Integer, DynamicObject> repeatIndexs) {
        IFormView view = this.getView();
        Date startDate = batchGenerateReturnInfo.getStartDate();
        int createRowCount = batchGenerateReturnInfo.getCreateRowCount();
        int entryRowCount = this.getEntryRowCount();
        List<String> messages;
        String title;
        // No overlap means success: frequency, start days and country are locked because rows now
        // exist, and the messages show the first and last generated ranges. On failure the
        // messages list the overlapping rows' ranges, and closing the result form goes to the
        // updateEntryEntityView callback to redraw the grid.
        boolean operationResult = repeatIndexs.size() == 0;
        if (operationResult) {
            this.setFrequencyEnableByEntryNums(false);
            messages = this.getGenerateSuccessMessages(createRowCount, entryRowCount);
            title = ResManager.loadKDString("生成成功", "CalPeriodEdit_41", "swc-hsas-formplugin");
        } else {
            messages = this.getGenerateFailMessages(repeatIndexs);
            title = ResManager.loadKDString("生成失败", "CalPeriodEdit_42", "swc-hsas-formplugin");
        }
        FormShowParameter formShowParameter = CalShowFormServiceHelper
                .getBatchGenerateResultForm(new CloseCallBack(this, "updateEntryEntityView"),
                        title, createRowCount, startDate, operationResult, messages);
        view.showForm(formShowParameter);
    }

    /**
     * 获取批量生成重复数据的提示消息
     */
    private List<String> getGenerateFailMessages(Map<Integer, DynamicObject> repeatIndexs) {
        // The row objects were captured before the generated rows were deleted, so their dates are
        // read from the objects rather than by index.
        List<String> failMessages = new ArrayList<>(repeatIndexs.size());
        String formatString = this.getFormatString();
        for (Entry<Integer, DynamicObject> repeat : repeatIndexs.entrySet()) {
            StringBuilder failMessage = new StringBuilder();
            failMessage.append(ResManager.loadKDString("分录中的期间起止日期：", "CalPeriodEdit_43", "swc-hsas-formplugin"));
            DynamicObject calPeriod = repeat.getValue();
            failMessage.append(SWCDateTimeUtils.format(calPeriod.getDate("startdate"), formatString));
            failMessage.append('-');
            failMessage.append(SWCDateTimeUtils.format(calPeriod.getDate("enddate"), formatString));
            failMessages.add(failMessage.toString());
        }
        return failMessages;
    }

    /**
     * 获取批量期间生成成功的提示消息
     */
    private List<String> getGenerateSuccessMessages(int createRowCount, int entryRowCount) {
        List<String> successMessage = new ArrayList<>(10);
        // Treats the last createRowCount rows as the generated ones. Example: 3 existing rows plus
        // 12 generated give 15 rows, with the first generated at index 3 and the last at index 14.
        DynamicObject firstCalPeriod = this.getEntryDynamicObject(entryRowCount - createRowCount);
        String formatString = this.getFormatString();
        successMessage.add(ResManager.loadKDString("生成的首个期间的期间起止日期：",
                "CalPeriodEdit_44", "swc-hsas-formplugin"));
        String firstMessage = SWCDateTimeUtils.format(firstCalPeriod.getDate("startdate"), formatString) + '-' +
                SWCDateTimeUtils.format(firstCalPeriod.getDate("enddate"), formatString);
        successMessage.add(firstMessage);
        DynamicObject lastCalPeriod = this.getEntryDynamicObject(entryRowCount - 1);
        successMessage.add(ResManager.loadKDString("生成的最后一个期间的期间起止日期：",
                "CalPeriodEdit_45", "swc-hsas-formplugin"));
        String lastMessage = SWCDateTimeUtils.format(lastCalPeriod.getDate("startdate"), formatString) + '-' +
                SWCDateTimeUtils.format(lastCalPeriod.getDate("enddate"), formatString);
        successMessage.add(lastMessage);
        return successMessage;
    }

    /**
     * 日期显示格式
     */
    private String getFormatString() {
        // Single display pattern for every date shown in this form's messages.
        return "yyyy/MM/dd";
    }
}
