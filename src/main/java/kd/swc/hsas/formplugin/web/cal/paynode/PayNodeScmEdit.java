/*
 * Edits a pay-node time scheme: header fields choose a period type, a pay node group and a version
 * of it, a start and end period and bsed, and donothing_generate turns the periods in that range
 * into entry rows whose sub-entry rows hold per-pay-node start and end times computed from the
 * version's JSON rules. Generation runs in two passes: beforeDoOperation validates and may cancel
 * to ask the user, a dialog callback re-invokes the operation with option variables, and
 * afterDoOperation writes the rows. Rows are displayed by an embedded page fed through an app
 * cache keyed by payNodeScm plus the page id.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.WorkCalendarLoadService;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.vo.PayNodeTimeConfig;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.SerializationUtils;

/**
 * 发薪节点时间方案-编辑页面插件
 */
public class PayNodeScmEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {

    public static final String HSAS_PAY_NODE_SCM="hsas_paynodescm";

    /**
     * Confirm callback id used when entry rows exist and bsed is cleared; Yes empties the scheme,
     * any other answer puts bsed back from the millisecond string passed as the dialog's custom
     * value.
     */
    private static final String CHANGE_BRED = "changeBred";

    /**
     * Callback id for the dialog listing periods that end before the new bsed; its custom value is
     * JSON holding oldBredTime and deleteRows, the entry row indexes to drop on Yes.
     */
    private static final String CHANGE_BRED_DEL_CAL_PERIOD = "changeBredDelCalPeriod";

    /**
     * Callback id used on history forms when bsed changes while edits are pending; Yes reloads the
     * rows snapshotted in beforeBindData, any other answer restores bsed.
     */
    private static final String CHANGE_HIS_BRED = "changeHisBred";

    /**
     * 期间类型
     */
    private static final String CAL_PERIOD_TYPE = "calperiodtype";

    /**
     * Callback id for confirming a period type switch; the custom value is the previous period
     * type's primary key as a string, which setOldValue writes back on cancel.
     */
    private static final String CHANGE_CAL_PERIOD_TYPE = "changeCalPeriodType";

    /**
     * 发薪节点组合
     */
    private static final String PAY_NODE_GRP = "paynodegrp";

    /**
     * Callback id for confirming a pay node group switch, carrying the previous group's primary
     * key the same way as the period type dialog.
     */
    private static final String CHANGE_PAY_NODE_GRP = "changePayNodeGrp";

    /**
     * 发薪节点时间组合版本
     */
    public static final String PAY_NODE_GRP_HIS = "paynodegrphis";

    /**
     * Start and end period bound the range that selectCalPeriods takes from the period type's
     * entries; both F7 lists are limited to that period type.
     */
    private static final String START_CAL_PERIOD = "startcalperiod";

    private static final String END_CAL_PERIOD = "endcalperiod";

    public static final String CAL_PERIOD = "calperiod";

    public static final String CAL_PERIOD_START_DATE = "startdate";

    public static final String CAL_PERIOD_END_DATE = "enddate";

    /**
     * 发薪节点
     */
    private static final String PAY_NODE = "paynode";


    /**
     * 生成发薪节点时间方案
     */
    private static final String DO_NOTHING_GENERATE = "donothing_generate";

    /**
     * 重新生成
     */
    public static final String DO_NOTHING_REBUILD = "donothing_rebuild";

    /**
     * Close-callback action id of the delete-confirm form; when that form returns a Boolean,
     * generate is invoked again with donothing_generate set, which makes
     * beforeGeneratePayNodeScmEnt skip all its checks.
     */
    private static final String DO_NOTHING_GENERATE_CALLBACK = "donothing_generate_callback";

    /**
     * Used three ways: as the confirm callback id of the overwrite/keep dialog, as the operation
     * option variable holding "true" (overwrite) or "false" (keep), and as the page-cache key that
     * carries that choice across the delete confirmation.
     */
    private static final String DO_NOTHING_GENERATE_REBUILD_CALLBACK = "donothing_generate_rebuild";

    /**
     * Header fields that must be set before generating; mustInputCheck reports the empty ones in
     * this order and buildMustInputMessage turns them into display names.
     */
    private static final String[] MUST_INPUT_FIELD
            = new String[]{CAL_PERIOD_TYPE, PAY_NODE_GRP, PAY_NODE_GRP_HIS, START_CAL_PERIOD,
            END_CAL_PERIOD, "bsed"};

    /**
     * Version entry fields: each checkbox says whether the pay node uses a start or an end time,
     * and the matching cfg field holds JSON parsed into PayNodeTimeConfig.
     */
    public static final String START_TIME_CHECK_BOX = "starttimebox";

    public static final String START_TIME_CFG = "starttimecfg";

    public static final String END_TIME_CHECK_BOX = "endtimebox";

    public static final String END_TIME_CFG = "endtimecfg";

    /**
     * App-cache keys under which putAppCache stores the serialized version entries and scheme rows
     * for the embedded page to read.
     */
    public static final String PAY_NODE_GRP_HIS_ENTRIES = "payNodeGrpHisEntries";

    public static final String PAY_NODE_SCM_ENTRIES = "payNodeScmEntries";

    public static final String SUB_ENTRY_ENTITY = "subentryentity";

    public static final String SUB_ENTRY_ENTITY_START_TIME = "starttime";

    public static final String SUB_ENTRY_ENTITY_END_TIME = "endtime";

    /**
     * Prefix of the app-cache name; the page id is appended, giving each form page its own cache
     * entries.
     */
    public static final String PAY_NODE_SCM_APP_CACHE = "payNodeScm";

    /**
     * Cached maps from pay node id (as a string) to the version's start or end checkbox, written
     * by putAppCache and read back by entryFieldMustInput.
     */
    public static final String START_FIELD_TYPE_MAP = "startFieldTypeMap";

    public static final String END_FIELD_TYPE_MAP = "endFieldTypeMap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject payNodeGrp = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP);
        // 发薪节点组合为空时，发薪节点时间组合版本不可编辑
        getView().setEnable(payNodeGrp != null, PAY_NODE_GRP_HIS);
        // On history forms (form id ending in his) the rows as loaded are serialized into the app
        // cache under entryentity; refreshEntryEntity restores that snapshot when a bsed change is
        // confirmed and pending edits are discarded.
        if (getView().getFormShowParameter().getFormId().endsWith("his")) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            ISWCAppCache payNodeScmAppCache = SWCAppCache.get(PAY_NODE_SCM_APP_CACHE + getView().getFormShowParameter().getPageId());
            payNodeScmAppCache.put("entryentity", serialize(entryEntity));
        }

        // Runs on each bind so the embedded page is rebuilt from the model, or the no-data panel
        // is shown when there are no rows.
        showDynamicEntryPage();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit endPeriod = this.getView().getControl(END_CAL_PERIOD);
        endPeriod.addBeforeF7SelectListener(this);

        BasedataEdit startPeriod = this.getView().getControl(START_CAL_PERIOD);
        startPeriod.addBeforeF7SelectListener(this);

        // The group field also gets this listener, but beforeF7Select has no case for it, so its
        // list opens without an added filter.
        BasedataEdit payNodeGrp = this.getView().getControl(PAY_NODE_GRP);
        payNodeGrp.addBeforeF7SelectListener(this);

        BasedataEdit payNodeGrpHis = this.getView().getControl(PAY_NODE_GRP_HIS);
        payNodeGrpHis.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the start period, end period and group version lists get filters; any other field
        // falls through unchanged.
        String fieldKey = event.getProperty().getName();
        switch (fieldKey){
            case START_CAL_PERIOD:
            case END_CAL_PERIOD:
                // 开始期间 截止期间 前选择期间，赋值过滤条：所有期间必须在选中的期间类型中
                this.beforeSelectCalPeriodF7(event);
                break;
            case PAY_NODE_GRP_HIS:
                // 发薪节点时间组合版本
                this.beforeSelectPayNodeGrpHisF7(event);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The source is cast to FormOperate to read the operation key; generation work happens
        // here, after beforeDoOperation had its chance to cancel.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
            // Reached only when beforeDoOperation did not cancel, so required fields, the
            // overwrite/keep choice and any delete confirmation are already settled.
            case DO_NOTHING_GENERATE:
                // 生成列表
                this.batchGeneratePayNodeScmEnt(operate);
                break;
            case DO_NOTHING_REBUILD:
                // 生成列表重新生成
                this.showDynamicEntryPage();
                break;
            // After a successful save, submit, unsubmit, audit or confirm-change, the form is
            // refreshed so it shows the stored data and its new status.
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "donothing_confirmchange":
                OperationResult operationResult = args.getOperationResult();
                if (operationResult.isSuccess()) {
                    // 操作成功后刷新页面
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
            case DO_NOTHING_GENERATE:
                // 生成列表前校验
                this.beforeGeneratePayNodeScmEnt(args, operate);
                break;
            case "save":
            case "submit":
            case "audit":
            case "donothing_confirmchange":
                // 时间方案组织列表排序以当前页面的顺序重新排列
                String subPageId = getPageCache().get("subPageId");
                // Without an embedded page there is nothing to validate or reorder, so the
                // operation proceeds unchanged.
                if (SWCStringUtils.isEmpty(subPageId)) {
                    return;
                }
                IFormView view = getView().getView(subPageId);
                if (view != null) {
                    // 校验必录项
                    IDataModel subModel = view.getModel();
                    DynamicObjectCollection subModelEntryEntity = subModel.getEntryEntity("entryentity");
                    // Maps each period id to its 1-based row position in the embedded page, so
                    // messages number rows as the user sees them; a period with id 100 in the
                    // embedded page's first row maps to 1.
                    Map<Long, Integer> calPeriodEntryIndexMap = new HashMap<>(subModelEntryEntity.size());
                    for(int index = 0; index < subModelEntryEntity.size(); index++){
                        DynamicObject subEntryEntities = (DynamicObject) subModelEntryEntity.get(index);
                        calPeriodEntryIndexMap.put(subEntryEntities.getLong(CAL_PERIOD + ".id"), index + 1);
                    }
                    // The time-order check runs only when the required-field check passed; either
                    // failure cancels the operation after the failing check has shown its
                    // messages.
                    if (!this.entryFieldMustInput(operateKey, calPeriodEntryIndexMap) || !this.validateStartEndTime(operateKey, calPeriodEntryIndexMap)) {
                        args.setCancel(true);
                        return;
                    }
                }
                // Also reached when the embedded page view is gone, in which case
                // resetOrderPayNodeScmEntry finds no view and returns.
                this.resetOrderPayNodeScmEntry(args);
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        IDataModel dataModel = this.getModel();
        switch (fieldKey){
            case "bsed":
                // Only the first change is used, as bsed is a single header field.
                this.bredChanged(changeData[0]);
                break;
            case START_CAL_PERIOD:
            case END_CAL_PERIOD:
                // 校验开始期间和截止期间的顺序
                if (this.validateStartEndDateOrder()) {
                    dataModel.setValue(fieldKey, null);
                    this.showTipNotification(fieldKey);
                }
                break;
            case CAL_PERIOD_TYPE:
                this.calPeriodTypeChanged(fieldKey, changeData);
                break;
            case PAY_NODE_GRP:
                this.payNodeGrpChanged(changeData[0], dataModel);
                break;
            case PAY_NODE_GRP_HIS:
                // 校验当选择的发薪节点时间组合版本，是否符合当前选定的期间类型
                boolean flag = this.validateDateRuleMatchCalPeriod();
                // true means the chosen version uses a work-calendar rule while the period type is
                // not monthly, so the version is cleared again and the rule explained.
                if (flag) {
                    this.setCalPeriodPayNodeValue(PAY_NODE_GRP_HIS);
                }
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The custom value is whatever showConfirm was given: an old primary key, an old bsed in
        // milliseconds, or the JSON from currBredChanged; it is absent when none was passed.
        String customValue = messageBoxClosedEvent.getCustomVaule();
        switch (callBackId){
            case CHANGE_BRED:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.changeBredCallBack();
                } else {
                    this.setTimeFieldOldValue(customValue);
                }
                break;
            case CHANGE_BRED_DEL_CAL_PERIOD:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 删除期间及方案信息确认回调
                    this.changeBredDelCalPeriodCallBack(customValue);
                } else {
                    // Cancel on the delete-period dialog restores bsed from the oldBredTime stored
                    // in the JSON.
                    JSONObject jsonObject = JSON.parseObject(customValue);
                    this.setTimeFieldOldValue(jsonObject.getString("oldBredTime"));
                }
                break;
            case CHANGE_HIS_BRED:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // Yes: every row is deleted, the rows snapshotted on load are recreated, the
                    // embedded page is rebuilt and the hasChange flag is dropped, so the scheme
                    // returns to its loaded state under the new bsed.
                    IDataModel dataModel = getModel();
                    int rowCount = dataModel.getEntryRowCount("entryentity");
                    dataModel.deleteEntryRows("entryentity", PaySalarySettingHelper.getDeleteRowIndexes(rowCount));
                    // 重新刷新从表数据
                    this.refreshEntryEntity();
                    this.showDynamicEntryPage();
                    //清空缓存中的修改状态
                    IFormView view = this.getView();
                    IPageCache pageCache = view.getPageCache();
                    pageCache.remove("hasChange");
                } else {
                    this.setTimeFieldOldValue(customValue);
                }
                break;
            case CHANGE_PAY_NODE_GRP:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.changePayNodeGrpCallBack();
                } else {
                    this.setOldValue(customValue, PAY_NODE_GRP);
                }
                break;
            case CHANGE_CAL_PERIOD_TYPE:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.changeCalPeriodTypeCallBack();
                } else {
                    this.setOldValue(customValue, CAL_PERIOD_TYPE);
                }
                break;
            case DO_NOTHING_GENERATE_REBUILD_CALLBACK:
                this.rebuildRepeatEntryCallBack(messageBoxClosedEvent);
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case DO_NOTHING_GENERATE_CALLBACK:
                // Return data of the delete-confirm form; only a Boolean counts as confirmation,
                // any other value, including null, leaves generation cancelled.
                Object entrySaveReturnData = closedCallBackEvent.getReturnData();
                if (entrySaveReturnData instanceof Boolean) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(DO_NOTHING_GENERATE, "true");
                    // The overwrite/keep choice saved by beforeGeneratePayNodeScmEnt is passed on
                    // so the second pass still overwrites or keeps repeated periods as chosen.
                    String rebuildChoice = this.getPageCache().get(DO_NOTHING_GENERATE_REBUILD_CALLBACK);
                    if (rebuildChoice != null) {
                        operateOption.setVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, rebuildChoice);
                    }
                    this.getView().invokeOperation(DO_NOTHING_GENERATE, operateOption);
                }
                break;
            default:
        }
    }

    /**
     * 校验时间方案字段是否必填
     * @return
     */
    private boolean entryFieldMustInput(String operateKey, Map<Long, Integer> calPeriodEntryIndexMap) {
        // Same cache name that putAppCache writes; the two maps tell, per pay node id, whether a
        // start or end time is required.
        ISWCAppCache payNodeScmAppCache = SWCAppCache.get(PAY_NODE_SCM_APP_CACHE + getView().getPageId());
        Map<String, Boolean> startFieldTypeMap = payNodeScmAppCache.get(START_FIELD_TYPE_MAP, Map.class);
        Map<String, Boolean> endFieldTypeMap = payNodeScmAppCache.get(END_FIELD_TYPE_MAP, Map.class);
        // Rows are checked in model order, but row numbers in messages come from
        // calPeriodEntryIndexMap, which follows the embedded page's order.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // feedback to front for showing detailed error info
        String confirmMessage
                = ResManager.loadKDString("请填写“时间方案”第%s行：发薪节点",
                "PayNodeScmEdit_1", "swc-hsas-formplugin");
        List<String> errorMessages = new ArrayList<>();
        String number = getModel().getDataEntity().getString("number");
        String startTimeFieldName
                = ResManager.loadKDString("开始日期", "PayNodeScmEdit_0", "swc-hsas-formplugin");
        String endTimeFieldName
                = ResManager.loadKDString("截止日期", "PayNodeScmEdit_2", "swc-hsas-formplugin");
        for (DynamicObject entryDynamicObject : entryEntity) {
            DynamicObjectCollection subEntries = entryDynamicObject
                    .getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            // 期间主键
            Long calPeriodPk = entryDynamicObject.getLong(CAL_PERIOD + ".id");
            for (DynamicObject subEntry : subEntries) {
                long payNodePk = subEntry.getLong(PAY_NODE + ".id");
                String name = subEntry.getString(PAY_NODE + ".name");
                // A missing time counts only when the version's checkbox for that pay node is on;
                // each gap adds one message with the scheme number, the row position and the pay
                // node name.
                if (startFieldTypeMap.get(String.valueOf(payNodePk)) && subEntry
                        .getDate(SUB_ENTRY_ENTITY_START_TIME) == null) {
                    errorMessages.add(number + '：' + String.format(confirmMessage, calPeriodEntryIndexMap.get(calPeriodPk)) + '“'  + name + '“' + '”' + startTimeFieldName + "”。");
                }
                if (endFieldTypeMap.get(String.valueOf(payNodePk)) && subEntry
                        .getDate(SUB_ENTRY_ENTITY_END_TIME) == null) {
                    errorMessages.add(number + '：' + String.format(confirmMessage, calPeriodEntryIndexMap.get(calPeriodPk)) + '“'  + name + '“' + '”' + endTimeFieldName + "”。");
                }
            }
        }

        // Any gap shows all messages at once in a result form titled with the operation name, and
        // returns false so the caller cancels.
        if (!errorMessages.isEmpty()) {
            String formId = this.getView().getFormShowParameter().getFormId();
            String operationName = this.getOperationName(operateKey, formId);
            FormShowParameter parameters = SWCShowFormServiceHelper
                    .getOperationResultParameter(operationName,
                            ResManager.loadKDString("未完成", "PayNodeScmEdit_4", "swc-hsas-formplugin"),
                            errorMessages);
            this.getView().showForm(parameters);
            return false;
        }
        return true;
    }

    /**
     * 获取操作名字
     * @param operateKey
     * @return
     */
    private String getOperationName(String operateKey, String formId) {
        // Maps an operation key to its localized title for result forms; an unknown key gives an
        // empty string.
        switch (operateKey) {
            case "save":
                return ResManager
                        .loadKDString("保存", "PayNodeScmEdit_5", "swc-hsas-formplugin");
            case "submit":
                return ResManager
                        .loadKDString("提交", "PayNodeScmEdit_6", "swc-hsas-formplugin");
            case "audit":
                return ResManager
                        .loadKDString("审核", "PayNodeScmEdit_35", "swc-hsas-formplugin");
            case "donothing_confirmchange":
                return ResManager
                        .loadKDString("确认变更", "PayNodeScmEdit_34", "swc-hsas-formplugin");
            default:
                return "";
        }
    }

    /**
     * 需要重新刷新一下从表的数据，不然用户选择是生效日期切换后，界面数据还是会残留切换前的数据。
     */
    private void refreshEntryEntity() {
        // 打开页面时缓存的时间方案数据
        ISWCAppCache payNodeScmAppCache = SWCAppCache.get(PAY_NODE_SCM_APP_CACHE + getView().getFormShowParameter().getPageId());
        // Snapshot written by beforeBindData; when none is cached nothing is rebuilt.
        byte[] payNodeScmEntryBytes = payNodeScmAppCache.get("entryentity", byte[].class);
        DynamicObjectCollection payNodeScmEntries = (DynamicObjectCollection) deserialize(payNodeScmEntryBytes);
        if (payNodeScmEntries == null) {
            return;
        }
        // Rows are appended, so the caller deletes all existing rows first; new row indexes then
        // start at 0 and match the snapshot indexes used below.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // begin-init-model
        model.beginInit();
        // One header row per snapshot period, created in a single batch with only the period id
        // set.
        TableValueSetter entry = new TableValueSetter();
        entry.addField(CAL_PERIOD);
        for (DynamicObject entryDynamicObject : payNodeScmEntries) {
            long calPeriodId = entryDynamicObject.getLong(CAL_PERIOD + ".id");
            entry.addRow(calPeriodId);
        }
        // 批量新增
        model.batchCreateNewEntryRow("entryentity", entry);
        for (int index = 0; index < payNodeScmEntries.size(); index++){
            // Making the row current selects the parent under which the following sub-entry batch
            // is created.
            DynamicObject entryDynamicObject = (DynamicObject) payNodeScmEntries.get(index);
            // 切换到主表行
            model.setEntryCurrentRowIndex("entryentity", index);
            // 从表参数类，指定字段并设置数据
            TableValueSetter subEntryTableSetter = new TableValueSetter();
            // Sub rows copy pay node, start time and end time from the snapshot.
            subEntryTableSetter.addField(PAY_NODE);
            subEntryTableSetter.addField(SUB_ENTRY_ENTITY_START_TIME);
            subEntryTableSetter.addField(SUB_ENTRY_ENTITY_END_TIME);
            DynamicObjectCollection subEntries = entryDynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            for (DynamicObject subEntry : subEntries){
                subEntryTableSetter.addRow(subEntry.getLong(PAY_NODE + ".id"),
                        subEntry.getDate(SUB_ENTRY_ENTITY_START_TIME),
                        subEntry.getDate(SUB_ENTRY_ENTITY_END_TIME));
            }
            model.batchCreateNewEntryRow(SUB_ENTRY_ENTITY, subEntryTableSetter);
        }
        // 直接刷新了整个model数据，调用endInit结束初始化
        model.endInit();
        // Sub entry and entry are redrawn after endInit so the view shows the rebuilt data.
        getView().updateView(SUB_ENTRY_ENTITY);
        getView().updateView("entryentity");
    }

    /**
     * 发薪节点组合变化
     * @param changeDatum 变化的数据
     * @param dataModel model 对象
     */
    private void payNodeGrpChanged(ChangeData changeDatum, IDataModel dataModel){
        // By the time this runs the new group is already in the model; cancelling the dialog
        // restores the old one through setOldValue.
        DynamicObject newPayNodeGrp = (DynamicObject) changeDatum.getNewValue();
        // With no rows the group changes freely: the version is picked by getPayNodeGrpHis, or
        // cleared when the group is cleared or has no matching version.
        if (dataModel.getEntryEntity("entryentity").size() == 0) {
            if (newPayNodeGrp != null) {
                DynamicObject grpHis = getPayNodeGrpHis(newPayNodeGrp.getPkValue());
                if (grpHis != null) {
                    dataModel.setValue(PAY_NODE_GRP_HIS, grpHis.getPkValue());
                } else {
                    dataModel.setValue(PAY_NODE_GRP_HIS, null);
                }
            } else {
                dataModel.setValue(PAY_NODE_GRP_HIS, null);
            }
            this.getView().updateView(PAY_NODE_GRP_HIS);
            // 有值，可调整
            this.getView().setEnable(newPayNodeGrp != null, PAY_NODE_GRP_HIS);
        } else {
            // With rows present the user must confirm, since a group switch clears the scheme; the
            // old primary key travels as the dialog's custom value, or an empty string when there
            // was no group.
            DynamicObject oldPayNodeGrp = (DynamicObject) changeDatum.getOldValue();
            String pkValue =  oldPayNodeGrp != null ? oldPayNodeGrp.getPkValue() + "" : "";
            this.showConfirm(CHANGE_PAY_NODE_GRP
                    , ResManager.loadKDString("发薪节点组合切换，将清除时间方案列表信息，是否继续？", "PayNodeScmEdit_7", "swc-hsas-formplugin")
                    , "", pkValue);
        }
    }

    /**
     * 期间类型变化
     * @param fieldKey
     * @param changeData
     */
    private void calPeriodTypeChanged(String fieldKey, ChangeData[] changeData){
        // Same pattern as the group change: a free change with no rows, a confirmation otherwise.
        IDataModel dataModel = getModel();
        // Start and end periods belong to the old period type, so they are cleared; then the
        // selected version is checked against the new type, and the type itself is cleared on a
        // mismatch.
        if (dataModel.getEntryEntity("entryentity").size() == 0) {
            this.clearStartEndCalPeriod();
            boolean flag = this.validateDateRuleMatchCalPeriod();
            if (flag) {
                this.setCalPeriodPayNodeValue(fieldKey);
            }
        } else {
            // The old type's key goes to the dialog so a cancel can restore it.
            DynamicObject oldCalPeriodType = (DynamicObject) changeData[0].getOldValue();
            String pkValue = oldCalPeriodType != null ? oldCalPeriodType.getPkValue() + "" : "";
            this.showConfirm(CHANGE_CAL_PERIOD_TYPE
                    , ResManager.loadKDString("期间类型切换，将清除时间方案列表信息，是否继续？", "PayNodeScmEdit_8", "swc-hsas-formplugin")
                    , "", pkValue);
        }
    }

    /**
     * 单据生效日期变化
     * @param changeDatum 变化的数据
     */
    private void bredChanged(ChangeData changeDatum){
        // Both dates come from the change set; the old value is kept as milliseconds so a
        // cancelled dialog can restore it.
        Date newBred = (Date) changeDatum.getNewValue();
        Date oldBred = (Date) changeDatum.getOldValue();
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        // 已有期间时，修改生效日期需确认
        if (entryEntity.size() > 0) {
            String oldBredTime = oldBred != null ? oldBred.getTime() + "" : "";
            // Clearing bsed while rows exist asks to clear the whole scheme.
            if (newBred == null) {
                this.showConfirm(CHANGE_BRED
                        , ResManager.loadKDString("单据生效日期修改，将清除时间方案列表信息，是否继续？", "PayNodeScmEdit_9", "swc-hsas-formplugin")
                        , "", oldBredTime);
                return;
            }
            // History forms check for pending edits; current forms only drop periods that end
            // before the new bsed.
            String formId = this.getView().getFormShowParameter().getFormId();
            if (formId.endsWith("his")) {
                this.hisBredChanged(oldBredTime);
            } else {
                this.currBredChanged(oldBredTime);
            }
        } else {
            // 若单据生效日期修改,且修改后的日期晚于等于该版本的失效日期则进行提示,并清空发薪节点时间组合版本
            DynamicObject dataEntity = dataModel.getDataEntity();
            // With no rows, the version is cleared when bsed is cleared while a version is set, or
            // when the version's bsled is on or before the new bsed (see validatePayNodeGrpHis).
            boolean flag;
            if (newBred == null) {
                flag = dataModel.getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS) != null;
            } else {
                flag = this.validatePayNodeGrpHis(newBred);
            }
            if (flag) {
                // Written directly on the data entity rather than through setValue, then redrawn
                // with updateView after the hint.
                dataModel.beginInit();
                dataEntity.set(PAY_NODE_GRP_HIS, null);
                dataModel.endInit();
                this.getView().showTipNotification(ResManager.loadKDString(
                        "单据生效日期修改，请重新选择发薪节点组合版本。", "PayNodeScmEdit_10",
                        "swc-hsas-formplugin"));
                this.getView().updateView(PAY_NODE_GRP_HIS);
            }
        }
    }

    /**
     * 历史单修改生效日期
     *
     * @param oldBredTime
     */
    private void hisBredChanged(String oldBredTime) {
        // No embedded page means no edits to lose, and nothing happens, not even a redraw.
        String subPageId = getPageCache().get("subPageId");
        if (SWCStringUtils.isEmpty(subPageId)) {
            return;
        }
        IFormView view = getView();
        IPageCache pageCache = view.getPageCache();
        String hasChange = pageCache.get("hasChange");
        // 从表页面获取数据
        IFormView subView = view.getView(subPageId);
        // Pending edits are assumed when the page cache holds hasChange or the embedded page's
        // model reports a change with a non-empty description; then a confirm asks before rolling
        // rows back, otherwise the page is simply rebuilt for the new bsed.
        if (SWCStringUtils.isNotEmpty(hasChange) || (subView != null && subView.getModel().getDataChanged() && SWCStringUtils.isNotEmpty(subView.getModel().getChangeDesc()))) {
            this.showConfirm(CHANGE_HIS_BRED
                    , ResManager.loadKDString("单据生效日期变更，部分更改内容无法保存，列表信息将回退至变更前版本，是否继续？", "PayNodeScmEdit_11", "swc-hsas-formplugin")
                    , "", oldBredTime);
        } else {
            this.showDynamicEntryPage();
        }
    }

    /**
     * Collects rows whose period ends strictly before the new bsed and asks before deleting them;
     * a period ending exactly on bsed stays, and with nothing to delete no dialog appears and the
     * new bsed stands.
     */
    private void currBredChanged(String oldBredTime){
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        List<DynamicObject> endDateLessThanBred = new ArrayList<>();
        List<Integer> deleteRowList = new ArrayList<>(10);
        // bsed is non-null here because bredChanged returns earlier when the new value is null.
        long bredTime = this.getModel().getDataEntity().getDate("bsed").getTime();
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(index);
            DynamicObject calPeriod = dynamicObject.getDynamicObject(CAL_PERIOD);
            if (calPeriod.getDate(CAL_PERIOD_END_DATE).getTime() < bredTime) {
                endDateLessThanBred.add(calPeriod);
                deleteRowList.add(index);
            }
        }
        // Row indexes are stored as an int array in the JSON next to the old bsed, so the Yes
        // callback deletes exactly these rows.
        if (deleteRowList.size() > 0) {
            int[] deleteRows = deleteRowList.stream().mapToInt(Integer::intValue).toArray();
            Map<String, Object> map = new HashMap<>(2);
            map.put("oldBredTime", oldBredTime);
            map.put("deleteRows", deleteRows);
            this.showConfirm(CHANGE_BRED_DEL_CAL_PERIOD
                    , ResManager.loadKDString("单据生效日期修改，将导致以下期间及时间方案信息不可用，是否继续？", "PayNodeScmEdit_12", "swc-hsas-formplugin")
                    , this.buildDelConfirmMessages(endDateLessThanBred), JSONObject.toJSONString(map));
        }
    }

    /**
     * Builds the dialog body: each period's number and name joined by a comma, each followed by a
     * separator.
     */
    private String buildDelConfirmMessages(List<DynamicObject> endDateLessThanBred) {
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject dynamicObject : endDateLessThanBred) {
            stringBuilder.append(dynamicObject.getString("number"));
            stringBuilder.append(',');
            stringBuilder.append(dynamicObject.getString("name"));
            stringBuilder.append("\\r\\n");
        }
        return stringBuilder.toString();
    }

    /**
     * 显示确认弹窗
     * @param actionId
     * @param title
     * @param messages
     * @param customValue
     */
    private void showConfirm(String actionId, String title, String messages, String customValue) {
        // An empty custom value uses the overload without one, so the callback sees no custom
        // value and the restore helpers return early, leaving the field as edited.
        if (SWCStringUtils.isEmpty(customValue)) {
            this.getView().showConfirm(title, messages, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(actionId, this));
        } else {
            this.getView().showConfirm(title, messages, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(actionId, this), new HashMap(2), customValue);
        }
    }



    /**
     * 重新生成冲突数据确认回调
     * @param messageBoxClosedEvent
     */
    private void rebuildRepeatEntryCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes overwrites repeated periods and No keeps them, both by re-invoking generate with the
        // choice as an option variable; Cancel does nothing, so the first pass stays cancelled.
        int result = messageBoxClosedEvent.getResult().getValue();
        if (MessageBoxResult.Yes.getValue() == result) {
            // 覆盖重复期间的数据
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, "true");
            this.getView().invokeOperation(DO_NOTHING_GENERATE, operateOption);
        } else if (MessageBoxResult.No.getValue() == result) {
            // 保留重复期间的原数据
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, "false");
            this.getView().invokeOperation(DO_NOTHING_GENERATE, operateOption);
        }
    }

    /**
     * 期间类型切换确认回调
     */
    private void changeCalPeriodTypeCallBack() {
        // 设置IDataModel
        IDataModel model = getModel();

        // 校验当选择的发薪节点时间组合版本，是否符合当前选定的期间类型
        boolean flag = this.validateDateRuleMatchCalPeriod();

        // The check runs against the new period type; when the version has a work-calendar rule
        // and the type is not monthly, the period type itself is cleared.
        if (flag) {
            this.setCalPeriodPayNodeValue(CAL_PERIOD_TYPE);
        }

        // 清空开始期间和截止期间
        this.clearStartEndCalPeriod();

        // 发放节点时间方案组织清空
        model.deleteEntryData("entryentity");

        // 设置提示暂无数据
        this.setNoDataFlexVisible();

        // 关闭平铺页
        this.closeSubPage();

        this.getView().updateView("entryentity");
        this.getView().updateView(CAL_PERIOD_TYPE);
    }

    /**
     * 发薪节点时间组合切换确认回调
     */
    private void changePayNodeGrpCallBack() {
        // Runs after a confirmed group switch: picks the version for the new group, empties the
        // rows and closes the embedded page.
        IDataModel model = getModel();
        IFormView view = this.getView();
        model.beginInit();
        // The group value is already the new one; a null group leaves no version and disables the
        // version field.
        Object payNodeGrp = model.getValue(PAY_NODE_GRP);
        if (payNodeGrp != null) {
            DynamicObject dynamicObject = (DynamicObject) payNodeGrp;
            DynamicObject grpHis = this.getPayNodeGrpHis(dynamicObject.getPkValue());
            model.setValue(PAY_NODE_GRP_HIS, grpHis != null ? grpHis.getPkValue() : null);
        } else {
            model.setValue(PAY_NODE_GRP_HIS, null);
        }
        model.endInit();
        // 发放节点时间方案组织清空
        model.deleteEntryData("entryentity");

        // 发薪节点组合有值时，发薪节点时间组合版本可进行调整
        view.setEnable(payNodeGrp != null, PAY_NODE_GRP_HIS);

        // 设置提示暂无数据
        this.setNoDataFlexVisible();

        // 更新主表数据和发薪节点时间组合
        view.updateView("entryentity");
        view.updateView(PAY_NODE_GRP_HIS);

        this.closeSubPage();
    }

    /**
     * Picks a default version of group pkValue among versions whose bsled is after the form's bsed
     * and whose datastatus is in SWCHisBaseConstants.getValidStatus(), sorted by bsed descending.
     */
    private DynamicObject getPayNodeGrpHis(Object pkValue) {
        SWCDataServiceHelper payNodeGrpHisServiceHelper = new SWCDataServiceHelper("hsbs_paynodegrphis");
        List<QFilter> qFilters = new ArrayList<>(10);
        QFilter boFilter = new QFilter("bo", "in", pkValue);
        qFilters.add(boFilter);
        Date bsed = this.getModel().getDataEntity().getDate("bsed");
        QFilter bredFilter = new QFilter("bsled", ">", bsed);
        qFilters.add(bredFilter);
        // 未提交及已提交版本，存在多个版本起止期重叠：1、若存在有效版本，选最新有效版本；2、若无“有效”版本，选择与“单据生效日”最小的版本号。
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        qFilters.add(dataStatusFilter);
        DynamicObject[] query = payNodeGrpHisServiceHelper.query("datastatus,bsed", qFilters.toArray(new QFilter[0]), "bsed desc");
        DynamicObject result = null;
        // The first row with datastatus "1" wins, which is the one with the latest bsed because of
        // the sort.
        for (DynamicObject dynamicObject : query) {
            // 优先取最新的有效版本
            if ("1".equals(dynamicObject.getString("datastatus"))) {
                result = dynamicObject;
                break;
            }
        }
        // Otherwise the version whose bsed is fewest days from the form's bsed is taken, ties
        // going to the later row because of >=; with form bsed on day 10 and versions on days 15
        // and 5 sorted [15, 5], both are 5 days away and day 5 is returned. With no rows null is
        // returned.
        if (result == null && query.length > 0) {
            long min = Long.MAX_VALUE;
            result = query[0];
            for (DynamicObject dynamicObject : query) {
                Date dataBsed = dynamicObject.getDate("bsed");
                long dateDiff = SWCDateTimeUtils.dateDiff("d", bsed, dataBsed);
                if (min >= Math.abs(dateDiff)) {
                    min = Math.abs(dateDiff);
                    result = dynamicObject;
                }
            }
        }
        return result;
    }

    /**
     * 修改生效日期，影响数据弹窗回调
     * @param customValue
     */
    private void changeBredDelCalPeriodCallBack(String customValue) {
        // deleteRows are the row indexes saved when the dialog opened; they hold only while the
        // rows stay as they were then.
        JSONObject jsonObject = JSON.parseObject(customValue);
        JSONArray deleteRows = jsonObject.getJSONArray("deleteRows");
        IEntryOperate model = this.getModel();
        // After deletion the embedded page is rebuilt from the remaining rows.
        model.deleteEntryRows("entryentity", deleteRows.toJavaList(int.class).stream().mapToInt(Integer::intValue).toArray());
        this.showDynamicEntryPage();
    }

    /**
     * 单据生效日期切换确认回调
     */
    private void changeBredCallBack() {
        // Confirmed clearing of bsed: the version is removed, all rows are deleted, the no-data
        // panel is shown and the embedded page is closed.
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        model.beginInit();
        dataEntity.set(PAY_NODE_GRP_HIS, null);
        model.endInit();
        // 发薪节点时间方案组织清空
        model.deleteEntryData("entryentity");
        // 设置提示暂无数据
        this.setNoDataFlexVisible();
        // 更新主表展示和发薪节点时间组合版本
        this.getView().updateView("entryentity");
        this.getView().updateView(PAY_NODE_GRP_HIS);
        this.closeSubPage();
    }

    /**
     * customValue is bsed in epoch milliseconds; empty means there was no old bsed, so the edited
     * value stays.
     */
    private void setTimeFieldOldValue(String customValue) {
        if (SWCStringUtils.isEmpty(customValue)) {
            return;
        }
        getModel().beginInit();
        getModel().setValue("bsed", new Date(Long.parseLong(customValue)));
        getModel().endInit();
        this.getView().updateView("bsed");
    }

    /**
     * customValue is a primary key string, written back into field as a Long.
     */
    private void setOldValue(String customValue, String field) {
        if (SWCStringUtils.isEmpty(customValue)) {
            return;
        }
        getModel().beginInit();
        getModel().setValue(field, Long.valueOf(customValue));
        getModel().endInit();
        this.getView().updateView(field);
    }

    /**
     * true when the selected version's bsled is on or before newBred, meaning the version no
     * longer fits; false when no version is selected. With bsled and newBred on the same day the
     * result is true.
     */
    private boolean validatePayNodeGrpHis(Date newBred) {
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
        if (dynamicObject != null) {
            Date payNodeGrpHisBred = dynamicObject.getDate("bsled");
            return payNodeGrpHisBred.getTime() <= newBred.getTime();
        }
        return false;
    }

    private boolean validateStartEndDateOrder() {
        boolean flag = false;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject startCalPeriod = dataEntity.getDynamicObject(START_CAL_PERIOD);
        DynamicObject endCalPeriod = dataEntity.getDynamicObject(END_CAL_PERIOD);
        if (startCalPeriod != null && endCalPeriod != null) {
            Date calPeriodStartDate = startCalPeriod.getDate(CAL_PERIOD_START_DATE);
            // Both sides use their period's start date, so the result is true only when the start
            // period begins after the end period begins; the same period on both sides gives
            // false.
            Date calPeriodEndDate = endCalPeriod.getDate(CAL_PERIOD_START_DATE);
            flag = calPeriodStartDate.after(calPeriodEndDate);
        }
        return flag;
    }

    /**
     * Writes null directly on the data entity and then redraws both fields.
     */
    private void clearStartEndCalPeriod() {
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        // 清空开始期间和截止期间
        dataEntity.set(END_CAL_PERIOD, null);
        dataEntity.set(START_CAL_PERIOD, null);
        this.getView().updateView(END_CAL_PERIOD);
        this.getView().updateView(START_CAL_PERIOD);
    }

    /**
     * 动态化展示界面
     */
    private void showDynamicEntryPage() {
        // 先关闭平铺页
        this.closeSubPage();
        // 平铺页显示，设置开始和截止期间后，动态生成时间方案列表数据
        DynamicObjectCollection payNodeScmEntries = this.getModel().getEntryEntity("entryentity");
        // 若时间方案列表数据为空，显示提示暂无数据
        if (payNodeScmEntries.size() == 0) {
            // No rows: the no-data panel appears and nothing is cached or opened, so the embedded
            // page stays closed.
            this.getView().setVisible(Boolean.TRUE, "nodataflex");
            return;
        } else {
            this.getView().setVisible(Boolean.FALSE, "nodataflex");
        }

        // 发薪节点时间组合版本
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // With rows present a version must be selected, since its entries are read here without a
        // null check.
        DynamicObjectCollection payNodeGrpHisEntries = dataEntity
                .getDynamicObject(PAY_NODE_GRP_HIS)
                .getDynamicObjectCollection("entryentity");
        // 右侧动态生成从表
        FormShowParameter formShowParameter = new FormShowParameter();
        // The embedded page hsas_paynodedyent opens inside the container dynamicentryap, without a
        // title.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("dynamicentryap");
        formShowParameter.setFormId("hsas_paynodedyent");
        formShowParameter.setShowTitle(false);
        // 缓存数据
        this.putAppCache(payNodeScmEntries, payNodeGrpHisEntries);
        // The cache is written before showForm so the embedded page finds its data when it loads.
        this.getView().showForm(formShowParameter);
    }

    /**
     * Writes what the embedded page needs under the page-specific cache name; entryFieldMustInput
     * later reads the two flag maps back.
     */
    private void putAppCache(DynamicObjectCollection payNodeScmEntries, DynamicObjectCollection payNodeGrpHisEntries) {
        // 供平铺页读取的缓存数据
        ISWCAppCache payNodeScmAppCache = SWCAppCache.get(PAY_NODE_SCM_APP_CACHE + getView().getPageId());
        payNodeScmAppCache.put(PAY_NODE_SCM_ENTRIES, serialize(payNodeScmEntries));
        payNodeScmAppCache.put(PAY_NODE_GRP_HIS_ENTRIES, serialize(payNodeGrpHisEntries));
        // parentStatus is an OperationStatus value from getOperationStatus, either view or edit.
        payNodeScmAppCache.put("parentStatus", getOperationStatus());
        // 各发薪节点是否启用开始、截止时间
        Map<String, Boolean> startFieldTypeMap = new HashMap<>(16);
        Map<String, Boolean> endFieldTypeMap = new HashMap<>(16);
        // Keys are pay node ids as strings; a pay node listed twice keeps the flags of its last
        // row.
        for (DynamicObject dynamicObject : payNodeGrpHisEntries) {
            startFieldTypeMap.put(String.valueOf(dynamicObject.getLong(PAY_NODE + ".id")), dynamicObject.getBoolean(START_TIME_CHECK_BOX));
            endFieldTypeMap.put(String.valueOf(dynamicObject.getLong(PAY_NODE + ".id")), dynamicObject.getBoolean(END_TIME_CHECK_BOX));
        }
        payNodeScmAppCache.put(START_FIELD_TYPE_MAP, startFieldTypeMap);
        payNodeScmAppCache.put(END_FIELD_TYPE_MAP, endFieldTypeMap);
    }

    /**
     * commons-lang serialization to a byte array, returned as Object so it can be put in the app
     * cache.
     */
    public static Object serialize(Serializable value) {
        return SerializationUtils.serialize(value);
    }

    /**
     * Null bytes give null, letting callers treat a missing cache entry as no data.
     */
    public static Serializable deserialize(byte[] value) {
        return value == null ? null : (Serializable) SerializationUtils.deserialize(value);
    }

    /**
     * 设置平铺页暂无数据
     */
    private void setNoDataFlexVisible() {
        // Shows the no-data panel exactly when the entry has no rows.
        DynamicObjectCollection payNodeScmEntries = this.getModel().getEntryEntity("entryentity");
        if (payNodeScmEntries.size() == 0) {
            this.getView().setVisible(Boolean.TRUE, "nodataflex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "nodataflex");
        }
    }

    /**
     * 关闭平铺页面
     */
    private void closeSubPage() {
        // The embedded page id is read from the page cache; an empty id means no page is open.
        String subPageId = this.getPageCache().get("subPageId");
        if (SWCStringUtils.isEmpty(subPageId)) {
            return;
        }
        IFormView view = this.getView().getView(subPageId);
        if (view != null) {
            // The view is closed and its form action sent so the close reaches the client in this
            // request.
            view.close();
            this.getView().sendFormAction(view);
        }
    }

    /**
     * 构建生成发薪节点时间方案反馈信息
     * @param totalCount
     * @param addFailCalPeriods
     * @param repeatCalPeriods
     * @param addSuccessCount
     */
    private void buildGenerateFeedBack(int totalCount,
                                          List<DynamicObject> addFailCalPeriods,
                                          Map<Integer, DynamicObject> repeatCalPeriods,
                                          int addSuccessCount) {
        // The title starts with total and success counts; 5 periods with 1 repeat and 1 failure
        // report 5 in total and 3 added, then 1 repeated and 1 failed.
        StringBuilder title = new StringBuilder();
        title.append(String.format(ResManager.loadKDString("共%s行期间数据，添加成功%s条"
                , "PayNodeScmEdit_13", "swc-hsas-formplugin"), totalCount, addSuccessCount));
        List<String> messageList = new ArrayList<>();
        // Repeated periods are listed by period number and name; they were overwritten or kept,
        // not added.
        if (repeatCalPeriods.size() > 0) {
            String repeatAddMessage = ResManager.loadKDString("已存在，无须重复添加", "PayNodeScmEdit_14", "swc-hsas-formplugin");
            for (Map.Entry<Integer, DynamicObject> entrySet : repeatCalPeriods.entrySet()) {
                DynamicObject repeatCalPeriod = entrySet.getValue();
                messageList.add(repeatCalPeriod.getString("periodnumber")+ ',' + repeatCalPeriod.getString("periodname") + '：' + repeatAddMessage);
            }
            title.append('，');
            title.append(String.format(ResManager.loadKDString("添加重复%s条", "PayNodeScmEdit_15", "swc-hsas-formplugin"), repeatCalPeriods.size()));
        }
        // Failed periods are the range periods ending before bsed, as selected in
        // batchGeneratePayNodeScmEnt.
        if (addFailCalPeriods.size() > 0) {
            String failAddMessage = ResManager.loadKDString("期间截止日期早于单据生效日期，添加失败", "PayNodeScmEdit_16", "swc-hsas-formplugin");
            for (DynamicObject addFailCalPeriod : addFailCalPeriods) {
                messageList.add(addFailCalPeriod.getString("periodnumber") + ',' + addFailCalPeriod.getString("periodname") + '：' + failAddMessage);
            }
            title.append('，');
            title.append(String.format(ResManager.loadKDString("添加失败%s条", "PayNodeScmEdit_17", "swc-hsas-formplugin"), addFailCalPeriods.size()));
        }
        // A run with no repeats or failures only shows a success toast; otherwise a result form
        // lists every message.
        if (addFailCalPeriods.size() == 0 && repeatCalPeriods.size() == 0) {
            this.getView().showSuccessNotification(title.toString());
        } else {
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("生成列表", "PayNodeScmEdit_22", "swc-hsas-formplugin")
                    , title.toString()
                    , messageList);
            this.getView().showForm(parameters);
        }

    }

    /**
     * 开始期间、截止期间选择F7前事件
     * @param event BeforeF7SelectEvent对象
     */
    private void beforeSelectCalPeriodF7(BeforeF7SelectEvent event) {
        // Without a period type the list is cancelled with a hint, since the filter comes from
        // that type's entries.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject calPeriodType = dataEntity.getDynamicObject(CAL_PERIOD_TYPE);
        if (SWCObjectUtils.isEmpty(calPeriodType)) {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择期间类型。", "PayNodeScmEdit_18", "swc-hsas-formplugin"));
            return;
        }
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter()
                .setQFilters(buildCalPeriodTypeFilters(calPeriodType));
    }

    /**
     * 构建期间F7过滤条件
     * @param calPeriodType
     * @return
     */
    private List<QFilter> buildCalPeriodTypeFilters(DynamicObject calPeriodType) {
        // Allowed ids are the primary keys of the period type's entry rows; an empty entry yields
        // an in filter over an empty list.
        DynamicObjectCollection calPeriods = calPeriodType.getDynamicObjectCollection("entryentity");
        List<Long> calPeriodIds = new ArrayList<>(calPeriods.size());
        for (DynamicObject calPeriod : calPeriods){
            calPeriodIds.add((Long) calPeriod.getPkValue());
        }
        List<QFilter> qFilters = new ArrayList<>(10);
        QFilter qFilter = new QFilter("id", "in", calPeriodIds);
        qFilters.add(qFilter);
        return qFilters;
    }

    /**
     * 选择发薪节点时间组合版本前先校验生效日期
     * @param event 事件对象
     */
    private void beforeSelectPayNodeGrpHisF7(BeforeF7SelectEvent event) {
        // The version filter depends on bsed, so the list refuses to open without it.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date bsed = dataEntity.getDate("bsed");
        if (bsed == null) {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先确认当前单据的生效日期。", "PayNodeScmEdit_19", "swc-hsas-formplugin"));
            return;
        }
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter()
                .setQFilters(buildPayNodeGrpHisFilters(dataEntity));
    }

    /**
     * 构建发薪节点时间组合版本F7过滤条件
     * @param dataEntity
     * @return
     */
    private List<QFilter> buildPayNodeGrpHisFilters(DynamicObject dataEntity) {
        // The group is read without a null check; the version field is disabled while the group is
        // empty (beforeBindData, payNodeGrpChanged, changePayNodeGrpCallBack).
        DynamicObject payNodeGrp = dataEntity.getDynamicObject(PAY_NODE_GRP);
        List<QFilter> qFilters = new ArrayList<>(10);
        // Same filters as getPayNodeGrpHis: versions of this group, bsled after bsed, and a status
        // in the valid set.
        QFilter boFilter = new QFilter("bo", "in", payNodeGrp.getPkValue());
        qFilters.add(boFilter);
        QFilter bredFilter = new QFilter("bsled", ">", dataEntity.getDate("bsed"));
        qFilters.add(bredFilter);
        // 未提交及已提交版本，存在多个版本起止期重叠：1、若存在有效版本，选最新有效版本；2、若无“有效”版本，选择与“单据生效日”最小的版本号。
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        qFilters.add(dataStatusFilter);
        return qFilters;
    }

    /**
     * 校验当选择的发薪节点时间组合版本，是否符合当前选定的期间类型
     * @return
     */
    private boolean validateDateRuleMatchCalPeriod() {
        // Returns true when the selected version conflicts with the period type, that is when some
        // enabled start or end rule uses workCalendar and the period type's frequency is not
        // MONTH; false when no version is selected or no such rule exists.
        DynamicObject payNodeGrpHis = getModel().getDataEntity()
                .getDynamicObject(PAY_NODE_GRP_HIS);
        // 未选择发薪节点时间组合版本时不校验
        if (payNodeGrpHis == null) {
            return false;
        }
        boolean flag = false;
        DynamicObjectCollection dynamicObjectCollection = payNodeGrpHis.getDynamicObjectCollection("entryentity");
        // Stops at the first enabled rule whose radio is workCalendar; within a row the start rule
        // is checked before the end rule.
        for(DynamicObject dynamicObject : dynamicObjectCollection){
            if (dynamicObject.getBoolean(START_TIME_CHECK_BOX)) {
                // 起始日期配置
                String startDateCfg = dynamicObject.getString(START_TIME_CFG);
                PayNodeTimeConfig startDateRuleCfgValue = JSONObject.parseObject(startDateCfg, PayNodeTimeConfig.class);
                if (startDateRuleCfgValue != null) {
                    String radio = startDateRuleCfgValue.getRadio();
                    if ("workCalendar".equals(radio)) {
                        flag = true;
                        break;
                    }
                }
            }

            if (!dynamicObject.getBoolean(END_TIME_CHECK_BOX)) {
                continue;
            }
            // 截止日期配置
            String endDateCfg = dynamicObject.getString(END_TIME_CFG);
            PayNodeTimeConfig endDateRuleCfgValue = JSONObject.parseObject(endDateCfg, PayNodeTimeConfig.class);
            if (endDateRuleCfgValue != null && "workCalendar".equals(endDateRuleCfgValue.getRadio())) {
                flag = true;
                break;
            }
        }
        if (flag) {
            // 基于工作日历，选其他期间类型
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calperiodtype");
            // The period type's calfrequency is loaded by id and its type text mapped through
            // CalFrequencyEnum.valueOf; if the type cannot be loaded the result is false.
            DynamicObject calPeriodType = swcDataServiceHelper.queryOne("calfrequency",
                    getModel().getDataEntity().getLong("calperiodtype.id"));
            if (calPeriodType != null) {
                // 获取期间类型 频度 枚举
                String frequency = calPeriodType.getString("calfrequency.type");
                return !CalFrequencyEnum.MONTH.equals(CalFrequencyEnum.valueOf(frequency));
            }
        }
        return false;
    }

    /**
     * 清空与期间类型不匹配的字段并提示
     */
    private void setCalPeriodPayNodeValue(String fieldKey) {
        // Clears fieldKey directly (the version or the period type, depending on the caller) and
        // explains that work-calendar groups need a monthly period type.
        IDataModel model = this.getModel();
        model.beginInit();
        model.getDataEntity().set(fieldKey, null);
        model.endInit();
        this.getView().showTipNotification(ResManager.loadKDString("“发薪节点组合”按照工作日历创建，需选择频度类型为月的期间类型。"
        , "PayNodeScmEdit_20", "swc-hsas-formplugin"));
    }

    /**
     * 生成发薪节点时间方案前校验
     * @param args
     * @param operate
     */
    private void beforeGeneratePayNodeScmEnt(BeforeDoOperationEventArgs args, FormOperate operate) {
        // 删除确认后再次触发时不再校验
        if (operate.getOption().tryGetVariableValue("donothing_generate", new RefObject<>())) {
            // The second pass after the delete confirmation carries donothing_generate, so every
            // check below is skipped.
            return;
        }
        IFormView formView = getView();
        // 必录项校验
        List<String> mustInputCheck = this.mustInputCheck();
        // Missing header fields cancel with one hint listing their display names.
        if (mustInputCheck.size() > 0) {
            args.setCancel(true);
            String message = this.buildMustInputMessage(mustInputCheck);
            formView.showTipNotification(message);
            return;
        }
        // 添加按钮校验，若发薪节点时间方案组合版本失效日期小于等于当前生效日期，给出提示，无法添加
        long bredTime = this.getModel().getDataEntity().getDate("bsed").getTime();
        // A version whose bsled is on or before bsed no longer applies, so generation is refused.
        DynamicObject payNodeGrpHis = this.getModel().getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
        if (payNodeGrpHis.getDate("bsled").getTime() <= bredTime) {
            formView.showTipNotification(ResManager
                    .loadKDString("当前生效日期下，发薪节点时间组合版本不可用，请重新选择。"
                            , "PayNodeScmEdit_21", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        // 期间范围内的期间数据列表 selectedCalPeriods
        List<DynamicObject> calPeriods = this.selectCalPeriods();
        // 校验期间截止日期是否都早于单据生效日期，有一条期间截止日期晚于单据生效日期，都允许添加。
        if (this.getEndDateLessThanBred(calPeriods).size() == calPeriods.size()) {
            // When every range period ends before bsed nothing could be added, so the run stops
            // with a list; an empty range also lands here, since 0 equals 0.
            args.setCancel(true);
            this.buildAddFailMessage(calPeriods);
            return;
        }
        Map<Integer, DynamicObject> repeat = new HashMap<>(16);
        Map<Integer, DynamicObject> deleteCalPeriods = new HashMap<>(16);
        // Current rows split into repeats (period also in the range, keyed by row index) and
        // deletions (period not in the range).
        this.buildDelAndRepeatCalPeriods(calPeriods, deleteCalPeriods, repeat);

        String formId = formView.getFormShowParameter().getFormId();
        // History forms skip the overwrite dialog and only delete rows whose period ends after
        // bsed; current forms ask overwrite/keep first, and that dialog ends this pass.
        if (formId.endsWith("his")) {
            deleteCalPeriods = this.hisFilterEndDateLessBred(deleteCalPeriods, bredTime);
        } else if (this.rebuildRepeatConfirm(args, operate, repeat)) {
            return;
        }

        // Deletions need their own confirmation: the operation is cancelled, the overwrite/keep
        // choice is stashed in the page cache (or an old one removed) and the delete list shown;
        // closedCallBack resumes from there.
        if (deleteCalPeriods.size() > 0) {
            args.setCancel(true);
            RefObject<String> rebuildChoice = new RefObject<>();
            if (operate.getOption().tryGetVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, rebuildChoice)) {
                this.getPageCache().put(DO_NOTHING_GENERATE_REBUILD_CALLBACK, rebuildChoice.getValue());
            } else {
                this.getPageCache().remove(DO_NOTHING_GENERATE_REBUILD_CALLBACK);
            }
            this.delCalPeriodConfirm(deleteCalPeriods);
        }
    }

    /**
     * 覆盖创建弹窗
     * @param args args
     * @param operate operate
     * @param repeat Map<Integer, DynamicObject>
     * @return
     */
    private boolean rebuildRepeatConfirm(BeforeDoOperationEventArgs args,
                                       FormOperate operate,
                                       Map<Integer, DynamicObject> repeat) {
        // 尚未选择覆盖或保留时，存在重复期间则弹窗确认
        if (!operate.getOption().tryGetVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, new RefObject<>())) {
            // Asks only when no choice has been made yet and at least one repeat exists; returns
            // true when it cancelled and opened the dialog.
            if (repeat.size() > 0) {
                args.setCancel(true);
                this.rebuildRepeatConfirmMessage(repeat);
                return true;
            }
        } else {
            if (operate.getOption().getVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK).equals("true")) {
                operate.getOption().setVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, "true");
            }
        }
        return false;
    }

    /**
     * 添加发薪节点时间方案
     * @param operate
     */
    private void batchGeneratePayNodeScmEnt(FormOperate operate) {
        // Recomputed from the current form state; results match the check pass as long as the
        // range and rows did not change between passes.
        List<DynamicObject> calPeriods = this.selectCalPeriods();
        int totalCount = calPeriods.size();
        // 被删除的期间
        Map<Integer, DynamicObject> deleteCalPeriods = new HashMap<>(16);
        // 添加重复的期间
        Map<Integer, DynamicObject> repeatCalPeriods = new HashMap<>(16);
        // 筛选截止期间早于生效日期的期间
        List<DynamicObject> endDateLessThanBred = this.getEndDateLessThanBred(calPeriods);
        // 添加失败的期间列表
        List<DynamicObject> addFailCalPeriods = new ArrayList<>(10);

        // Classification runs before any row is deleted, so the row-index keys are valid for
        // rebuildRepeatEntry and getDelRows.
        this.buildDelAndRepeatCalPeriods(calPeriods, deleteCalPeriods, repeatCalPeriods);
        IDataModel model = this.getModel();
        // 获取发薪节点时间组合版本信息
        DynamicObject payNodeGrpHis = model.getDataEntity().getDynamicObject(PAY_NODE_GRP_HIS);
        String formId = this.getView().getFormShowParameter().getFormId();
        if (formId.endsWith("his")) {
            long bredTime = model.getDataEntity().getDate("bsed").getTime();
            // 期间截止日期早于生效日期，不允许被覆盖
            Map<Integer, DynamicObject> rebuildRepeatCalPeriod = this.hisFilterEndDateLessBred(repeatCalPeriods, bredTime);
            // Overwriting runs before deleteEntryRows because both use the row indexes captured
            // above, which deleting rows would shift.
            this.rebuildRepeatEntry(rebuildRepeatCalPeriod, payNodeGrpHis);

            // 过滤早于生效日期的数据
            deleteCalPeriods = this.hisFilterEndDateLessBred(deleteCalPeriods, bredTime);
            // On history forms repeats ending after bsed are overwritten without asking, and
            // deletions are limited to periods ending after bsed.
            model.deleteEntryRows("entryentity", this.getDelRows(deleteCalPeriods));
            // History failures leave out periods that already have a row.
            for(DynamicObject dynamicObject : endDateLessThanBred) {
                if (!repeatCalPeriods.containsValue(dynamicObject)) {
                    addFailCalPeriods.add(dynamicObject);
                }
            }
        } else {
            // No option variable means the check pass found no repeats, so neither overwrite nor
            // cleanup runs.
            if (operate.getOption().tryGetVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK, new RefObject<>())){
                if (operate.getOption().getVariableValue(DO_NOTHING_GENERATE_REBUILD_CALLBACK).equals("true")) {
                    // 覆盖重复的时间方案
                    this.rebuildRepeatEntry(repeatCalPeriods, payNodeGrpHis);
                } else {
                    // 保留重复的时间方案，清空未启用的开始、截止时间
                    this.checkSubEntryFiledType(repeatCalPeriods, model, payNodeGrpHis);
                }
            }
            // Current forms count every range period ending before bsed as failed, including ones
            // already in the rows.
            model.deleteEntryRows("entryentity", this.getDelRows(deleteCalPeriods));
            // 条件：被添加的期间的截止日期晚于等于单据生效日期，都允许添加。
            addFailCalPeriods = endDateLessThanBred;
        }

        // What remains are new periods ending on or after bsed; removeAll matches because the
        // repeat values are the same objects taken from calPeriods.
        calPeriods.removeAll(repeatCalPeriods.values());
        // 条件：被添加的期间的截止日期晚于等于单据生效日期，都允许添加。
        calPeriods.removeAll(endDateLessThanBred);

        // 添加时间方案
        this.createEntry(calPeriods, payNodeGrpHis);

        // 从表信息界面更新
        this.showDynamicEntryPage();
        // The added count is what is left after the removals; 5 periods with 1 repeat and 1
        // failure give 3.
        int addSuccessCount = calPeriods.size();

        this.buildGenerateFeedBack(totalCount, addFailCalPeriods, repeatCalPeriods, addSuccessCount);
    }


    /**
     * 保留重复期间时，按发薪节点时间组合版本的勾选状态清空未启用的开始、截止时间
     * @param repeatCalPeriods 重复数据
     * @param model 界面模型
     * @param payNodeGrpHis 发薪节点时间组合版本
     */
    private void checkSubEntryFiledType(Map<Integer, DynamicObject> repeatCalPeriods, IDataModel model, DynamicObject payNodeGrpHis) {
        // Flags are built from the current version the same way as in putAppCache.
        DynamicObjectCollection payNodeGrpHisEntries = payNodeGrpHis.getDynamicObjectCollection("entryentity");
        Map<String, Boolean> startFieldTypeMap = new HashMap<>(16);
        Map<String, Boolean> endFieldTypeMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : payNodeGrpHisEntries) {
            startFieldTypeMap.put(String.valueOf(dynamicObject.getLong(PAY_NODE + ".id")), dynamicObject.getBoolean(START_TIME_CHECK_BOX));
            endFieldTypeMap.put(String.valueOf(dynamicObject.getLong(PAY_NODE + ".id")), dynamicObject.getBoolean(END_TIME_CHECK_BOX));
        }
        model.beginInit();
        for (Map.Entry<Integer, DynamicObject> entrySet : repeatCalPeriods.entrySet()) {
            DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", entrySet.getKey());
            DynamicObjectCollection subEntryEntities = entryRowEntity.getDynamicObjectCollection("subentryentity");
            for(DynamicObject subEntryEntity : subEntryEntities){
                long payNodeId = subEntryEntity.getLong("paynode.id");
                // A kept row's time is cleared when the current version disables that side for its
                // pay node, so kept rows carry no time the version does not use.
                if (!startFieldTypeMap.get(String.valueOf(payNodeId))) {
                    subEntryEntity.set("starttime", null);
                }
                if (!endFieldTypeMap.get(String.valueOf(payNodeId))) {
                    subEntryEntity.set("endtime", null);
                }
            }
        }
        model.endInit();
    }

    /**
     * 历史单据截止日期早于单据生效日期
     * @param calPeriods
     * @param bredTime
     * @return
     */
    private Map<Integer, DynamicObject> hisFilterEndDateLessBred(Map<Integer, DynamicObject> calPeriods, long bredTime) {
        // Keeps periods ending strictly after bredTime; one ending exactly at bredTime is dropped,
        // so it is neither deleted nor overwritten.
        Map<Integer, DynamicObject> result = new HashMap<>(calPeriods.size());
        for (Map.Entry<Integer, DynamicObject> entry : calPeriods.entrySet()) {
            DynamicObject calPeriod = entry.getValue();
            if (calPeriod.getDate(CAL_PERIOD_END_DATE).getTime() > bredTime) {
                result.put(entry.getKey(), calPeriod);
            }
        }
        return result;
    }

    /**
     * 覆盖重复期间的时间
     * @param repeatCalPeriods
     * @param payNodeGrpHis
     */
    private void rebuildRepeatEntry(Map<Integer, DynamicObject> repeatCalPeriods,
                                       DynamicObject payNodeGrpHis) {
        // Version entries are indexed by pay node id so each existing sub row finds its rule.
        Map<Long, DynamicObject> map = new HashMap<>();
        // 工作日历数据缓存
        Map<Integer, List<Map<String, String>>> workDataList = new HashMap<>(16);
        DynamicObjectCollection payNodeGrpHisEntries = payNodeGrpHis.getDynamicObjectCollection("entryentity");
        for (DynamicObject payNodeGrpHisEntry : payNodeGrpHisEntries) {
            map.put((Long) payNodeGrpHisEntry.getDynamicObject(PAY_NODE).getPkValue(), payNodeGrpHisEntry);
        }
        IDataModel model = this.getModel();
        DynamicObject createOrg = payNodeGrpHis.getDynamicObject("createorg");

        for (Map.Entry<Integer, DynamicObject> entrySet : repeatCalPeriods.entrySet()) {
            DynamicObject repeatCalPeriod = entrySet.getValue();
            DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", entrySet.getKey());
            DynamicObjectCollection subEntryEntities = entryRowEntity.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            for(DynamicObject subEntryEntity : subEntryEntities){
                // Start and end are recomputed with the same rules as createSubEntryTableSetter;
                // workDataList is shared across all rows of this call as the work calendar cache.
                DynamicObject payNodeGrpHisEntry =
                        map.get(subEntryEntity.getDynamicObject(PAY_NODE).getPkValue());
                subEntryEntity.set(SUB_ENTRY_ENTITY_START_TIME, this.buildTimeByTimeRule(payNodeGrpHisEntry,
                        repeatCalPeriod,
                        (Long) createOrg.getPkValue(),
                        SUB_ENTRY_ENTITY_START_TIME,
                        workDataList));
                subEntryEntity.set(SUB_ENTRY_ENTITY_END_TIME, this.buildTimeByTimeRule(payNodeGrpHisEntry,
                        repeatCalPeriod, (Long) createOrg.getPkValue()
                        , SUB_ENTRY_ENTITY_END_TIME
                        , workDataList));
            }
        }
    }

    private void createEntry(List<DynamicObject> calPeriods, DynamicObject payNodeGrpHis) {
        // New rows are appended after existing ones; with 3 existing rows and 2 periods they land
        // at indexes 3 and 4, which is why the current row index adds the old count.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 新增前数据量
        int beforeCreateEntryRowCount = model.getEntryRowCount("entryentity");
        // begin-init-model
        model.beginInit();
        // 批量创建新行并赋值
        model.batchCreateNewEntryRow("entryentity", this.createEntryTableSetter(calPeriods));

        // 工作日历数据缓存
        Map<Integer, List<Map<String, String>>> workDataList = new HashMap<>(16);
        for (int index = 0; index < calPeriods.size(); index++) {
            // 切换到主表行
            model.setEntryCurrentRowIndex("entryentity", index + beforeCreateEntryRowCount);
            // 从表参数类，指定字段并设置数据
            TableValueSetter subEntryTableSetter = this.createSubEntryTableSetter(payNodeGrpHis, calPeriods.get(index), workDataList);
            // One sub row per version entry is created under the current row.
            model.batchCreateNewEntryRow(SUB_ENTRY_ENTITY, subEntryTableSetter);
        }
        // 直接刷新了整个model数据，调用endInit结束初始化
        model.endInit();

        getView().updateView(SUB_ENTRY_ENTITY);
        getView().updateView("entryentity");
    }

    /**
     * 创建主表参数类
     * @param calPeriods
     * @return
     */
    private TableValueSetter createEntryTableSetter(List<DynamicObject> calPeriods) {
        // One entry row per period, with only the period id set.
        TableValueSetter entry = new TableValueSetter();
        entry.addField(CAL_PERIOD);
        for (DynamicObject dynamicObject : calPeriods) {
            long calPeriodId = dynamicObject.getLong("id");
            entry.addRow(calPeriodId);
        }
        return entry;
    }

    /**
     * 创建从表参数类
     * @param payNodeGrpHis
     * @param calPeriod
     * @param workDataList
     * @return
     */
    private TableValueSetter createSubEntryTableSetter(DynamicObject payNodeGrpHis,
                                                       DynamicObject calPeriod,
                                                       Map<Integer, List<Map<String, String>>> workDataList) {
        TableValueSetter subEntryEntity = new TableValueSetter();
        subEntryEntity.addField(PAY_NODE);
        subEntryEntity.addField(SUB_ENTRY_ENTITY_START_TIME);
        subEntryEntity.addField(SUB_ENTRY_ENTITY_END_TIME);

        DynamicObjectCollection payNodeGrpHisEntries = payNodeGrpHis.getDynamicObjectCollection("entryentity");
        DynamicObject createOrg = payNodeGrpHis.getDynamicObject("createorg");

        // Sub rows follow the order of the version entries; a time is null when its side is
        // disabled or has no auto-create.
        for (DynamicObject payNodeGrpHisEntry : payNodeGrpHisEntries){
            subEntryEntity.addRow(
                    payNodeGrpHisEntry.getLong(PAY_NODE + ".id")
                    ,this.buildTimeByTimeRule(payNodeGrpHisEntry, calPeriod,
                    (Long) createOrg.getPkValue(), SUB_ENTRY_ENTITY_START_TIME, workDataList)
                    ,this.buildTimeByTimeRule(payNodeGrpHisEntry, calPeriod,
                            (Long) createOrg.getPkValue(), SUB_ENTRY_ENTITY_END_TIME, workDataList));
        }
        return subEntryEntity;
    }

    /**
     * 返回时间截点
     * @param payNodeGrpHisEntry
     * @param calPeriod
     * @param createOrgID
     * @param field starttime - 生成发薪节点开始时间；endtime - 生成发薪节点截止时间
     * @param workDataList
     * @return
     */
    private Date buildTimeByTimeRule(DynamicObject payNodeGrpHisEntry,
                                        DynamicObject calPeriod,
                                        Long createOrgID,
                                        String field,
                                        Map<Integer, List<Map<String, String>>> workDataList) {
        // The result is null unless the side's checkbox is on, a config exists and auto-create is
        // enabled.
        PayNodeTimeConfig payNodeTimeConfig = this.jsonObjectParseDynamic(payNodeGrpHisEntry, field);
        if (payNodeTimeConfig != null && payNodeTimeConfig.getAutoCreateEnable()) {
            // 时间节点
            Date result = null;
            String radio = payNodeTimeConfig.getRadio();
            // calPeriod offsets a period date, workCalendar places a fixed day in the month; any
            // other radio leaves result null and replaceTime returns null.
            switch (radio) {
                case "calPeriod":
                    result = this.getCalPeriodTime(calPeriod, payNodeTimeConfig);
                    break;
                case "workCalendar":
                    result = this.getWorkCalendarTime(calPeriod, payNodeTimeConfig);
                    break;
                default:
            }
            // 是否生效假期处理
            if (payNodeTimeConfig.getHolidayEnable()) {
                // Holiday handling uses the config's holiday way, the version's creating org and
                // the shared work calendar cache.
                result = WorkCalendarLoadService.getHolidayTime(payNodeTimeConfig.getHolidayWay(), createOrgID, result, workDataList);
            }
            // 指定时间
            return this.replaceTime(result, payNodeTimeConfig.getSpecificTime());
        }
        return null;
    }

    /**
     * 基于工作日历计算时间
     * @param calPeriod
     * @param payNodeTimeConfig
     * @return
     */
    private Date getWorkCalendarTime(DynamicObject calPeriod, PayNodeTimeConfig payNodeTimeConfig) {
        // 工作日（几号）
        int workCalDay = payNodeTimeConfig.getWorkCalDay();
        // 期间开始日期
        Date calPeriodStartDate = calPeriod.getDate(CAL_PERIOD_START_DATE);
        // 期间结束日期
        Date calPeriodEndDate = calPeriod.getDate(CAL_PERIOD_END_DATE);

        // Starts from the period's start date with the day set to workCalDay; Calendar is lenient
        // by default, so a day beyond the month rolls into the next month, which the checks below
        // detect.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(calPeriodStartDate);
        calendar.set(Calendar.DATE, workCalDay);

        // Months are compared with Calendar.MONTH + 1 because Calendar months start at 0.
        if (SWCDateTimeUtils.getMonth(calPeriodStartDate) == SWCDateTimeUtils.getMonth(calPeriodEndDate)) {
            // Period within one month: if the day rolled over, the last day of the start month is
            // used, so workCalDay 31 in a 30-day month gives the 30th.
            if (SWCDateTimeUtils.getMonth(calPeriodStartDate) != calendar.get(Calendar.MONTH) + 1) {
                calendar.setTime(calPeriodStartDate);
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
            }
        } else {
            // 期间的截止日期的月份不等于期间的开始日期的月份
            if (calendar.getTime().getTime() < calPeriodStartDate.getTime()) {
                // Period spanning two months: when the day in the start month falls before the
                // period start, the same day in the end month is used; a period from the 26th to
                // the 25th with workCalDay 10 gives the 10th of the end month, while 28 gives the
                // 28th of the start month.
                calendar.setTime(calPeriodEndDate);
                calendar.set(Calendar.DATE, workCalDay);
            } else if (SWCDateTimeUtils.getMonth(calPeriodStartDate) != calendar.get(Calendar.MONTH) + 1) {
                // A day that rolled out of the start month is pinned to that month's last day.
                calendar.setTime(calPeriodStartDate);
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
            }
        }
        return calendar.getTime();
    }

    /**
     * 基于期间计算时间
     * @param calPeriod
     * @param payNodeTimeConfig
     * @return
     */
    private Date getCalPeriodTime(DynamicObject calPeriod, PayNodeTimeConfig payNodeTimeConfig) {
        // 按期间
        String calPeriodField = payNodeTimeConfig.getCalPeriodField();
        // The config names which period date to use; the name is lower-cased before it is read
        // from the period.
        Date result = calPeriod.getDate(calPeriodField.toLowerCase());
        int calPeriodDays = payNodeTimeConfig.getCalPeriodDays();
        // Zero days means the period date is used as is.
        if (calPeriodDays != 0) {
            String calPeriodWay = payNodeTimeConfig.getCalPeriodWay();
            // before subtracts the days and any other way adds them; 3 days before the end date
            // gives a date three days earlier.
            if (SWCStringUtils.equals("before", calPeriodWay)){
                result = SWCDateTimeUtils.addDay(result, 0 - calPeriodDays);
            } else {
                result = SWCDateTimeUtils.addDay(result, calPeriodDays);
            }
        }
        return result;
    }

    /**
     * 替换时间
     */
    public Date replaceTime(Date date, Integer specificTime) {
        // A null date stays null, so sides without a computed date keep no time.
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 指定时
        int hour = specificTime / 3600;
        // 指定秒
        int second = specificTime % 60;
        // 指定分
        int minute = (specificTime - hour * 3600 - second)/60;
        // specificTime is seconds after midnight: 30600 gives hour 8, second 0 and minute (30600 -
        // 28800 - 0) / 60 = 30, so 08:30:00; milliseconds keep the input's value.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar.getTime();
    }
    
    /**
     * 解析开始或截止日期配置
     */
    private PayNodeTimeConfig jsonObjectParseDynamic(DynamicObject payNodeGrpHisEntry, String field) {
        // The config stays empty when the side's checkbox is off or field is neither starttime nor
        // endtime, and then null is returned.
        String cfgJSON = "";
        if (SWCStringUtils.equals(SUB_ENTRY_ENTITY_START_TIME, field)) {
            if (payNodeGrpHisEntry.getBoolean(START_TIME_CHECK_BOX)) {
                cfgJSON = payNodeGrpHisEntry.getString(START_TIME_CFG);
            }
        } else if (SWCStringUtils.equals(SUB_ENTRY_ENTITY_END_TIME, field)) {
            if (payNodeGrpHisEntry.getBoolean(END_TIME_CHECK_BOX)) {
                cfgJSON = payNodeGrpHisEntry.getString(END_TIME_CFG);
            }
        }
        if (SWCStringUtils.isEmpty(cfgJSON)) {
            return null;
        }
        return JSONObject.parseObject(cfgJSON, PayNodeTimeConfig.class);
    }

    /**
     * 筛选界面开始期间和截止期间内的期间列表数据
     */
    private List<DynamicObject> selectCalPeriods(){
        DynamicObject payNodeScm = this.getModel().getDataEntity();
        DynamicObject startCalPeriod = payNodeScm.getDynamicObject(START_CAL_PERIOD);
        DynamicObject endCalPeriod = payNodeScm.getDynamicObject(END_CAL_PERIOD);
        // Both periods are needed; otherwise an empty list is returned.
        if (startCalPeriod != null && endCalPeriod != null) {
            List<DynamicObject> result = new ArrayList<>(10);
            Date startCalPeriodDate = startCalPeriod.getDate(CAL_PERIOD_START_DATE);
            Date endCalPeriodDate = endCalPeriod.getDate(CAL_PERIOD_END_DATE);
            DynamicObjectCollection calPeriods =
                    payNodeScm.getDynamicObject(CAL_PERIOD_TYPE).getDynamicObjectCollection("entryentity");
            for (DynamicObject calPeriod : calPeriods){
                Date startDate = calPeriod.getDate(CAL_PERIOD_START_DATE);
                Date endDate = calPeriod.getDate(CAL_PERIOD_END_DATE);
                // Takes periods starting on or after the start period's start and ending on or
                // before the end period's end, in the period type's entry order.
                if (startCalPeriodDate.getTime() <= startDate.getTime() && endCalPeriodDate.getTime() >= endDate.getTime()) {
                    result.add(calPeriod);
                }
            }

            return result;
        }
        return new ArrayList<>(0);
    }

    /**
     * Opens a confirmation form listing the rows to delete; its close goes through CloseCallBack
     * with DO_NOTHING_GENERATE_CALLBACK and resumes in closedCallBack.
     */
    private void delCalPeriodConfirm(Map<Integer, DynamicObject> deleteCalPeriods) {
        List<String> failList = buildDelEntryConfirmMessage(deleteCalPeriods);
        FormShowParameter operationConfirmParameter = SWCShowFormServiceHelper
                .getOperationConfirmParameter(new CloseCallBack(this, DO_NOTHING_GENERATE_CALLBACK)
                        , ResManager.loadKDString("生成列表", "PayNodeScmEdit_22", "swc-hsas-formplugin")
                        , String.format(ResManager.loadKDString("本次将减少以下期间，共%s条，确认操作将删除这些期间，是否继续？"
                                , "PayNodeScmEdit_23", "swc-hsas-formplugin"), deleteCalPeriods.size())
                        , failList
                        , false);
        this.getView().showForm(operationConfirmParameter);
    }

    /**
     * 构建需要删除的从表数据表格数据
     * @return
     */
    private List<String> buildDelEntryConfirmMessage(Map<Integer, DynamicObject> delEntry) {
        // One line per row to delete: period number and name joined by a full-width comma.
        List<String> failList = new ArrayList<>(10);
        for (Map.Entry<Integer, DynamicObject> calPeriodEntry : delEntry.entrySet()) {
            DynamicObject calPeriod = calPeriodEntry.getValue();
            failList.add(calPeriod.getString("number") + "，" + calPeriod.getString("name"));
        }
        return failList;
    }
    /**
     * 校验开始日期必须小于等于截止日期
     *
     * @return boolean
     */
    private boolean validateStartEndTime(String operateKey, Map<Long, Integer> calPeriodEntryIndexMap) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 需要从前台展示的错误信息列表
        List<String> feedbackMessages = new ArrayList<>(10);
        String feedbackMessage = ResManager.loadKDString("“时间方案”第{0}行：发薪节点“{1}”的开始日期应早于该节点的截止日期。"
                , "PayNodeScmEdit_24", "swc-hsas-formplugin");
        for (DynamicObject entryDynamicObject : entryEntity) {
            Long calPeriodPk = entryDynamicObject.getLong(CAL_PERIOD + ".id");
            DynamicObjectCollection subEntryEntity = entryDynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            for (DynamicObject subDynamicObject : subEntryEntity) {
                Date endTime = subDynamicObject.getDate(SUB_ENTRY_ENTITY_END_TIME);
                Date startTime = subDynamicObject.getDate(SUB_ENTRY_ENTITY_START_TIME);
                String name = subDynamicObject.getString(PAY_NODE + ".name");
                // Rows with either time empty are skipped here; entryFieldMustInput handles
                // required empty times.
                if (endTime == null || startTime == null) {
                    continue;
                }
                // Only a start strictly later than the end fails; equal times pass.
                if (startTime.getTime() > endTime.getTime()) {
                    feedbackMessages.add(MessageFormat.format(feedbackMessage,
                            calPeriodEntryIndexMap.get(calPeriodPk), name));
                }
            }
        }
        if (feedbackMessages.size() == 0) {
            return true;
        }
        // One error shows as a tip; several open a result form titled with the operation name
        // followed by the failed text.
        if (feedbackMessages.size() == 1) {
            this.getView().showTipNotification(feedbackMessages.get(0));
        } else {
            String formId = this.getView().getFormShowParameter().getFormId();
            String operationName = this.getOperationName(operateKey, formId);
            FormShowParameter parameters = SWCShowFormServiceHelper
                    .getOperationResultParameter(operationName, operationName
                                    + ResManager.loadKDString("失败", "PayNodeScmEdit_25", "swc-hsas-formplugin"),
                            feedbackMessages);
            this.getView().showForm(parameters);
        }
        return false;
    }

    /**
     * 重新排列
     * @param args
     */
    private void resetOrderPayNodeScmEntry(BeforeDoOperationEventArgs args) {
        // The caller has already checked that subPageId is non-empty.
        String subPageId = getPageCache().get("subPageId");
        IFormView subView = this.getView().getView(subPageId);
        if (subView == null) {
            return;
        }
        IDataModel subModel = subView.getModel();
        DynamicObjectCollection subModelEntryEntity = subModel.getEntryEntity("entryentity");

        // 时间方案列表
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Maps each period id to the seq of its row in the embedded page and passes the map as
        // JSON in the operation option resetOrder.
        Map<Long, Integer> map = new HashMap<>(entryEntity.size());
        for (DynamicObject subDynamicObject : subModelEntryEntity) {
            map.put((Long) subDynamicObject.getDynamicObject(CAL_PERIOD).getPkValue()
                    , subDynamicObject.getInt("seq"));
        }
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        option.setVariableValue("resetOrder", JSONObject.toJSONString(map));
    }

    /**
     * 构建添加失败信息
     * @param calPeriods
     */
    private void buildAddFailMessage(List<DynamicObject> calPeriods) {
        // One line per failed period: period name, then period number.
        List<String> feedbackMessages = new ArrayList<>(10);
        for (DynamicObject calPeriod : calPeriods) {
            feedbackMessages.add(calPeriod.getString("periodname") + ',' + calPeriod.getString("periodnumber"));
        }
        FormShowParameter parameters = SWCShowFormServiceHelper
                .getOperationResultParameter(ResManager.loadKDString("生成列表"
                                , "PayNodeScmEdit_22", "swc-hsas-formplugin")
                        , ResManager.loadKDString("期间截止日期早于单据生效日期，添加失败。"
                                , "PayNodeScmEdit_26", "swc-hsas-formplugin")
                        , feedbackMessages);
        this.getView().showForm(parameters);
    }

    /**
     * 构建删除和重复的期间数据
     * @param calPeriods
     * @param deleteCalPeriods 期间类型被删除的期间列表
     * @param repeatCalPeriods 期间类型重复添加的期间列表
     */
    private void buildDelAndRepeatCalPeriods(List<DynamicObject> calPeriods,
                                                Map<Integer, DynamicObject> deleteCalPeriods,
                                                Map<Integer, DynamicObject> repeatCalPeriods) {
        // 当前页面的发薪节点时间方案
        DynamicObjectCollection payNodeScmEnt = this.getModel().getEntryEntity("entryentity");
        // Range periods indexed by primary key so each current row can be looked up.
        Map<Long, DynamicObject> calPeriodMap = new HashMap<>(calPeriods.size());
        for (DynamicObject calPeriod : calPeriods) {
            calPeriodMap.put((Long) calPeriod.getPkValue(), calPeriod);
        }
        int size = payNodeScmEnt.size();
        for (int index = 0; index < size; index++) {
            DynamicObject entryCalPeriod = ((DynamicObject) payNodeScmEnt.get(index)).getDynamicObject(CAL_PERIOD);
            Long entryCalPeriodID = (Long) entryCalPeriod.getPkValue();
            // The stored value is the range's period object, not the row's, so
            // batchGeneratePayNodeScmEnt can remove repeats from the range list by object. Rows
            // [A, B, C] with range {B, C, D} give repeats {1: B, 2: C}, deletions {0: A}, and D is
            // new.
            if (calPeriodMap.get(entryCalPeriodID) != null) {
                // index为重复期间在分录中的序号
                repeatCalPeriods.put(index, calPeriodMap.get(entryCalPeriodID));
            } else {
                deleteCalPeriods.put(index, entryCalPeriod);
            }
        }
    }

    /**
     * 构建重复期间的覆盖或保留确认弹窗
     * @param repeat 重复的期间
     */
    private void rebuildRepeatConfirmMessage(Map<Integer, DynamicObject> repeat) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<Integer, DynamicObject> calPeriodEntry : repeat.entrySet()) {
            DynamicObject calPeriod = calPeriodEntry.getValue();
            stringBuilder.append(calPeriod.getString("periodnumber"));
            stringBuilder.append(',');
            stringBuilder.append(calPeriod.getString("periodname"));
            stringBuilder.append("\\r\\n");
        }
        // Custom button labels: No reads keep and Yes reads overwrite; Cancel keeps its default
        // label.
        Map<Integer, String> map = new HashMap<>(3);
        map.put(MessageBoxResult.No.getValue(),
                ResManager.loadKDString("保留", "PayNodeScmEdit_31", "swc-hsas-formplugin"));
        map.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("覆盖", "PayNodeScmEdit_32", "swc-hsas-formplugin"));
        // YesNoCancel lets the user abandon generation; the answer returns to confirmCallBack
        // under DO_NOTHING_GENERATE_REBUILD_CALLBACK.
        this.getView().showConfirm(ResManager.loadKDString("检测到以下期间已存在数据，请选择是否保留原数据。"
                , "PayNodeScmEdit_33", "swc-hsas-formplugin"), stringBuilder.toString(),
                MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(DO_NOTHING_GENERATE_REBUILD_CALLBACK, this), map);
    }

    /**
     * 获取删除的行号
     * @param deleteCalPeriods
     * @return
     */
    private int[] getDelRows(Map<Integer, DynamicObject> deleteCalPeriods) {
        // Keys of the deletion map are entry row indexes, gathered in the map's iteration order.
        int [] delRows = new int[deleteCalPeriods.size()];
        int index = 0;
        for (Map.Entry<Integer, DynamicObject> calPeriodEntry : deleteCalPeriods.entrySet()) {
            delRows[index++] = calPeriodEntry.getKey();
        }
        return delRows;
    }

    /**
     * 必录项检查
     * @return
     */
    private List<String> mustInputCheck() {
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        List<String> fieldNames = new ArrayList<>(10);
        // Only null values count; the returned names are field keys, not display names.
        for (String fieldName : MUST_INPUT_FIELD){
            Object value = dataEntity.get(fieldName);
            if (value == null) {
                fieldNames.add(fieldName);
            }
        }
        return fieldNames;
    }

    /**
     * 构建必填项提示
     * @param mustInputCheck
     * @return
     */
    private String buildMustInputMessage(List<String> mustInputCheck) {
        // Output is the localized prefix, a colon and each display name in quotes separated by 、,
        // with the last separator dropped; an empty list gives an empty string.
        String message = "";
        IDataModel dataModel = this.getModel();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadKDString("请先添加", "PayNodeScmEdit_27", "swc-hsas-formplugin"));
        stringBuilder.append('：');
        for (String fieldName : mustInputCheck) {
            IDataEntityProperty property = dataModel.getProperty(fieldName);
            stringBuilder.append('“');
            stringBuilder.append(property.getDisplayName().getLocaleValue());
            stringBuilder.append('”');
            stringBuilder.append('、');
            if (stringBuilder.length() != 0) {
                message = stringBuilder.substring(0, stringBuilder.length() - 1);
            }
        }
        return message;
    }

    /**
     * 获取截止日期早于生效日期
     * @param calPeriods
     * @return
     */
    private List<DynamicObject> getEndDateLessThanBred(List<DynamicObject> calPeriods) {
        List<DynamicObject> failCalPeriods = new ArrayList<>(calPeriods.size());
        long bredTime = this.getModel().getDataEntity().getDate("bsed").getTime();
        for (DynamicObject calPeriod : calPeriods) {
            // A period ending strictly before bsed fails; one ending on bsed may be added.
            if (calPeriod.getDate(CAL_PERIOD_END_DATE).getTime() < bredTime) {
                failCalPeriods.add(calPeriod);
            }
        }
        return failCalPeriods;
    }

    /**
     * 校验提示
     * @param fieldKey 字段key
     */
    private void showTipNotification(String fieldKey) {
        // The message matches the field that was just cleared.
        if (START_CAL_PERIOD.equals(fieldKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("开始期间须早于等于截止期间，请重新选择。"
                    , "PayNodeScmEdit_28", "swc-hsas-formplugin"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("截止期间须晚于等于开始期间，请重新选择。"
                    , "PayNodeScmEdit_29", "swc-hsas-formplugin"));
        }
    }


    /**
     * 当前用户是否有发薪节点编辑权限，若无，设置为查看模式。
     */
    private int getOperationStatus() {
        // A form opened in view mode stays in view mode.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            return OperationStatus.VIEW.getValue();
        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Without this permission for the current user, the embedded page gets view mode.
        boolean permFlag = SWCPermissionServiceHelper
                .hasPerm(userId, "/UHMBBGZQ65X", getView().getEntityId()
                        , "4715a0df000000ac");
        if (!permFlag) {
            return OperationStatus.VIEW.getValue();
        }
        // Otherwise the record's status decides between edit and view.
        return this.getViewOperationStatusByModel();
    }

    /**
     * 根据模型获取操作状态
     * @return
     */
    private int getViewOperationStatusByModel() {
        String entityId = this.getView().getEntityId();
        // An entity id containing his uses the history version rules.
        if (entityId.contains("his")) {
            return this.getViewOperationStatusByModelForHis();
        }
        return this.getViewOperationStatusByModelForCurr();
    }

    /**
     * 当前版本，数据状态为A时，可编辑，否则不可编辑
     * @return
     */
    private int getViewOperationStatusByModelForCurr() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String status = dataEntity.getString("status");
        // A current record is editable only when its status is A.
        if ("A".equals(status)) {
            return OperationStatus.EDIT.getValue();
        }
        return OperationStatus.VIEW.getValue();
    }

    /**
     * 历史版本，数据状态为-5时，可编辑，否则不可编辑
     * @return
     */
    private int getViewOperationStatusByModelForHis() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String status = dataEntity.getString("datastatus");
        // A history version is editable only when its datastatus is -5.
        if ("-5".equals(status)) {
            return OperationStatus.EDIT.getValue();
        }
        return OperationStatus.VIEW.getValue();
    }

}
