/*
 * Drives the edit form for a payroll calculation task creation template, on both the main template
 * entity and its history-version pages, which isHisPage tells apart by entity id. A template ties
 * a payroll group (payrollgrp) to the group version that is in force on the template's effective
 * date (bsed), and from that version it takes the fixed calculation rule, frequency and period
 * type. Changes to the date, group or notify way that would discard data raise an OK/Cancel
 * confirm that carries the old value, and confirmCallBack puts that value back on Cancel. The
 * schedule plan is kept as a serialized string under the page cache key "cache_sch". It is filled
 * on load or when the schedule dialog closes, and saving or submitting is cancelled until it is
 * present. Other actions open the notification, name-rule, log and manual schedule-run dialogs,
 * and each result comes back through closedCallBack under its action id.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * The plugin registers itself as the F7 listener for four basedata fields and as the click
 * listener for two controls, so beforeF7Select and click are dispatchers keyed by field or control
 * key. Every pop-up it opens returns through closedCallBack, and every confirm it shows returns
 * through confirmCallBack.
 */
public class CalTaskNewTemplateEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, ClickListener {
    private static final String KEY_BUSINESS_UNIT = "org";
    private static final String KEY_ADV_TOOLBAR = "advcontoolbarap";
    private static final String KEY_FIXEDCALRULE = "fixedcalrule";
    private static final String KEY_LABELCONFIG = "labelconfig";
    private static final String KEY_PAYROLLGRP = "payrollgrp";
    private static final String KEY_PAYROLLGRPV = "payrollgrpv";
    private static final String KEY_ENTRTYENTITY = "entryentity";
    private static final String DELETE_ACTION_ID = "deleteentry_confirmcallback";
    private static final String MODIFY_ACTION_ID = "modify_confirmcallback";
    private static final String MODIFYNOTIFYWAY_ACTION_ID = "modifynotifyway_confirmcallback";
    /**
     * Only calculation-rule entries whose frequency type is one of these four enum values are
     * offered in the fixed calculation rule F7. Each type string read from hsbs_calfrequency is
     * turned into the enum with valueOf and then tested against this list.
     */
    private static final CalFrequencyEnum[] FREQS = {CalFrequencyEnum.WEEK, CalFrequencyEnum.HALF_MONTH, CalFrequencyEnum.BIWEEKLY, CalFrequencyEnum.MONTH};
    private static final String ACTION_NEWSHEDULE = "newshedule";
    private static final String ACTION_CONFIG = "notifyconfig";
    private static final String ACTION_PAYROLLGRPV = "action_payrollgrpv";
    private static final String ACTION_BRED_CHANGE = "action_bred_change";
    private static final String ACTION_CALRULE_F7 = "action_calrule_f7";
    /* 名称规则配置弹窗返回事件 */
    private static final String ACTION_NAME_RULE_CFG = "action_name_rule_cfg";
    private static final String ACTION_MANAUL_EXCUTESCH = "action_manaul_excutesch";
    private static final String OP_VIEWLOG = "donothing_viewlog";
    private static final String OP_MANUAL = "donothing_manual";
    /* 名称规则配置页面操作 */
    private static final String OP_NAME_CFG = "donothing_cfg";
    /* 名称规则配置页面 */
    private static final String PAGE_NAME_RULE = "hsas_caltasknewtplnamecfg";

    /**
     * Converts schedule plan objects to and from strings with the "hsas_caltasknewtplsch2" type.
     * Plans loaded from sch_schedule and plans returned by the schedule dialog therefore share one
     * format in the "cache_sch" page cache entry and can be compared field by field after
     * deserializing.
     */
    private final DcJsonSerializer swcSchDcSerializer = new DcJsonSerializer(
            new DynamicObjectSerializationBinder(new DynamicObjectType("hsas_caltasknewtplsch2")));

    /**
     * Page cache key for the id of the calculation rule the template referenced when a history
     * page with datastatus "-5" was bound. setCalRule reads it to find the same rule again in the
     * group version chosen for a new effective date.
     */
    private static final String CACHE_CALRULE_ID = "cache_calrule_id";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a fresh add on the main template entity counts as new. Any other creation path,
        // such as a history page, runs afterLoadData so the schedule description and the cached
        // plan are filled in as for a loaded record.
        if (isNewPage()) {
            // 新增默认当前操作人
            this.getModel().setValue("chargeperson", Long.valueOf(RequestContext.get().getUserId()));
        } else {
            afterLoadData(e);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The schedule reference is read as a string id. An empty id leaves both the description
        // and the cache untouched, so a later save is refused until the user sets up a schedule
        // plan through the schedule dialog.
        String schId = this.getModel().getDataEntity().getString("schedule");
        if (!SWCStringUtils.isEmpty(schId)) {
            DynamicObject schPlan = new SWCDataServiceHelper("sch_schedule").queryOne(schId);
            if (schPlan != null) {
                this.getModel().setValue("scheduledesc", schPlan.get("txtdesc"));
                // Caching the serialized plan here lets beforeDoOperation pass it to save or
                // submit. It also lets showTaskScheduleCfg reopen the dialog with the current
                // plan.
                getPageCache().put("cache_sch", swcSchDcSerializer.serializeToString(schPlan, null));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs on every bind: the tab title, the notify-way combo items and the config label text
        // are rebuilt from the current data each time.
        updateTabName();
        initPanel();
        // 刷新配置标签
        refreshLabelConfig();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 打开核算任务模板查看页面时，把模板引用的计算规则缓存
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // On a history page whose datastatus is "-5", the rule id is cached when the data is
        // bound. A later effective-date change (modifyBredInHisPage through setCalRule) can then
        // look for that same rule in whichever group version applies to the new date.
        if (this.isHisPage() && "-5".equals(dataEntity.getString("datastatus"))) {
            DynamicObject calRuleDy = dataEntity.getDynamicObject(KEY_FIXEDCALRULE);
            this.getView().getPageCache().put(CACHE_CALRULE_ID, calRuleDy.getString("id"));
        }
        // The enable state of each entry row's auto-proration flag is a view setting and is not
        // stored in the data. It has to be worked out again from ishandleproration after every
        // bind.
        setAutoProrationTaskEnable();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each F7 listener added here sends its event back to beforeF7Select, which picks the
        // handling by property name.
        BasedataEdit payrollGrpV = this.getView().getControl("payrollgrpv");
        payrollGrpV.addBeforeF7SelectListener(this);

        this.addItemClickListeners(KEY_ADV_TOOLBAR);
        // 行政组织增加权限控制
        BasedataEdit adminorg = this.getControl("adminorg");
        adminorg.addBeforeF7SelectListener(this);

        BasedataEdit calpersonaddcfg = this.getControl("calpersonaddcfg");
        calpersonaddcfg.addBeforeF7SelectListener(this);

        BasedataEdit calRule = this.getControl(KEY_FIXEDCALRULE);
        calRule.addBeforeF7SelectListener(this);

        // Clicks on the schedule description field and the notification config label go to
        // click().
        this.addClickListeners("scheduledesc", KEY_LABELCONFIG);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Switches on the data property name of the field whose F7 list is about to open.
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "payrollgrpv":
                // 选择薪资核算组
                clickPayrollGrpvF7(event);
                break;
            case "adminorg":
                // 增加权限控制
                Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X",
                        "hsas_caltasknewtpl", "4730fc9f000029ae", Boolean.TRUE);
                HRPermUtil.setAdminOrgF7CustomPermList(event, adminOrgIds);
                break;
            case KEY_FIXEDCALRULE:
                // 维护计算规则
                clickFixedCalRuleF7(event);
                break;
            case "calpersonaddcfg":
                clickCalPersonAddRuleF7(event);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Save, submit, and confirm-change on a history page first store the entry row count in
        // entryrowcount. They then pass the cached schedule plan string to the operation as option
        // variable "cache_sch". With no cached plan the operation is cancelled and a tip is shown.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)
                || ("donothing_confirmchange".equals(operateKey) && this.isHisPage())) {
            // 保存前设置一下分录行数
            getModel().setValue("entryrowcount",
                    getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size());
            String schPlanStr = getPageCache().get("cache_sch");
            if (!SWCStringUtils.isEmpty(schPlanStr)) {
                formOperate.getOption().setVariableValue("cache_sch", schPlanStr);
            } else {
                args.setCancel(true);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("任务创建调度计划不能为空", "CalTaskTemplatesEdit_7",
                                "swc-hsas-formplugin", new Object[] {1000}));
            }
        }
        // On a history page, save and audit find the group version and calculation rule again for
        // the current effective date. isSave=true makes any failure show as an error notification
        // instead of a message box.
        DynamicObject dataEntity = getModel().getDataEntity();
        if (this.isHisPage()
                && ("save".equals(operateKey) || "audit".equals(operateKey)) ) {
            modifyBredInHisPage(dataEntity.getDate("bsed"), true);
        }

        // Deleting from a history page passes the entity id hsas_caltasktplcfghis in the
        // "ignorerefentityids" option variable to the delete operation.
        if (isHisPage() && "delete".equals(operateKey)) {
            formOperate.getOption().setVariableValue("ignorerefentityids", "hsas_caltasktplcfghis");
        }
        // The name-rule operation only opens the name configuration dialog. The operation itself
        // is not cancelled here, and the dialog's result arrives later through
        // ACTION_NAME_RULE_CFG.
        if (OP_NAME_CFG.equals(operateKey)) {
            showNameCfgPage();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Follow-up actions run only when the operation returned a successful result. The label
        // refresh below runs after any operation, successful or not.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("enable".equals(operateKey)
                    || "disable".equals(operateKey)) {
                switchSchdule(operateKey);
            } else if ("bar_confirmchange".equals(operateKey)
                    && "hsas_caltasknewtplhis".equals(getView().getEntityId())) {
                refreshParentView();
            } else if (OP_VIEWLOG.equals(operateKey)) {
                showTplLog();
            } else if (OP_MANUAL.equals(operateKey)) {
                manaulExcuteSch();
            } else if ("save".equals(operateKey) && isHisPage()) {
                 setAutoProrationTaskEnable();
            }
        }
        // 刷新配置标签
        refreshLabelConfig();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Sends each changed field to its handler. Changes made inside beginInit/endInit elsewhere
        // in this class do not come through here, which is how the restore paths avoid raising
        // their confirms again.
        String name = e.getProperty().getName();
        ChangeData[] changeSets = e.getChangeSet();
        switch (name) {
            case "bsed":
                // 生效日期变化后，核算组、计算规则、频度、期间类型默认关联新生效数据版本对应的计算组
                modifyBred(changeSets);
                break;
            case "payrollgrpv":
                // 取消核算组版本字段值时，核算组也应该置空
                modifyPayrollGrpV(changeSets);
                break;
            case "payrollgrp":
                // 修改核算组进行提醒
                modifyPayrollGrp(changeSets);
                break;
            case "notifyway":
                // 修改通知方式
                modifyNotifyWayBeforeConfirm(changeSets);
                break;
            case "ishandleproration":
                changeIsHandleProration(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "deleteentry":
                // 删除分录
                deleteEntryRows();
                break;
            case "newentry":
                newEntryRow();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key decides which dialog opens. Both dialogs return their results through
        // closedCallBack.
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "scheduledesc":
                // 核算任务创建调度计划
                showTaskScheduleCfg();
                break;
            case KEY_LABELCONFIG:
                // 统一通知配置
                showMsgCfg();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Applies the plan returned by the schedule dialog: the plan replaces the cached one and
        // its text description is shown. When no plan was cached before, nothing is compared.
        if (ACTION_NEWSHEDULE.equals(actionId)) {
            Object rtn = e.getReturnData();
            if (rtn != null) {
                DynamicObject schPlanSwc = (DynamicObject)rtn;
                String schStrSwc = swcSchDcSerializer.serializeToString(rtn, null);
                String schStrSys = getPageCache().get("cache_sch");
                getPageCache().put("cache_sch", schStrSwc);
                String txtdesc = (String) schPlanSwc.get("txtdesc");
                this.getModel().setValue("scheduledesc", txtdesc);
                if (SWCObjectUtils.isEmpty(schStrSys)) {
                    return;
                }
                // The previously cached plan is rebuilt into an empty object of the same dialog
                // type, so its number, name, start time and end time can be compared with the
                // returned plan.
                DynamicObject schPlanSys = (DynamicObject)swcSchDcSerializer.deserializeFromString(schStrSys,
                        new SWCDataServiceHelper("hsas_caltasknewtplsch2").generateEmptyDynamicObject());
                // 判断下是否是修改字段
                if (!SWCObjectUtils.equals(schPlanSwc.get("number"), schPlanSys.get("number"))
                        || !SWCObjectUtils.equals(schPlanSwc.get("name"), schPlanSys.get("name"))
                        || !SWCObjectUtils.equals(schPlanSwc.get("starttime"), schPlanSys.get("starttime"))
                        || !SWCObjectUtils.equals(schPlanSwc.get("endtime"), schPlanSys.get("endtime"))) {
                    // When number, name, start time or end time changed, a trailing space is added
                    // to the description. For example, with an unchanged text "daily run" but a
                    // new start time, "daily run " is written, so the field gets a value that
                    // differs from the one set above even though the visible text is the same.
                    this.getModel().setValue("scheduledesc", txtdesc + " ");
                }
            }
        } else if (ACTION_CONFIG.equals(actionId)) {
            Object rtn = e.getReturnData();
            if (rtn != null) {
                String notifyCofigInfo = (String)rtn;
                this.getModel().setValue("notifyconfig", notifyCofigInfo);
            }
        } else if (ACTION_PAYROLLGRPV.equals(actionId)) {
            // The payroll group list returns selected rows. The first row's primary key is the
            // payroll group id, and it is turned into the version in force on the template's
            // effective date.
            Object returnData = e.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRow listSelectedRow = ((ListSelectedRowCollection)returnData).get(0);
                Object payrollGrpId = listSelectedRow.getPrimaryKeyValue();
                DynamicObject[] payrollGrpvDys = queryPayrollGrpvDys(payrollGrpId, this.getModel().getDataEntity().getDate("bsed"));
                // Setting payrollgrp here, outside init mode, fires propertyChanged and so
                // modifyPayrollGrp. That clears the rule when the entry is empty and asks for
                // confirmation when the entry has rows.
                if (payrollGrpvDys.length > 0) {
                    this.getModel().setValue("payrollgrp", payrollGrpId);
                    this.getModel().setValue("payrollgrpv", payrollGrpvDys[0].getPkValue());
                } else {
                    // When the group has no version on or before the effective date, the group and
                    // version are cleared inside beginInit/endInit so the change handlers do not
                    // run, and the user is told to pick another group or change the date.
                    this.getModel().beginInit();
                    this.getModel().setValue("payrollgrp", null);
                    this.getModel().setValue("payrollgrpv", null);
                    this.getModel().endInit();
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("您所选的“薪资核算组”在模板生效日期前不存在相应的版本，请选择其他“薪资核算组”或修改模板“生效日期”。", "CalTaskTemplatesEdit_16", "swc-hsas-formplugin"));
                }
                // Values set inside beginInit/endInit are not pushed to the client on their own,
                // so the version field is refreshed explicitly on both paths.
                this.getView().updateView("payrollgrpv");
            }
        } else if (ACTION_CALRULE_F7.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRow listSelectedRow = ((ListSelectedRowCollection)returnData).get(0);
                setCalRuleEvent(listSelectedRow.getPrimaryKeyValue());
            }
        } else if (ACTION_NAME_RULE_CFG.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (null != returnData) {
                Map<String, Object> returnData1 = (Map<String, Object>)returnData;
                this.getModel().setValue("namerule", returnData1.get("namerule"));
                this.getModel().setValue("nameprefix", returnData1.get("nameprefix"));
                this.getModel().setValue("namesuffix", returnData1.get("namesuffix"));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Each confirm carries the callback id it was shown with, plus an optional custom value
        // that holds the prior field value for the restore-on-Cancel paths.
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (callBackId) {
            case DELETE_ACTION_ID:
                // 删除分录后续处理
                deleteEntryRowsAfterConfirm(result);
                break;
            case MODIFY_ACTION_ID:
                // 变更核算组后续处理
                modifyPayrollGrpAfterConfirm(result, event.getCustomVaule());
                break;
            case MODIFYNOTIFYWAY_ACTION_ID:
                // 处理变更通知方式后的事件
                modifyNotifyWayAfterConfirm(result, event.getCustomVaule());
                break;
            case ACTION_BRED_CHANGE:
                // 修改生效日期后后续处理
                modifyBredAfterConfirm(event, result);
                break;
            case ACTION_MANAUL_EXCUTESCH:
                // The manual run starts only on an explicit Yes. The custom value here is the
                // schedule plan id captured when the confirm was shown.
                if (MessageBoxResult.Yes.equals(result)) {
                    executeSchAfterConfirm(event.getCustomVaule());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads rule, period and frequency from the chosen version entry row and copies them into the
     * template. The three fields are refreshed explicitly afterwards.
     */
    private void setCalRuleEvent(Object entryId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrpfrlhis");
        DynamicObject calRuleHelperDy = helper.queryOne("fixedcalruleid,calperiodid,calfrequency", entryId );
        this.getModel().setValue(KEY_FIXEDCALRULE, calRuleHelperDy.get("fixedcalruleid.id"));
        this.getModel().setValue("calfrequency", calRuleHelperDy.getLong("calfrequency.id"));
        this.getModel().setValue("periodtype", calRuleHelperDy.get("calperiodid.id"));
        this.getView().updateView(KEY_FIXEDCALRULE);
        this.getView().updateView("calfrequency");
        this.getView().updateView("periodtype");
    }

    /**
     * Returns the versions of one payroll group (bo) whose effective date is on or before tplBred
     * and whose datastatus is in the valid set, ordered newest first. Callers take element 0 as
     * the version in force. For example, with versions effective on day 10 and day 40 and a
     * template date of day 20, only the day-10 version matches. An empty array means none is in
     * force yet.
     */
    private DynamicObject[] queryPayrollGrpvDys(Object payrollGrpId, Date tplBred) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrphis");
        QFilter qFilter = new QFilter("bo", "=", payrollGrpId);
        qFilter.and("bsed", "<=", tplBred);
        qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        return helper.query(
                "calfrequency.number,calperiod.id,calperiod.name,calperiod.number,fixedcalrule.id,fixedcalrule"
                        + ".name,fixedcalrule.number,isdefaultrule,masterid,number,showname",
                qFilter.toArray(), "bo asc,bsed desc");
    }

    /**
     * Cancel restores the old effective date from the confirm's custom value, a string of epoch
     * milliseconds, without firing propertyChanged again.
     */
    private void modifyBredAfterConfirm(MessageBoxClosedEvent event, MessageBoxResult result) {
        if (MessageBoxResult.Cancel.equals(result)) {
            String bredStr = event.getCustomVaule();
            this.getModel().beginInit();
            this.getModel().setValue("bsed", new Date(Long.parseLong(bredStr)));
            this.getModel().endInit();
            this.getView().updateView("bsed");
        } else {
            // Any other answer accepts the new date: the group and version are cleared, then the
            // calculation rule. The rule field is enabled only when a group is still set, and all
            // task entry rows are deleted.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_PAYROLLGRP, null);
            this.getModel().setValue(KEY_PAYROLLGRPV, null);
            this.getModel().endInit();
            this.getView().updateView(KEY_PAYROLLGRPV);
            clearCalRule();
            if (SWCObjectUtils.isEmpty(this.getModel().getValue(KEY_PAYROLLGRP))) {
                this.getView().setEnable(Boolean.FALSE, KEY_FIXEDCALRULE);
            } else {
                this.getView().setEnable(Boolean.TRUE, KEY_FIXEDCALRULE);
            }
            this.getModel().deleteEntryData(KEY_ENTRTYENTITY);
        }

    }

    /**
     * Picking a group version needs an effective date, because the version is chosen by that date.
     * Without one, the F7 is cancelled and a tip is shown.
     */
    private void clickPayrollGrpvF7(BeforeF7SelectEvent event) {
        // 未维护生效日期时不允许选择
        if (SWCObjectUtils.isEmpty(this.getModel().getValue("bsed"))) {
            event.setCancel(true);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先维护“生效日期”的值。",
                            "CalTaskTemplatesEdit_18", "swc-hsas-formplugin"));
            return;
        }
        // 选择薪资核算组版本
        BasedataEdit payrollGrpV = this.getView().getControl(KEY_PAYROLLGRPV);
        // When the F7 button was clicked, the default version list is replaced by the payroll
        // group list. The user picks a group, and closedCallBack with ACTION_PAYROLLGRPV maps it
        // to the version in force on the effective date.
        if (payrollGrpV.isF7Click()) {
            event.setCancel(true);
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            param.setBillFormId("hsas_payrollgrp");
            // Existing list filters are cleared so that only the org, status "C" and enable "1"
            // filter built below applies.
            param.getListFilterParameter().getQFilters().clear();
            QFilter qFilter = buildSalaryCalGroupFilter();
            param.getListFilterParameter().setFilter(qFilter);
            param.setCloseCallBack(new CloseCallBack(this, ACTION_PAYROLLGRPV));
            this.getView().showForm(param);
        }
    }

    private void clickFixedCalRuleF7(BeforeF7SelectEvent event) {
        // The default F7 is always cancelled. A list opens only when the F7 button was clicked, a
        // group version is set and it has rule entries.
        event.setCancel(true);
        BasedataEdit calRule = this.getView().getControl(KEY_FIXEDCALRULE);
        if (calRule.isF7Click()) {
            // 根据核算组版本过滤数据
            DynamicObject payrollGrpV = this.getModel().getDataEntity().getDynamicObject(KEY_PAYROLLGRPV);
            if (SWCObjectUtils.isEmpty(payrollGrpV)) {
                return;
            }
            DynamicObjectCollection fixedCalRuleDys = payrollGrpV.getDynamicObjectCollection("fixedperiodcalruleentry");
            if (SWCObjectUtils.isEmpty(fixedCalRuleDys)) {
                return;
            }
            List<Long> fixedPks = new ArrayList<>(fixedCalRuleDys.size());
            // One hsbs_calfrequency lookup is made per rule entry to get its frequency type.
            // Entries whose frequency record is not found are skipped, and only entries whose type
            // is in FREQS are kept.
            for (DynamicObject fixedCalRuleDy : fixedCalRuleDys) {
                // 根据频度获取类型值

                SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_calfrequency");
                DynamicObject dynamicObject = swcDataServiceHelper.queryOne("type", fixedCalRuleDy.getLong("calfrequency.id"));

                if (dynamicObject == null) {
                    continue;
                }
                String frequency = dynamicObject.getString("type");
                if (Arrays.asList(FREQS).contains(CalFrequencyEnum.valueOf(frequency))) {
                    fixedPks.add(fixedCalRuleDy.getLong("id"));
                }
            }
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            param.setBillFormId("hsas_payrollgrpfrlhis");
            param.getListFilterParameter().getQFilters().clear();
            // The list shows exactly the kept entry rows by id. If no entry passes, the list is
            // filtered on an empty id set.
            param.getListFilterParameter().setFilter(new QFilter("id", "in", fixedPks));
            param.setCloseCallBack(new CloseCallBack(this, ACTION_CALRULE_F7));
            this.getView().showForm(param);
        }
    }

    // 选择人员任务附加规则
    private void clickCalPersonAddRuleF7(BeforeF7SelectEvent event) {
        // Limits the person add-rule F7 to a single choice and adds filters for scene "2", status
        // "C", enable "1" and the template's own org. This filter uses org.id, while the payroll
        // group filter uses the org's masterid.
        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
        formShowParameter.setMultiSelect(false);
        QFilter calPersonAddCfg = new QFilter("scene", "=", "2");
        calPersonAddCfg.and(new QFilter("status", "=", "C"));
        calPersonAddCfg.and(new QFilter("enable", "=", "1"));
        calPersonAddCfg.and(new QFilter(KEY_BUSINESS_UNIT, "=", this.getModel().getDataEntity().getLong("org.id")));
        formShowParameter.getListFilterParameter().getQFilters().add(calPersonAddCfg);
    }

    private void modifyBred(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
            // A history page looks up the group version for the new date at once, without asking.
            // The main page asks only when a group version is already set, and an empty version
            // lets the date change go through silently.
            if (this.isHisPage()) {
                modifyBredInHisPage((Date)changeSets[0].getNewValue(), false);
            } else {
                DynamicObject payrollGrpv = this.getModel().getDataEntity().getDynamicObject(KEY_PAYROLLGRPV);
                if (!SWCObjectUtils.isEmpty(payrollGrpv)) {
                    Date oldValue = ((Date)changeSets[0].getOldValue());
                    String msg = ResManager
                            .loadKDString("若修改生效日期，将自动清空薪资核算组、计算规则、频度、期间类型的值以及任务信息分录中的数据，是否继续？", "CalTaskTemplatesEdit_17",
                                    "swc-hsas-formplugin");
                    // The old date goes into the confirm as epoch milliseconds so
                    // modifyBredAfterConfirm can restore it on Cancel.
                    showConfirm(ACTION_BRED_CHANGE, msg, Long.toString(oldValue.getTime()));
                }
            }
        }
    }

    private void modifyBredInHisPage(Date tplDate, boolean isSave) {
        DynamicObject payrollGrp = getModel().getDataEntity().getDynamicObject(KEY_PAYROLLGRP);
        // Does nothing unless both the date and the payroll group are set.
        if (!SWCObjectUtils.isEmpty(tplDate) && !SWCObjectUtils.isEmpty(payrollGrp)) {
            DynamicObject[] payrollGrpvDys = queryPayrollGrpvDys(payrollGrp.getPkValue(), tplDate);
            if (payrollGrpvDys.length > 0) {
                // The first row is the newest version whose effective date is on or before
                // tplDate. setCalRule then tries to keep the template's cached rule within that
                // version.
                setCalRule(isSave, payrollGrpvDys[0]);
            } else {
                // No version is in force on this date, so the version is cleared in init mode,
                // which keeps modifyPayrollGrpV from also clearing the group. The rule fields are
                // cleared as well.
                this.getModel().beginInit();
                this.getModel().setValue(KEY_PAYROLLGRPV, null);
                this.getModel().endInit();
                clearCalRule();
                this.getView().updateView(KEY_PAYROLLGRPV);
                String errTipStr = ResManager
                        .loadKDString("核算任务创建模板所引用的薪资核算组在该生效日期前尚未生效，请重新维护生效日期的值。", "CalTaskTemplatesEdit_20",
                                "swc-hsas-formplugin");
                // During save or audit the failure shows as an error notification. During a field
                // edit it shows as a message box.
                if (isSave) {
                    this.getView().showErrorNotification(errTipStr);
                } else {
                    this.getView().showMessage(errTipStr);
                }
            }

        }
    }

    private void setCalRule(boolean isSave, DynamicObject payrollGrpvDy) {
        // Set outside init mode, so modifyPayrollGrpV runs; with a non-empty new value it leaves
        // the group alone.
        this.getModel().setValue(KEY_PAYROLLGRPV, payrollGrpvDy.getPkValue());
        String calRuleId = this.getView().getPageCache().get(CACHE_CALRULE_ID);
        // 从薪资核算组获取计算规则
        DynamicObjectCollection calRuleEntry = payrollGrpvDy.getDynamicObjectCollection("fixedperiodcalruleentry");
        boolean isCalRuleExist = false;
        for (DynamicObject entry : calRuleEntry) {
            // The cached rule id is parsed and compared with each entry's rule id. A matching
            // entry supplies rule, frequency and period type, and if several entries carry the
            // same rule, the last one wins.
            if (SWCObjectUtils.equals(Long.parseLong(calRuleId), entry.getLong("fixedcalrule.id"))) {
                isCalRuleExist = true;
                this.getModel().setValue(KEY_FIXEDCALRULE, entry.get("fixedcalrule.id"));
                this.getModel().setValue("calfrequency", entry.get("calfrequency"));
                this.getModel().setValue("periodtype", entry.get("calperiod.id"));
            }
        }
        // When the version does not contain the template's rule, the rule fields are cleared and
        // the message style follows isSave, as in modifyBredInHisPage.
        if (!isCalRuleExist) {
            // 计算规则不存在
            clearCalRule();
            String errorTipStr = ResManager
                    .loadKDString("薪资核算组在该生效日期生效的数据版本中，模板所引用的计算规则不存在，请重新维护生效日期的值。",
                            "CalTaskTemplatesEdit_19", "swc-hsas-formplugin");
            if (isSave) {
                this.getView().showErrorNotification(errorTipStr);
            } else {
                this.getView().showMessage(errorTipStr);
            }
        }
    }

    private void manaulExcuteSch() {
        // Three preconditions are checked in order: a schedule plan id, an enable value other than
        // "0", and a template version found by CalTaskNewTplHelper.getTplV for the template id.
        // The first one that fails stops the run with a message.
        String schPlanId = this.getModel().getDataEntity().getString("schedule");
        if (SWCStringUtils.isEmpty(schPlanId)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("调度计划为空", "CalTaskTemplatesEdit_23", "swc-hsas-formplugin"));
            return;
        }
        if ("0".equals(this.getModel().getValue("enable"))) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s：禁用状态不允许手工执行调度计划。", "CalTaskTemplatesEdit_11", "swc-hsas-formplugin"),
                            this.getModel().getValue("number")));
            return;
        }
        if (null == CalTaskNewTplHelper.getTplV(getModel().getDataEntity().getLong("id"))) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("%s：未找到当前日期生效的模板版本。", "CalTaskTemplatesEdit_24", "swc-hsas-formplugin"),
                        this.getModel().getValue("number")));
            return;
        }
        String msg = ResManager
                .loadKDString("你正在手工执行按任务创建模板批量创建薪资核算任务，确定继续？", "CalTaskTemplatesEdit_25", "swc-hsas-formplugin");
        // The plan id rides on the confirm as its custom value, so executeSchAfterConfirm runs the
        // plan that was current when the question was asked.
        showConfirm(ACTION_MANAUL_EXCUTESCH, msg, schPlanId);
    }

    private void executeSchAfterConfirm(String schPlanId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
        // Only the plan's job reference is loaded. A missing plan stops the run with a tip naming
        // the template number.
        DynamicObject schPlan = helper.queryOne("job.id", schPlanId);
        if (schPlan == null) {
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("%s：请先维护核算任务创建模板的调度计划。", "CalTaskTemplatesEdit_10", "swc-hsas-formplugin"),
                            this.getModel().getValue("number")));
            return;
        }
        DynamicObject dynamicJob = schPlan.getDynamicObject("job");

        // The job is read through the schedule service's job DAO by the string form of the job's
        // primary key. A job that is not enabled is not dispatched.
        JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao()
                .get(String.valueOf(dynamicJob.getPkValue()));
        if (!jobInfo.isEnable()) {
            this.getView()
                    .showMessage(ResManager.loadKDString("调度作业未启用", "CalTaskTemplatesEdit_8", "swc-hsas-formplugin"));
            return;
        }
        // 平台应用的作业走实时队列，其余走业务队列
        String appId = jobInfo.getAppId();
        // An app id equal to "bos" (any case) or one that BOSRuntime reports as a BOS app gets the
        // REALTIME job type, and every other app id gets BIZ.
        if(SWCStringUtils.equalsIgnoreCase("bos",appId) || BOSRuntime.isBOSApp(appId)){
            jobInfo.setJobType(JobType.REALTIME);
        }else{
            jobInfo.setJobType(JobType.BIZ);
        }

        // The job runs as the current user in the current language. JobClient.dispatch hands it
        // off, and the message only says it was sent, not that it finished.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByLang(RequestContext.get().getLang());
        JobClient.dispatch(jobInfo);
        this.getView()
                .showMessage(
                        ResManager.loadKDString("调度作业已执行，请稍后查询调度任务列表", "CalTaskTemplatesEdit_9", "swc-hsas-formplugin"));
    }

    private void showTplLog() {
        // Opens the hsas_caltasknewlog list in a new main tab and passes this template's number in
        // the "tplnumbers" custom parameter as a one-element array.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        showParameter.setCustomParam("tplnumbers", new String[] {getModel().getDataEntity().getString("number")});
        showParameter.setBillFormId("hsas_caltasknewlog");
        this.getView().showForm(showParameter);
    }

    private void refreshParentView() {
        IFormView parentView = this.getView().getParentView();
        // Only a parent showing the main template list is refreshed. sendFormAction then delivers
        // the parent's queued refresh to the client.
        if (parentView != null && "hsas_caltasknewtpl".equals(parentView.getEntityId())) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    private QFilter buildSalaryCalGroupFilter() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 拿到组织
        DynamicObject dynamicObject = dataEntity.getDynamicObject(KEY_BUSINESS_UNIT);
        // Payroll groups are filtered on the org's masterid together with status "C" and enable
        // "1". The org must be set before the F7 opens, since its masterid is read directly.
        QFilter qFilter = new QFilter("org", "=", dynamicObject.getLong("masterid"));
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        return qFilter;
    }

    private void deleteEntryRowsAfterConfirm(MessageBoxResult result) {
        if (MessageBoxResult.Cancel.equals(result)) {
            return;
        }
        // The selected rows are read again from the client state when the confirm closes, not when
        // it opened, so the deletion applies to the selection at that moment.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState(KEY_ENTRTYENTITY).getSelectedRows();
        this.getModel().deleteEntryRows(KEY_ENTRTYENTITY, rowIndexs);
    }

    private void newEntryRow() {
        DynamicObject payrollGrp = (DynamicObject)this.getModel().getValue(KEY_PAYROLLGRP);
        if (payrollGrp == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先维护薪资核算组", "CalTaskTemplatesEdit_2", "swc-hsas-formplugin"), 3000);
            return;
        }
        IDataModel model = getModel();
        // New rows always go at the end: the current count is the new row's index. For example,
        // with 3 rows the new row is index 3.
        int entryRowCount = model.getEntryRowCount(KEY_ENTRTYENTITY);
        String payrollGrpNum = payrollGrp.getString("number");
        model.insertEntryRow(KEY_ENTRTYENTITY, entryRowCount);
        // markcode is the group number, a hyphen and the current time in milliseconds, for example
        // "G01-" followed by the millis value. Two rows added within the same millisecond under
        // one group would get the same code.
        model.setValue("markcode", payrollGrpNum + "-" + System.currentTimeMillis(), entryRowCount);
        // A new row starts with its auto-proration flag locked. changeIsHandleProration unlocks it
        // when ishandleproration is ticked.
        this.getView().setEnable(Boolean.FALSE,entryRowCount,"isautoprorationtask");
    }

    private void deleteTips(int rowLength) {
        // The message includes the number of selected rows. The custom value stays empty because
        // the rows are read again in deleteEntryRowsAfterConfirm.
        String msg = String.format(ResManager.loadKDString("你已选择%s条记录，删除后不可恢复，是否继续？", "CalTaskTemplatesEdit_4",
                "swc-hsas-formplugin"), rowLength);
        showConfirm(DELETE_ACTION_ID, msg, "");
    }

    private void modifyTips(String customValue) {
        // Carries the old group's id as custom value so a Cancel can put the group back.
        String msg = ResManager.loadKDString("若修改薪资核算组，将自动清空任务信息分录中的数据，是否继续？",
                "CalTaskTemplatesEdit_5", "swc-hsas-formplugin");
        showConfirm(MODIFY_ACTION_ID, msg, customValue);
    }

    private void modifyNotifyWayTips(String customValue) {
        // Carries the old notify-way value so a Cancel can restore it.
        String msg = ResManager.loadKDString("若修改通知方式，将自动清空通知配置中的数据，是否继续？", "CalTaskTemplatesEdit_13",
                "swc-hsas-formplugin");
        showConfirm(MODIFYNOTIFYWAY_ACTION_ID, msg, customValue);
    }

    private void showConfirm(String actionId, String msg, String customValue) {
        // Every confirm here is OKCancel with two buttons labelled for Cancel and Yes. The
        // actionId becomes the callback id that confirmCallBack switches on, and customValue comes
        // back through getCustomVaule.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(actionId, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "CalTaskTemplatesEdit_1", "swc-hsas-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确定", "CalTaskTemplatesEdit_3", "swc-hsas-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, customValue);
    }

    /**
     * 判断界面是否新建页面
     */
    private boolean isNewPage() {
        FormShowParameter param = this.getView().getFormShowParameter();
        // True only for the main template form id opened with ADDNEW status. A history form id or
        // any other status returns false.
        return SWCStringUtils.equals(param.getFormId(), "hsas_caltasknewtpl") && param.getStatus() == OperationStatus.ADDNEW;
    }

    /**
     * 修改核算组时清空计算规则、频度、期间类型，分录不为空时先确认
     */
    private void modifyPayrollGrp(ChangeData[] changeSets) {
        // An empty entry lets the group change at once: the rule fields are cleared, and the rule
        // F7 is enabled only when the new group is not empty.
        if (changeSets != null && changeSets.length > 0) {
            // 分录为空时直接清空计算规则
            if (this.getModel().getEntryEntity(KEY_ENTRTYENTITY).isEmpty()) {
                clearCalRule();
                if (SWCObjectUtils.isEmpty(changeSets[0].getNewValue())) {
                    this.getView().setEnable(Boolean.FALSE, KEY_FIXEDCALRULE);
                } else {
                    this.getView().setEnable(Boolean.TRUE, KEY_FIXEDCALRULE);
                }
            } else {
                // With entry rows present, the user must confirm because the rows will be cleared.
                // The old group's id is passed so Cancel can restore it.
                DynamicObject oldValue = (DynamicObject)changeSets[0].getOldValue();
                modifyTips(oldValue.getString("id"));
            }
        }
    }

    private void modifyPayrollGrpV(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
            // Clearing the version clears the group too. That setValue is not in init mode, so
            // modifyPayrollGrp runs next and may ask for confirmation.
            if (SWCObjectUtils.isEmpty(changeSets[0].getNewValue())) {
                this.getModel().setValue(KEY_PAYROLLGRP, null);
            }
        }
    }

    private void modifyNotifyWayBeforeConfirm(ChangeData[] changeSets) {
        // Only a change away from a previous non-null value is considered. With no notification
        // config saved, the change is accepted without asking.
        if (changeSets != null && changeSets.length > 0 && changeSets[0].getOldValue() != null) {
            // 未配置通知时无需确认
            if (SWCStringUtils.isEmpty((String)this.getModel().getValue("notifyconfig"))) {
                return;
            }
            String oldValue = (String)changeSets[0].getOldValue();
            modifyNotifyWayTips(oldValue);
        }
    }

    private void modifyPayrollGrpAfterConfirm(MessageBoxResult result, String customVaule) {
        // Cancel restores the old group and, when one exists, its version in force on the
        // effective date. Both are set inside beginInit/endInit so no further confirms are raised.
        if (MessageBoxResult.Cancel.equals(result)) {
            IDataModel model = getModel();
            DynamicObject[] payrollGrpvDys = queryPayrollGrpvDys(customVaule, model.getDataEntity().getDate("bsed"));
            model.beginInit();
            model.setValue(KEY_PAYROLLGRP, customVaule);
            if (payrollGrpvDys.length > 0) {
                model.setValue(KEY_PAYROLLGRPV, payrollGrpvDys[0].getPkValue());
            }
            model.endInit();
            this.getView().updateView(KEY_PAYROLLGRPV);
        } else {
            // Accepting deletes all task entry rows and clears the rule fields. The rule F7 is
            // enabled only when a group is still set.
            getModel().deleteEntryData(KEY_ENTRTYENTITY);
            clearCalRule();
            if (SWCObjectUtils.isEmpty(this.getModel().getValue(KEY_PAYROLLGRP))) {
                this.getView().setEnable(Boolean.FALSE, KEY_FIXEDCALRULE);
            } else {
                this.getView().setEnable(Boolean.TRUE, KEY_FIXEDCALRULE);
            }
        }
    }

    private void modifyNotifyWayAfterConfirm(MessageBoxResult result, String customVaule) {
        // Cancel puts the old notify way back without firing propertyChanged. Accepting clears the
        // notification config, because it was built for the old channel.
        if (MessageBoxResult.Cancel.equals(result)) {
            IDataModel model = getModel();
            model.beginInit();
            model.setValue("notifyway", customVaule);
            model.endInit();
            this.getView().updateView("notifyway");
        } else {
            this.getModel().setValue("notifyconfig", null);
        }
    }

    private void clearCalRule() {
        // These three values always change together. None of the three fields has a case in
        // propertyChanged.
        this.getModel().setValue(KEY_FIXEDCALRULE, null);
        this.getModel().setValue("calfrequency", null);
        this.getModel().setValue("periodtype", null);
    }

    private void deleteEntryRows() {

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        int[] rowIndexs = proxy.getEntryState(KEY_ENTRTYENTITY).getSelectedRows();
        // With no row selected, a tip shows for 3000 ms and nothing is asked. Otherwise a confirm
        // shows the number of selected rows.
        if (rowIndexs.length <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选中一行再进行操作", "CalTaskTemplatesEdit_0", "swc-hsas-formplugin"), 3000);
            return;
        } else {
            deleteTips(rowIndexs.length);
        }

    }

    private void updateTabName() {
        // 判断是否容器页面
        String appId = this.getView().getFormShowParameter().getAppId();
        IFormView mainView = this.getView().getMainView();
        // Runs only when the form was opened with an app id and has a main view. The app container
        // view is looked up by the app id followed by the main view's page id.
        if (appId != null && mainView != null) {
            IFormView appView = SessionManager.getCurrent()
                    .getViewNoPlugin(this.getView().getFormShowParameter().getAppId() + this.getView().getMainView().getPageId());
            Tab tab = appView.getControl("_submaintab_");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
            String displayName = mainEntityType.getDisplayName().getLocaleValue();
            // 修改page标签标题
            String name = this.getModel().getDataEntity().getString("name");
            // The tab title becomes the entity display name, " - " and the template name, for
            // example "Template - Monthly", and it is changed only when the name is not empty.
            if (!ObjectUtils.isEmpty(name)) {
                displayName = displayName + " - " + name;
                tab.updateTabName(this.getView().getPageId(), displayName);
                this.getView().sendFormAction(appView);
            }
        }
    }

    private boolean isHisPage() {
        // Any entity other than hsas_caltasknewtpl counts as a history page, so each check using
        // this treats every other form entity as the history variant.
        return !SWCStringUtils.equals(this.getView().getEntityId(), "hsas_caltasknewtpl");
    }

    private void initPanel() {
        
        FieldEdit schedule = this.getControl("scheduledesc");
        // The schedule description is marked mandatory on each bind. The actual save check is the
        // "cache_sch" test in beforeDoOperation.
        schedule.setMustInput(true);
        ComboEdit notifyWay = this.getControl("notifyway");
        String selectProperties = "name,number";
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection msgChannels =
            new SWCDataServiceHelper("msg_channel").queryOriginalCollection(selectProperties, qFilter.toArray());
        List<ComboItem> data = new ArrayList<>(msgChannels.size());
        for (DynamicObject msgChannel : msgChannels) {
            // Enabled message channels become the notify-way choices, with the channel name as
            // label and the number as value. The channel numbered "sysnotice" is left out.
            if ("sysnotice".equals(msgChannel.getString("number"))) {
                continue;
            }
            data.add(new ComboItem(new LocaleString(msgChannel.getString("name")), msgChannel.getString("number")));
        }
        notifyWay.setComboItems(data);
    }

    private void refreshLabelConfig() {
        Label notifyConfig = this.getControl(KEY_LABELCONFIG);
        // The label reads "configure" or "view", following the same rule as setFormStatus. On a
        // history page it reads "configure" only for datastatus "-5", and on the main page only
        // for status "A".
        if (isHisPage()) {
            if ("-5".equals(this.getModel().getValue("datastatus"))) {
                // 配置
                notifyConfig.setText(
                        ResManager.loadKDString("配置", "CalTaskTemplatesEdit_15", "swc-hsas-formplugin", 3000));
            } else {
                // 查看
                notifyConfig.setText(
                        ResManager.loadKDString("查看", "CalTaskTemplatesEdit_14", "swc-hsas-formplugin", 3000));
            }
            return;
        }
        if ("A".equals(this.getModel().getValue("status"))) {
            // 配置
            notifyConfig.setText(ResManager.loadKDString("配置", "CalTaskTemplatesEdit_15", "swc-hsas-formplugin", 3000));
        } else {
            // 查看
            notifyConfig.setText(ResManager.loadKDString("查看", "CalTaskTemplatesEdit_14", "swc-hsas-formplugin", 3000));
        }

    }

    private void switchSchdule(String opKey) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String schPlanId = dataEntity.getString("schedule");
        // Nothing happens without a schedule id or when sch_schedule has no such record.
        if (!SWCStringUtils.isEmpty(schPlanId)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
            boolean isExist = helper.isExists(schPlanId);
            if (isExist) {
                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                // Enabling the template turns the schedule on only when the template's status is
                // "C". Disabling turns it off whatever the status.
                if ("enable".equals(opKey)) {
                    if ("C".equals(dataEntity.getString("status"))) {
                        scheduleManager.enableSchedule(schPlanId);
                    }
                } else {
                    scheduleManager.disableSchedule(schPlanId);
                }
            }
        }
    }

    private void changeIsHandleProration(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Runs for each changed row. Ticking ishandleproration unlocks that row's auto-proration
        // flag, and unticking sets the flag to false and locks it, so the flag can be true only
        // while ishandleproration is ticked.
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Boolean newValue = (Boolean)changeData.getNewValue();
            if(newValue){
                int rowIndex = changeData.getRowIndex();
                this.getView().setEnable(Boolean.TRUE, rowIndex, "isautoprorationtask");
            } else {
                int rowIndex = changeData.getRowIndex();
                this.getModel().setValue("isautoprorationtask", Boolean.FALSE,rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, "isautoprorationtask");
            }

        }
    }

    private void showTaskScheduleCfg() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        BaseShowParameter parameter = new BaseShowParameter();
        // Opens the schedule dialog modally in ADDNEW status, and its result comes back under
        // ACTION_NEWSHEDULE.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("hsas_caltasknewtplsch2");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_NEWSHEDULE));
        String schPlanStr = getPageCache().get("cache_sch");
        // When a plan is cached, it is passed in together with newReIn "true" so the dialog shows
        // the current plan instead of an empty one.
        if (!SWCStringUtils.isEmpty(schPlanStr)) {
            parameter.setCustomParam("schPlan", schPlanStr);
            parameter.setCustomParam("newReIn", "true");
        }
        // Any template status other than "A" opens the dialog with isview "true".
        if (!"A".equals(dataEntity.getString("status"))) {
            parameter.setCustomParam("isview", "true");
        }
        this.getView().showForm(parameter);
    }

    private void showMsgCfg() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String notifyway = (String)this.getModel().getValue("notifyway");
        // The notification dialog needs a notify way. Without one, a tip is shown and nothing
        // opens.
        if (SWCStringUtils.isEmpty(notifyway)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择通知方式", "CalTaskTemplatesEdit_12", "swc-hsas-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        setFormStatus(dataEntity, formShowParameter);
        formShowParameter.setCustomParam("notifyway", notifyway);
        formShowParameter.setFormId("hsas_caltasknewtplconfig");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the current notify way and saved config string into the dialog. The edited config
        // returns as a string under ACTION_CONFIG.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_CONFIG));
        String notifyConfig = (String)this.getModel().getValue("notifyconfig");
        formShowParameter.setCustomParam("notifyconfig", notifyConfig);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置弹窗页面的状态
     * 
     * @param dataEntity 模板实体
     * @param formShowParameter 弹窗页面
     */
    private void setFormStatus(DynamicObject dataEntity, FormShowParameter formShowParameter) {
        // History pages are read-only unless datastatus is "-5", and main pages unless status is
        // "A". In the editable cases the dialog keeps its default status.
        if (isHisPage()) {
            // 判断是历史数据
            if (!"-5".equals(dataEntity.getString("datastatus"))) {
                // 只读查看
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
        } else {
            if (!"A".equals(dataEntity.getString("status"))) {
                // 非暂存状态只读查看
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * 显示名称规则配置页面
     */
    private void showNameCfgPage() {
        // Opens the name-rule dialog, which takes the same read-only status as the notification
        // dialog.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormShowParameter showParameter = new FormShowParameter();
        this.setFormStatus(dataEntity, showParameter);
        showParameter.setFormId(PAGE_NAME_RULE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 确定触发actionId
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_NAME_RULE_CFG));
        // 设置传递到名称配置页面的参数
        if (!SWCObjectUtils.isEmpty(dataEntity.getDynamicObject(KEY_FIXEDCALRULE))) {
            showParameter.setCustomParam(KEY_FIXEDCALRULE, dataEntity.getString("fixedcalrule.name"));
        } else {
            showParameter.setCustomParam(KEY_FIXEDCALRULE,
                ResManager.loadKDString("计算规则名称", "CalTaskTemplatesEdit_22", "swc-hsas-formplugin"));
        }
        showParameter.setCustomParam("payrollgrp", dataEntity.getString("payrollgrp.name"));
        // 名称生成规则
        showParameter.setCustomParam("namerule",  this.getModel().getValue("namerule"));
        // 名称前缀
        OrmLocaleValue namePrefix = (OrmLocaleValue) this.getModel().getValue("nameprefix");
        // The prefix and suffix are passed as their values in the current language only.
        showParameter.setCustomParam("nameprefix", namePrefix.getLocaleValue());
        // 名称后缀
        OrmLocaleValue nameSuffix = (OrmLocaleValue) this.getModel().getValue("namesuffix");
        showParameter.setCustomParam("namesuffix", nameSuffix.getLocaleValue());
        this.getView().showForm(showParameter);
    }

    /**
     * 设置自动处理自动比例系数任务可编辑标志
     */
    private void setAutoProrationTaskEnable(){
        // Returns at once when the entry has no rows. Otherwise it walks every row by index and
        // enables that row's auto-proration flag exactly when its ishandleproration is true,
        // matching what changeIsHandleProration enforces on edits.
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRTYENTITY);
        if(SWCObjectUtils.isEmpty(entryEntity) || (entryEntity.size() == 0) ){
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            if( entryEntity.get(i).getBoolean("ishandleproration")){
                this.getView().setEnable(Boolean.TRUE, i, "isautoprorationtask");
            } else {
                this.getView().setEnable(Boolean.FALSE, i, "isautoprorationtask");
            }
        }
    }

}
