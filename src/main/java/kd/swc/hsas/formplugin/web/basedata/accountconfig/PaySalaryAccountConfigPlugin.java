/*
 * Drives the edit form of a salary payout account configuration, whose rules live in embedded
 * child pages, one per entry row, that helper methods open, read, lock and compare. On bind, each
 * existing row is opened as a child rule page, or one empty page is opened for a new record with
 * no rows, and a summary panel of name, number, creator and status badges is built. Save and
 * submit pull child-page data back into the model before the operation runs. Audit, enable and
 * disable may first open a confirm modal, whose close callback re-invokes the operation with an
 * "afterconfirm" option so the check is skipped the second time. A page-cache flag "is_close" lets
 * beforeClosed let a close through without prompting after a successful save, submit, data update
 * or confirmed close.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 薪资发放账户配置
 */
public class PaySalaryAccountConfigPlugin extends SWCDataBaseEdit {

    /**
     * Only used to log IOExceptions from JSON serialization while opening child pages or storing
     * the row map; those failures never stop the flow.
     */
    private Log log = LogFactory.getLog(PaySalaryAccountConfigPlugin.class);
    /**
     * 新建规则
     */
    private static final String BTN_ADD_CFG = "btn_add_config";

    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_SUBMIT = "bar_submit";
    /**
     * Page-cache keys for child-page bookkeeping, cleared when a new record is bound.
     */
    private static final String FORM_NUM = "formNum";
    private static final String PAGE_IDS = "pageIds";
    private static final String BAR_CLOSE = "bar_close";
    private static final String AUDIT = "audit";
    private static final String DISABLE = "disable";
    private static final String ENABLE = "enable";
    private static final String SAVE = "save";
    private static final String CLOSE = "close";
    /**
     * Operation option variable; its mere presence, with any value, makes checkAuditAndEnableData
     * and checkDisableData skip their checks, and closedCallBack sets it to "true" when re-running
     * a confirmed operation.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    private static final String BASE_DATA = "data";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the add-rule button so click can open one more empty rule page.
        this.addClickListeners(BTN_ADD_CFG);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // All ten flex panels are hidden before any rule page is opened, whatever the form status.
        this.getView().setVisible(Boolean.FALSE, "flexpanelap1", "flexpanelap2", "flexpanelap3",
            "flexpanelap4", "flexpanelap5", "flexpanelap6", "flexpanelap7", "flexpanelap8",
            "flexpanelap9", "flexpanelap10");

        this.setLabelValue("labelap", ResManager.loadKDString(
            "请尽量确保每一行规则都能定位到唯一的发薪账户；自动生成薪资发放设置时若匹配不到对应的发薪账户，将默认取人员身上的主账户。",
            "PaySalaryAccountConfigPlugin_7", "swc-hsas-formplugin"));

        switch (operationStatus) {
            // 查看、编辑时，设置规则页面
            case VIEW:
            case EDIT:
                // One child rule page per entry row: the helper turns row i of the model into a
                // DTO and the page is opened with it; a serialization error is only logged, so
                // later rows still get their pages.
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                for (int i = 0; i < rowCount; i++) {
                    // 设置查询条件到参数
                    PaySalAccountConfigDTO dto =
                        PaySalarySettingHelper.setFormDataToChildPage(i, this.getModel());

                    // 设置规则参数
                    try {
                        PaySalarySettingHelper.showPageConfigRuleForm(this.getView(), dto);
                    } catch (IOException exception) {
                        log.error("JSON to String error", exception);
                    }
                }
                // 抽象面板
                setAbstractFlex();
                // 创建时间
                this.getModel().setValue("datefield",
                    this.getModel().getDataEntity().getDate("createtime"));

                break;
            case ADDNEW:
                //控制策略
                this.getModel().setValue("ctrlstrategy", "7");
                // Drops cached child-page keys before any page is opened for the new record, so
                // bookkeeping from earlier in this page cache isn't reused.
                SWCPageCache cache = new SWCPageCache(this.getView());
                cache.remove(FORM_NUM);
                cache.remove(PAGE_IDS);
                int row = this.getModel().getEntryRowCount("entryentity");
                // A new record that already has entry rows gets one page per row as in edit, and
                // the break skips the empty page; with zero rows, a single empty rule page is
                // opened by passing a null DTO.
                if (row != 0) {
                    for (int i = 0; i < row; i++) {
                        // 设置查询条件到参数
                        PaySalAccountConfigDTO dto =
                            PaySalarySettingHelper.setFormDataToChildPage(i, this.getModel());
                        try {
                            PaySalarySettingHelper.showPageConfigRuleForm(this.getView(), dto);
                        } catch (IOException exception) {
                            log.error("JSON to String error", exception);
                        }
                    }
                    break;
                }
                try {
                    PaySalarySettingHelper.showPageConfigRuleForm(this.getView(), null);
                } catch (IOException exception) {
                    log.error("JSON to String error", exception);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        FormOperate operate = (FormOperate)beforeDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case CLOSE:
                break;
            // Child pages are read into a map keyed by Integer, the helper edits the entry rows
            // from it and returns an Integer-to-Integer map, and the child data is written into
            // the base data; the returned map is stored as JSON in the "dataMap" option variable
            // for the operation. If serialization fails the error is logged and the operation runs
            // without "dataMap".
            case SAVE:
            case "submit":
                Map<Integer, PaySalAccountConfigDTO> map =
                    PaySalarySettingHelper.getChildFormView(this.getView());
                Map<Integer, Integer> mapNum = PaySalarySettingHelper.editRuleDataRow(this.getModel(),
                    this.getView(), map);
                PaySalarySettingHelper.setRuleDataToBaseData(this.getModel(), map);
                try {
                    operate.getOption().setVariableValue("dataMap", SWCJSONUtils.toString(mapNum));
                } catch (IOException e) {
                    log.error("JSON to String error", e);
                }
                break;
            case ("updatedata"):
                // After pushing form data the close flag is set, so the next close passes without
                // a change prompt as long as the model is not dirty.
                PaySalarySettingHelper.updateFormData(this.getView());
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put("is_close", true);
                break;
            // Audit and enable share the same-use-org check; disable has its own; each may cancel
            // the operation and open the confirm modal instead.
            case AUDIT:
            case ENABLE:
                checkAuditAndEnableData(beforeDoOperationEventArgs);
                break;
            case DISABLE:
                checkDisableData(beforeDoOperationEventArgs);
                break;
            default:
                break;

        }
    }

    /**
     * 关闭前判断数据是否发生改变
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The close goes through silently only when "is_close" is true and the model has no
        // changes; the flag is then removed, so it works once. Example: flag true but a field
        // edited afterwards takes the else branch and prompts.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean isContinueClose = pageCache.get("is_close", Boolean.class);
        IDataModel dataModel = this.getModel();
        if (null != isContinueClose && isContinueClose && !dataModel.getDataChanged()) {
            pageCache.remove("is_close");
        } else {
            IFormView view = getView();
            String desc = "";
            if (dataModel.getDataChanged()) {
                // The change description loses any "..." before the helper merges in changes from
                // the child pages.
                desc = dataModel.getChangeDesc();
                if (SWCStringUtils.isNotEmpty(desc)) {
                    desc = desc.replace("...", "");
                }
            }

            try {
                Map<String, Object> mapChange =
                    PaySalarySettingHelper.getChildFormChangeDesc(desc, view);

                Boolean isChange = (Boolean)mapChange.get("isChange");
                // The prompt appears and the close is cancelled when the event asks for a change
                // check and the model changed, or when a child page reports a change even though
                // the main model is clean.
                if ((e.isCheckDataChange() && dataModel.getDataChanged()) || isChange) {
                    desc = mapChange.get("desc").toString();
                    PaySalarySettingHelper.showChangeForm(view, this, desc);
                    // 取消关闭
                    e.setCancel(true);
                }
            } catch (KDException exception) {
                // A KDException here is answered by cancelling the close and asking the user to
                // wait for the page to load and retry.
                e.setCancel(true);
                view.showTipNotification(ResManager.loadKDString("请等待页面加载完毕重试。",
                    "PersonAddNewPlugin_5", "swc-hsas-formplugin", new Object[0]));
            }

        }
    }

    /**
     * 操作后刷新摘要面板并处理规则页面锁定状态
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Runs after every operation, so the summary labels and badges reflect the new status and
        // the changed flag is cleared.
        setAbstractFlex();
        switch (operateKey) {
            case "unsubmit":
                // 发送消息锁定状态
                if (args.getOperationResult().isSuccess()) {
                    PaySalarySettingHelper.sendLockInfoToChildPage(Boolean.FALSE, this.getView());
                }
                break;
            case "submit":
                // 发送消息锁定状态
                if (args.getOperationResult().isSuccess()) {
                    PaySalarySettingHelper.sendLockInfoToChildPage(Boolean.TRUE, this.getView());
                    pageCache.put("is_close", true);
                } else {
                    PaySalarySettingHelper.replayOperation(args.getOperationResult(), operateKey,
                        this.getView(), this);
                }
                break;
            case SAVE:
                if (args.getOperationResult().isSuccess()) {
                    pageCache.put("is_close", true);
                } else {
                    PaySalarySettingHelper.replayOperation(args.getOperationResult(), operateKey, this.getView(), this);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        switch (source.getKey()) {
            case BTN_ADD_CFG:
                try {
                    // Each click adds one more empty rule page; nothing limits the count.
                    PaySalarySettingHelper.showPageConfigRuleForm(this.getView(), null);
                } catch (IOException e) {
                    log.error("JSON to String error", e);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        final String actionId = event.getActionId();
        final Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
        // Acts only when the confirm modal returned a map whose "isOk" is true; the record with
        // the returned "id" is loaded before the operation so it can be written back afterwards.
        if (returnData != null && (Boolean)returnData.get("isOk")) {
            OperateOption operateOption = OperateOption.create();
            // With "afterconfirm" set, beforeDoOperation skips the same-org or disable check on
            // the re-invoked operation, so the modal does not open again in a loop.
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
            DynamicObject data = getDataById((Long)returnData.get("id"), serviceHelper);
            OperationResult result = null;
            // actionId is the operation key passed into the CloseCallBack by
            // showEditAuditConfirmForm, so the operation that was cancelled is the one re-run;
            // other ids leave result null.
            switch (actionId) {
                case AUDIT:
                    result = this.getView().invokeOperation(AUDIT, operateOption);
                    break;
                case ENABLE:
                    result = this.getView().invokeOperation(ENABLE, operateOption);
                    break;
                case DISABLE:
                    result = this.getView().invokeOperation(DISABLE, operateOption);
                    break;
            }
            // Refresh runs whatever the operation's outcome, reloading the view from storage.
            this.getView().invokeOperation("refresh", operateOption);
            // "0" is the disabled value shown by getStatus. This record is marked disabled and
            // written back only when the operation succeeded.
            if (result != null && result.isSuccess()) {
                data.set("enable", "0");
                serviceHelper.updateOne(data);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case ("continue_close"):
                // Yes sets the close flag and clears the changed flag, so beforeClosed takes its
                // first branch and the CLOSE operation goes through without prompting again.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put("is_close", true);
                    this.getModel().setDataChanged(false);
                    this.getView().invokeOperation(CLOSE);
                }
                break;
            case ("continue_save"):
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // The "continue_audit" answer replays submit, not audit.
                    PaySalarySettingHelper.replayOperation(SAVE, this.getView());
                }
                break;
            case ("continue_audit"):
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    PaySalarySettingHelper.replayOperation("submit", this.getView());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 创建抽象面板
     */
    private FlexPanelAp createAbstractFlexPlanAp() {
        // Builds a panel keyed "flexstatus" with two badges, the document status code and the
        // enable code, each styled by createStatusLabelAp.
        FlexPanelAp statusPanelAp = new FlexPanelAp();
        String status = this.getModel().getValue("status").toString();
        String enable = this.getModel().getValue("enable").toString();

        statusPanelAp.setKey("flexstatus");

        LabelAp statusLabelAp = createStatusLabelAp(status);
        LabelAp enableLabelAp = createStatusLabelAp(enable);

        statusPanelAp.getItems().add(statusLabelAp);
        statusPanelAp.getItems().add(enableLabelAp);

        return statusPanelAp;

    }

    private LabelAp createStatusLabelAp(String value) {
        // Both badges share the key "labelstatus"; getStatus sets their text and color.
        LabelAp labelAp = new SWCLabelAp.Builder("labelstatus").setFontSize(12).setRadius("10px")
            .setPadding("1px", "6px", "1px", "6px").setMarginTop("6px").setMarginLeft("10px")
            .build();

        labelAp = getStatus(value, labelAp);

        // The border reuses the text color on all four sides, e.g. status "C" gives
        // "1px_solid_#26B175" for each edge.
        Border border = new Border();
        String color = labelAp.getForeColor();
        Style style = labelAp.getStyle();

        border.setTop("1px_solid_" + color);
        border.setBottom("1px_solid_" + color);
        border.setLeft("1px_solid_" + color);
        border.setRight("1px_solid_" + color);
        style.setBorder(border);

        labelAp.setStyle(style);

        return labelAp;
    }

    /**
     * 审核、启用校验是否有相同的业务单元选项，且启用标识是可用，如果有则提示是否使用此规则替换原规则
     * 
     * @param args 操作前事件对象
     */
    private void checkAuditAndEnableData(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        // 操作的参数（防止二次校验）
        RefObject<String> afterConfirm = new RefObject<>();
        // Skipped entirely on a re-invoked, already confirmed operation.
        if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
            // Audit is checked only for a submitted ("B") and enabled ("1") record; enable is
            // always checked.
            if (checkSelectData(operate.getOperateKey())) {
                Long useOrgId = this.getModel().getDataEntity().getLong("useorg.id");
                Long fId = this.getModel().getDataEntity().getLong("id");
                DynamicObject auditData = PaySalarySettingHelper.getAuditAndEnableData(useOrgId);
                // The modal opens only when another record of the same use org exists: e.g.
                // current id 100 and found id 200 cancels and asks to replace, while found id 100
                // or id 0 lets the operation run.
                if (auditData != null && auditData.getLong("id") != 0L
                    && !fId.equals(auditData.getLong("id"))) {
                    showEditAuditConfirmForm(auditData, operate.getOperateKey());
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 禁用数据前校验
     * 
     * @param args 禁用前事件对象
     */
    private void checkDisableData(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        // 操作的参数（防止二次校验）
        RefObject<String> afterConfirm = new RefObject<>();
        if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
            DynamicObject data = this.getModel().getDataEntity();
            // Disabling asks for confirmation only for an audited ("C") and enabled ("1") record,
            // and the modal is given the current record itself.
            if ("C".equals(data.get("status")) && "1".equals(data.get("enable"))) {
                showEditAuditConfirmForm(data, operate.getOperateKey());
                args.setCancel(true);
            }
        }
    }

    /**
     * 启用、审核时校验数据状态及启用状态是否合法
     * 
     * @param operateKey 操作key
     * @return 是否合法
     */
    private boolean checkSelectData(String operateKey) {
        // Any operation key other than audit or enable is reported as not legal.
        boolean isLegal = false;
        String status = this.getModel().getValue("status").toString();
        String enable = this.getModel().getValue("enable").toString();
        switch (operateKey) {
            case AUDIT:
                if ("B".equals(status) && "1".equals(enable)) {
                    isLegal = true;
                }
                break;
            case ENABLE:
                isLegal = true;
                break;
            default:
                break;
        }
        return isLegal;
    }

    /**
     * 根据id获取数据
     * 
     * @param id id
     * @param serviceHelper sql辅助类
     * @return DynamicObject数据
     */
    private DynamicObject getDataById(Long id, SWCDataServiceHelper serviceHelper) {
        // Loads only id, name, useorg, enable and status, which is enough for closedCallBack to
        // change enable and write the record back.
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject data = serviceHelper.queryOne("id,name,useorg,enable,status", new QFilter[] { filter });
        return data;
    }

    /**
     * 替换、禁用确认框
     *
     * @param auditData 已审核且可用的规则
     * @param actionId actionId
     */

    private void showEditAuditConfirmForm(DynamicObject auditData, String actionId) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.setFormId("hsas_editauditconfirm");
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // The operation key is the CloseCallBack action id, which closedCallBack uses to pick the
        // operation to re-invoke.
        parameters.setCloseCallBack(new CloseCallBack(this, actionId));
        String context;
        // Disable shows a warning that the use org will have no usable configuration and no title;
        // audit and enable show a replace question with a title; neither shows the radio field.
        if (StringUtils.equals("disable", actionId)) {
            context = ResManager.loadKDString(
                "当前数据已审核且可用。若禁用成功，业务单元（%s）下将没有配置可被使用。确定继续？", "PaySalaryAccountConfigList_2",
                "swc-hsas-formplugin");
            parameters.setCustomParam("isFtitle", false);
            parameters.setCustomParam("isRadioField", false);
        } else {
            context =
                ResManager.loadKDString("业务单元（%s）下存在已审核且可用数据，是否替换？",
                    "PaySalaryAccountConfigList_1", "swc-hsas-formplugin");
            parameters.setCustomParam("isFtitle", true);
            parameters.setCustomParam("isRadioField", false);
        }

        // The %s placeholder becomes the use org name of the given record; its "id" is passed to
        // the modal, and closedCallBack reads an "id" from the returned map.
        context = String.format(context, auditData.get("useorg.name"));
        parameters.setCustomParam("context", context);
        parameters.setCustomParam("id", auditData.get("id"));
        this.getView().showForm(parameters);
    }


    private void setAbstractFlex() {

        IDataModel model = this.getModel();
        // Labels keep their old text when the value is empty, because setLabelValue skips empty
        // strings.
        this.setLabelValue("lab_name", model.getValue("name").toString());
        this.setLabelValue("lab_number", model.getValue("number").toString());
        this.setLabelValue("lab_createorg",
            ((DynamicObject)model.getDataEntity().get("createorg")).get("name").toString());
        this.setLabelValue("lab_creator",
            ((DynamicObject)model.getDataEntity().get("creator")).get("name").toString());

        // 创建时间
        this.getModel().setValue("datefield", this.getModel().getDataEntity().getDate("createtime"));

        // Only the "items" of a freshly built status panel are sent to "flexstatusparent",
        // replacing its badges in place without reloading the form.
        FlexPanelAp panelAp = createAbstractFlexPlanAp();
        Map<String, Object> mapHead = new HashMap<>(2);
        mapHead.put("id", "flexstatusparent");
        mapHead.put("items", panelAp.createControl().get("items"));
        this.getView().updateControlMetadata("flexstatusparent", mapHead);

        // Clears the changed flag set by the programmatic datefield and label updates, so they
        // don't count as user edits in beforeClosed.
        this.getModel().setDataChanged(false);
    }

    private void setLabelValue(String fieldKey, String value) {
        Label label = this.getControl(fieldKey);
        // An empty value leaves the label unchanged rather than blanking it.
        if (!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
        }
    }

    private LabelAp getStatus(String value, LabelAp labelAp) {
        // Status codes A, B and C and enable codes 1 and 0 become localized text with gray, blue,
        // green, green and red colors; any other value is shown as its raw text with the builder's
        // color.
        switch (value) {
            case "A":
                value = ResManager.loadKDString("暂存", "PaySalaryAccountConfigPlugin_1",
                    "swc-hsas-formplugin");
                labelAp.setForeColor("#666666");
                break;
            case "B":
                value = ResManager.loadKDString("已提交", "PaySalaryAccountConfigPlugin_2",
                    "swc-hsas-formplugin");
                labelAp.setForeColor("#55A0F5");
                break;
            case "C":
                value = ResManager.loadKDString("已审核", "PaySalaryAccountConfigPlugin_3",
                    "swc-hsas-formplugin");
                labelAp.setForeColor("#26B175");
                break;
            case ("1"):
                value = ResManager.loadKDString("可用", "PaySalaryAccountConfigPlugin_4",
                    "swc-hsas-formplugin");
                labelAp.setForeColor("#26B175");
                break;
            case ("0"):
                value = ResManager.loadKDString("禁用", "PaySalaryAccountConfigPlugin_5",
                    "swc-hsas-formplugin");
                labelAp.setForeColor("#E1453E");
            default:
                break;
        }
        labelAp.setName(new LocaleString(value));
        return labelAp;
    }
}
