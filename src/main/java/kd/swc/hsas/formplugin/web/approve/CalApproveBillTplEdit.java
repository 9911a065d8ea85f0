/*
 * Drives a multi-page edit form for an approval view template: page one holds the number and name,
 * page two the overview field rows, and page three the approval views with their default and
 * special display rules. Each operation key is routed in beforeDoOperation and each button key in
 * click; the page validators gate moving between pages, saving, enabling and auditing. Confirm
 * dialogs cancel the first run of an operation, and their callbacks run it again with an option
 * flag set to "true" so the prompt is skipped. Modal popups send their results back through
 * closedCallBack under the action id they were opened with. The page cache holds shared state
 * across events: "pkId", "iseffect", "is_close", "fieldMap" and "schemeIds".
 */
package kd.swc.hsas.formplugin.web.approve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.common.dto.ApproveSettingDTO;
import kd.swc.hsas.common.dto.ApproveSettingViewDTO;
import kd.swc.hsas.common.enums.ApproveBillTplEnum;
import kd.swc.hsas.formplugin.web.dto.AgeSpecialDTO;
import kd.swc.hsas.formplugin.web.dto.AgeSpecialEntryDTO;
import kd.swc.hsas.formplugin.web.dto.ApproveSchentDTO;
import kd.swc.hsas.formplugin.web.dto.ApvSpecialDTO;
import kd.swc.hsas.formplugin.web.dto.ApvSpecialEntryDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 计算项-审批流程视图模板
 */
public class CalApproveBillTplEdit extends AbstractCalApproveBillTplEdit {

    protected static final Log logger = LogFactory.getLog(CalApproveBillTplEdit.class);
    /**
     * 共享校验
     */
    private static final String SHARE_CHECK = "shareCheck";
    /**
     * 默认规则校验
     */
    private static final String DEFAULT_CHECK = "defaultEntryCheck";
    /**
     * 直接保存校验
     */
    private static final String TOTAL_SHARE_CHECK = "totalShareCheck";
    /**
     * 共享修改生效
     */
    private static final String SHARE_MODIFY_EFFECT = "shareModifyEffect";
    /**
     * 共享变更确认
     */
    private static final String SHARE_MODIFY_CONFIRM = "shareModifyConfirm";


    /**
     * 初始化数据
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The base class binds first, then init fills the model from the show parameters before
        // the data reaches the client.
        super.beforeBindData(e);
        this.init();
    }

    /**
     * 前置事件监听
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation handled here comes from a FormOperate. Its key picks the branch, and its
        // option carries the flag variables that the confirm callbacks set when they run an
        // operation a second time.
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // 审批流程视图显示规则分录
        EntryGrid defaultEntry = this.getView().getControl("defaultruleentity");
        // The default rule grid and its rows are read once up front because several branches below
        // share them.
        DynamicObjectCollection defaultDyCollection = this.getModel().getEntryEntity("defaultruleentity");
        IFormView view = this.getView();

        // A branch that calls args.setCancel(true) stops the framework operation; a branch that
        // does not cancel lets it run after this handler returns.
        switch (key) {
            // 刷新
            case "refresh":
                // The refresh is cancelled only when invokeRefreshOperation started it; a refresh
                // the user starts runs normally.
                this.refreshValue(args, formOperate);
                break;
            // 下一步
            case "donothing_nextpage":
                // The current page is validated first; the form saves and moves forward only if
                // that check passes.
                this.beforeNextPageDo(args);
                break;
            // 上一步
            case "donothing_lastpage":
                // Moving back saves without any validation, so a page with errors can still be
                // left going backwards.
                this.getView().invokeOperation("save");
                this.toLastPage();
                break;
            // 审批概览删除
            case "deleteoverview":
                // The check deletes the selected rows whose datasource is "2" itself, then cancels
                // the operation when nothing was selected or when any selected row had another
                // datasource.
                if (!this.deleteOverViewValidate()) {
                    args.setCancel(true);
                }
                break;
            // 默认分录置顶
            case "totop":
                // The helper reorders the row collection in memory, so the grid has to be
                // refreshed to show the new order.
                ApproveSettingHelper.moveEntryTop(view, defaultDyCollection, "defaultruleentity");
                this.getView().updateView("defaultruleentity");
                break;
            // 默认分录置底
            case "todown":
                ApproveSettingHelper.moveEntryDown(view, defaultDyCollection, "defaultruleentity");
                this.getView().updateView("defaultruleentity");
                break;
            // 删除默认分录
            case "deletedefaultentry":
                // The operation is cancelled only when no row is selected; otherwise the matching
                // tree nodes are unchecked and the framework delete goes ahead.
                this.beforeDeleteDefaultEntry(args, defaultEntry);
                break;
            // 页面预览
            case "preview_show":
                // Cancelled when an overview row is incomplete or no row is enabled; otherwise the
                // text preview opens as a modal.
                this.previewShow(args);
                break;
            // 新增特殊分录
            case "addspecialentry":
                // The popup result is handled later in closedCallBack under the action id
                // "addspecialentryap".
                this.beforeAddSpecialEntry();
                break;
            // 特殊分录编辑
            case "editspecialrule":
                this.openSpecialRule();
                break;
            // 确认并预览
            case "saveandview":
                // May show up to two confirm dialogs; their callbacks run "saveandview" again with
                // the DEFAULT_CHECK and SHARE_CHECK flags set.
                this.saveAndView(args, formOperate, view);
                break;
            // 直接保存
            case "saveview":
                // Runs all three page checks plus the rule check before it saves. A shared
                // template first asks for confirmation.
                this.saveView(args, formOperate);
                break;
            // 保存变更
            case "savemodify":
                // Used on the change form; it skips the page-one uniqueness check and saves with
                // iseffect set.
                this.saveViewModify(args);
                break;
            // 确认变更
            case "donothing_confirmchange":
                this.confirmChange(args);
                break;
            // 审批
            case "audit":
                // Only the history form asks for confirmation here; on the normal form, audit
                // simply marks the template as in effect.
                this.beforeAudit(args, formOperate);
                break;
            // 启用
            case "enable":
                // On success this sets enable and iseffect and starts the submit, then audit
                // chain.
                this.beforeEnable(args, view);
                break;
            // 禁用
            case "disable":
                // The value is written before the disable operation runs, so that operation works
                // on the updated entity.
                this.getModel().setValue("enable", "0");
                break;
            default:
                break;
        }

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree selection is what addShowColumn turns into default rule rows.
        TreeView schemeTreeView = this.getView().getControl("schemetreeviewap");
        // Each key registered here is handled in the click method of this class or of its base
        // class.
        this.addClickListeners("fieldvalue", "refresh_preview", "show_preview", "addcard", "viewcard", "editcard", "deletecard", "btn_add", "btn_remove"
                , "addspecialentryap", "addspecialentry");
        this.addItemClickListeners("bar_modifyeffect");
        schemeTreeView.addTreeNodeClickListener(this);
    }

    /**
     * 后置事件监听
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The base class runs first so that it can react to the result before the form-specific
        // handling below.
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = args.getOperateKey();
        IFormView view = this.getView();
        // 更新特殊分录执行顺序
        this.updateSeq(key);

        // 未要求显示提示时，隐藏操作结果消息
        if (StringUtils.equals("save", key) || StringUtils.equals("enable", key) || StringUtils.equals("submit", key)
                || StringUtils.equals("audit", key)) {
            // The showTips option defaults to false, so messages from these four operations stay
            // hidden unless the caller sets it to "true". A null result returns from the whole
            // method and skips the switch below.
            boolean idShowTips = Boolean.parseBoolean((formOperate.getOption().getVariableValue("showTips", String.valueOf(false))));
            if (!idShowTips) {
                OperationResult operationResult = args.getOperationResult();
                if (operationResult == null) {
                    return;
                }
                operationResult.setShowMessage(false);
            }
        }
        switch (key) {
            // 保存
            case "save":
                // The saved id is stored so that pageRelease can delete a template that was saved
                // but never took effect. The left tree is then rebuilt from the saved scheme rows.
                this.getView().getPageCache().put("pkId", this.getModel().getDataEntity().getString("id"));
                ApproveSettingHelper.buildLeftTree(view, schemeNodes);
                break;
            // 提交
            case "submit":
                // A successful submit starts the audit automatically, which completes the enable
                // chain that began in beforeEnable.
                this.afterSubmitDo(args);
                break;
            // 审批
            case "audit":
                this.afterAuditDo(args, view);
                break;
            // 禁用
            case "disable":
                if (args.getOperationResult().isSuccess()) {
                    // Refreshes the summary area only when the disable succeeded.
                    ApproveSettingHelper.showAbstractFlex(view);
                }
                break;
            // 新增分录
            case "newentry":
                // New rows get their datasource cell recoloured the same way init colours the rows
                // loaded with the form.
                this.setUserDefinedColor();
                break;
            case "savemodify":
                // The form shows its own success message because the afterDoOperation hiding above
                // does not cover "savemodify" but the framework message is not relied on here.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CalApproveBillTplTips_11", "swc-hsas-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        // The entry collections are read up front because the delete-card path passes them on to
        // the cascade logic.
        String key = ((Control) evt.getSource()).getKey();
        DynamicObjectCollection defaultEntryEntity = this.getModel().getEntryEntity("defaultruleentity");
        DynamicObjectCollection schemeEntryEntity = this.getModel().getEntryEntity("schemeentryentity");
        IDataModel model = this.getModel();
        switch (key) {
            case "fieldvalue":
                this.clickFieldValue();
                break;
            case "show_preview":
                // pageTwoValidate returns true when validation fails, so the preview opens only on
                // a false result.
                boolean isShowPreview = this.pageTwoValidate();
                if (isShowPreview) {
                    return;
                }
                this.showPreview(view);
                break;
            case "refresh_preview":
                this.clickRefreshPreview(view);
                break;
            case "addcard":
                this.clickAddCard();
                break;
            case "viewcard":
            case "editcard":
                // Viewing and editing open the same popup with the current row's values; both
                // close under the action id "editcard".
                this.editCard();
                break;
            case "deletecard":
                // Removes the current view row and then cascades the removal into the default and
                // special rule rows.
                this.clickDeleteCard(view, defaultEntryEntity, schemeEntryEntity, model);
                break;
            case "btn_add":
                // Adds one default rule row for each tree node the user checked that has no
                // default row yet.
                this.addShowColumn(defaultEntryEntity);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 审批概览分录
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // 取值方式
        if (StringUtils.equals("valuetype", fieldKey)) {
            // Acts on the overview row the user is editing. Nothing is checked while that row has
            // no field value yet.
            int entryIndex = this.getModel().getEntryCurrentRowIndex("overviewentryentity");
            DynamicObject selectOvDy = this.getModel().getEntryEntity("overviewentryentity").get(entryIndex);
            if (StringUtils.isEmpty(selectOvDy.getString("fieldvalue"))) {
                return;
            }
            String fieldType = selectOvDy.getString("fieldtype");
            // A new value of "1", or a field whose type is "amount", is accepted as is. Any other
            // combination is reverted through invokeRefreshOperation, which clears valuetype on
            // the current row.
            String newValue = (String) changeData[0].getNewValue();
            if (StringUtils.equals("1", newValue) || StringUtils.equals("amount", fieldType)) {
                return;
            }
            invokeRefreshOperation("valuetype");
            this.getView().showErrorNotification(ResManager.loadKDString("只有金额或数值类型的字段才能选择取合计值或取平均值。", "CalApproveBillTplTips_3", "swc-hsas-formplugin", new Object[0]));
        }
        // 审批概览分录 >> 取值字段
        if (StringUtils.equals("fieldvalue", fieldKey)) {
            // 取值字段变化后，初始化数据
            // 取值字段
            String newValue = (String) changeData[0].getNewValue();
            if (StringUtils.isEmpty(newValue)) {
                return;
            }
            SWCPageCache pageCache = new SWCPageCache(getView());
            // The field map is built by the helper once and then cached in the page cache, so
            // later edits reuse it without rebuilding it.
            Map<String, String> fieldMap = (Map<String, String>) pageCache.get("fieldMap", Map.class);
            // 从pageCache中取不到初始化fieldMAp
            if (null == fieldMap || fieldMap.isEmpty()) {
                fieldMap = ApproveSettingHelper.setFieldMap();
                // 缓存一下
                pageCache.put("fieldMap", fieldMap);
            }
            // A value that is not a key in the map is cleared again through the refresh path, and
            // an error is shown.
            String fieldType = fieldMap.get(newValue);
            if (null == fieldType) {
                invokeRefreshOperation("fieldvalue");
                this.getView().showErrorNotification(ResManager.loadKDString("不存在对应取值字段，请重新输入。",
                        "CalApproveBillTplTips_30", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // Each map value must hold at least one "-". For example, "amount-base" yields
            // fieldtype "amount" and selectfield "base"; text after a second "-" is dropped.
            String[] fieldTypeArr = fieldType.split("-");
            // 将字段类型，字段名称赋值
            this.getModel().setValue("fieldtype", fieldTypeArr[0]);
            this.getModel().setValue("selectfield", fieldTypeArr[1]);
            // After the field changes, an aggregate valuetype of "2" or "3" stays only if the new
            // field type is "amount"; otherwise valuetype is cleared and a tip explains why.
            int entryIndex = this.getModel().getEntryCurrentRowIndex("overviewentryentity");
            DynamicObject selectOvDy = this.getModel().getEntryEntity("overviewentryentity").get(entryIndex);
            String valueType = selectOvDy.getString("valuetype");

            if (StringUtils.equals("2", valueType) || StringUtils.equals("3", valueType)) {
                if (StringUtils.equals("amount", fieldTypeArr[0])) {
                    return;
                }
                invokeRefreshOperation("valuetype");
                this.getView().showTipNotification(ResManager.loadKDString("只有金额或数值类型的字段才能选择取合计值或取平均值。",
                        "CalApproveBillTplTips_3", "swc-hsas-formplugin", new Object[0]));

            }

        }
        // 审批概览分录 >> 显示名称
        if (StringUtils.equals("displayname", fieldKey)) {
            // 显示名称字段变更后提示，输入值是否已存在
            DynamicObjectCollection overViewEntry = this.getModel().getEntryEntity("overviewentryentity");
            // The current row is skipped so that a row never matches its own name.
            int entryIndex = this.getModel().getEntryCurrentRowIndex("overviewentryentity");
            // 此处获得当前的值
            LocaleDynamicObjectCollection localeDyCollection = (LocaleDynamicObjectCollection) changeData[0].getNewValue();
            IDataEntityProperty localeProperty = localeDyCollection.getLocaleIdProperty();
            String currentLocaleValue = (String) localeDyCollection.getCurrentLocaleValue(localeProperty);
            DynamicObject displayNameDy = localeDyCollection.getOrCreateItemByLocaleId(currentLocaleValue);
            String newValue = displayNameDy.getString("displayname");
            // A tip is shown for each other row that has the same name, but the duplicate value
            // itself is kept in the row.
            for (int i = 0; i < overViewEntry.size(); i++) {
                if (i == entryIndex) {
                    continue;
                }
                if (StringUtils.equals(newValue, overViewEntry.get(i).getString("displayname"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("显示名称不能重复。", "CalApproveBillTplTips_23", "swc-hsas-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        IDataModel dataModel = this.getModel();
        // The action ids match the ones given to each CloseCallBack when its popup was opened; the
        // default branch sitting in the middle does not change which case matches.
        switch (actionId) {
            case "fieldvalue":
                this.setRowValue(event);
                break;
            case "addcard":
                this.addCardClose(event);
                break;
            case "editcard":
                this.editCardClose(event, dataModel);
                break;
            default:
                break;
            // 审批特殊分录弹窗
            case "addspecialentryap":
                this.addSpecialEntryClose(event);
                break;
            // 修改特殊分录弹窗
            case "editspecialrule":
                this.editSpecialRuleClose(event);
                break;
        }
    }

    /**
     * 操作确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        // Each callback id matches the ConfirmCallBackListener id used when its dialog was shown.
        // Each handler acts only on the Yes result.
        switch (key) {
            case "continue_close":
                this.callBackClose(messageBoxClosedEvent);
                break;
            // 共享引用校验
            case "shareCheck":
                this.shareCheckClose(messageBoxClosedEvent);
                break;
            // 直接保存校验
            case "totalShareCheck":
                this.totalShareCheckClose(messageBoxClosedEvent);
                break;
            // 默认规则校验
            case "defaultEntryCheck":
                this.defaultCheckClose(messageBoxClosedEvent);
                break;
            // 共享修改生效确认
            case "shareModifyEffect":
                this.shareModifyEffectClose(messageBoxClosedEvent);
                break;
            // 共享变更确认
            case "shareModifyConfirm":
                this.shareModifyConfirmClose(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 关闭页面监听
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // is_close is set only by callBackClose after the user confirmed, and it is removed here
        // so it works for that one close only.
        Boolean isContinueClose = pageCache.get("is_close", Boolean.class);
        // 继续关闭
        if (null != isContinueClose && isContinueClose) {
            pageCache.remove("is_close");
        } else {
            // A template in effect may close: iseffect is recorded for pageRelease, and the dirty
            // flag is cleared so the framework does not ask about unsaved changes.
            boolean isEffect = this.getModel().getDataEntity().getBoolean("iseffect");
            if (isEffect) {
                this.getView().getPageCache().put("iseffect", "true");
                this.getModel().setDataChanged(false);
            } else {
                IFormView view = this.getView();
                // A template that is not in effect opens the change dialog instead, and the close
                // is cancelled until that dialog finishes.
                ApproveSettingHelper.showChangeForm(view, this);
                e.setCancel(true);
            }
        }
    }

    /**
     * 新增态取消
     */
    @Override
    public void pageRelease(EventObject e) {
        // No pkId means the form was never saved here, so nothing needs to be removed.
        String pkId = this.getView().getPageCache().get("pkId");
        if (StringUtils.isEmpty(pkId)) {
            return;
        }
        String isEffect = this.getView().getPageCache().get("iseffect");
        // A saved template that never took effect is deleted when the page is released, together
        // with the display schemes whose ids are the keys of the cached "schemeIds" map.
        if (!StringUtils.equals("true", isEffect)) {
            // 删除审批流程视图模板
            SWCDataServiceHelper apvBillHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
            apvBillHelper.deleteOne(pkId);
            // 删除缓存
            SWCPageCache pageCache = new SWCPageCache(getView());
            Map<Long, String> schemeIdMap = (Map<Long, String>) pageCache.get("schemeIds", Map.class);
            if (null == schemeIdMap || schemeIdMap.isEmpty()) {
                return;
            }
            Set<Long> schemeIdList = schemeIdMap.keySet();
            SWCDataServiceHelper displaySchemeHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
            displaySchemeHelper.delete(schemeIdList.toArray());
        }
    }

    /**
     * 初始化数据
     */
    private void init() {
        // 设置审批概览用户定义值显示颜色
        this.setUserDefinedColor();
        // Whether a copy, a new record, a history view or an existing record is loaded depends
        // only on the custom parameters and the form status.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        IFormView view = this.getView();
        String copy = (String) parameter.getCustomParam("copy");
        Long pkId = (Long) parameter.getCustomParam("pkId");
        String boId = (String) parameter.getCustomParam("boId");
        // Any boId parameter stops initialisation here, so colouring is the only setup done in
        // that case.
        if (null != boId) {
            return;
        }
        if ("copy".equals(copy)) {
            // A copy fills a new record from the source template and then clears the dirty flag,
            // so the copied values do not count as user edits.
            this.copyData(pkId);
            // 设置审批概览用户定义值显示颜色
            this.setUserDefinedColor();
            ApproveSettingHelper.showEditToolbar(view);
            // 构建树形列表
            ApproveSettingHelper.showDetail(view, schemeNodes);
            this.getModel().setDataChanged(false);
            return;
        }
        // 查看 编辑
        if (!OperationStatus.VIEW.equals(parameter.getStatus()) && !OperationStatus.EDIT.equals(parameter.getStatus())) {
            // 新增
            this.setTab(1);
            // A new template starts on page one with the helper's default overview rows, and
            // setApproveSettingViewData saves it at once, which gives the record an id for
            // pageRelease.
            ApproveSettingDTO pageData = new ApproveSettingDTO();
            // 设置新增时，审批概览默认数据
            ApproveSettingHelper.setDefaultApproveSettingView(pageData);
            this.setApproveSettingViewData(pageData);
            return;
        }
        String entityId = this.getView().getEntityId();
        // 审批视图历史记录
        if (StringUtils.equals(entityId, "hsas_approvebilltplhis")) {
            // History records are only shown for viewing, with the view toolbar, and keep their
            // opened status.
            ApproveSettingHelper.showViewToolbar(view);
            ApproveSettingHelper.showDetail(view, schemeNodes);
            return;
        }
        // 禁用状态时，单据状态设为新增态
        if ("2".equals(this.getModel().getDataEntity().getString("enable"))) {
            // When enable is "2", the status is switched to ADDNEW so the record can be edited
            // again with the edit toolbar.
            parameter.setStatus(OperationStatus.ADDNEW);
            ApproveSettingHelper.showEditToolbar(view);
        } else {
            ApproveSettingHelper.showViewToolbar(view);
        }
        // 构建树形列表
        ApproveSettingHelper.showDetail(view, schemeNodes);
        // Building the tree and toolbars changes the model, so the dirty flag is cleared to keep a
        // later close from prompting.
        this.getModel().setDataChanged(false);
    }

    /**
     * 审批概览用户自定义数据用特殊颜色表示
     */
    private void setUserDefinedColor() {
        DynamicObjectCollection overViewEntry = this.getModel().getEntryEntity("overviewentryentity");
        // i follows the row index alongside the for-each loop, because the grid style call needs
        // the position of the row.
        int i = 0;
        IClientViewProxy clientService = this.getView().getService(IClientViewProxy.class);
        for (DynamicObject overViewDy : overViewEntry) {
            if (StringUtils.equals("2", overViewDy.getString("datasource"))) {
                // Only rows with datasource "2" get the colour; the other rows keep the default
                // grid style.
                SWCGridUtils.setGridStyle(clientService, "overviewentryentity", i, "datasource", "#16B8B1");
            }
            i++;
        }
    }

    /**
     * 打开新增特殊分录弹窗
     */
    private void beforeAddSpecialEntry() {
        FormShowParameter specialParameter = new FormShowParameter();
        specialParameter.setFormId("hsas_approvespecial");
        specialParameter.getOpenStyle().setShowType(ShowType.Modal);
        specialParameter.setCloseCallBack(new CloseCallBack(this, "addspecialentryap"));
        this.getView().showForm(specialParameter);
    }

    /**
     * 启用前置事件
     */
    private void beforeEnable(BeforeDoOperationEventArgs args, IFormView view) {
        // The three page validators return true on failure, while checkRuleEntry returns true on
        // success, which is why only that last call is negated.
        if (this.pageOneValidate() || this.pageTwoValidate() || this.pageThreeValidate() || !this.checkRuleEntry()) {
            args.setCancel(true);
            return;
        }
        ApproveSettingHelper.showAllPage(view);
        ApproveSettingHelper.showViewToolbar(view);
        // enable and iseffect are set before the submit is started, so submit, and then audit from
        // afterSubmitDo, save these values.
        this.getModel().setValue("enable", "1");
        this.getModel().setValue("iseffect", Boolean.TRUE);
        this.getView().invokeOperation("submit");
    }

    /**
     * 审批前置事件
     */
    private void beforeAudit(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // iseffect is set before the checks, so it stays set on the model even when the audit is
        // cancelled below.
        this.getModel().setValue("iseffect", Boolean.TRUE);
        // 修改共享
        if ("hsas_approvebilltplhis".equals(this.getView().getFormShowParameter().getFormId())) {
            if (this.pageTwoValidate() || this.pageThreeValidate() || !this.checkRuleEntry()) {
                args.setCancel(true);
                return;
            }
            boolean idShareModifyEffect = Boolean.parseBoolean((formOperate.getOption().getVariableValue(SHARE_MODIFY_EFFECT, String.valueOf(false))));
            if (!idShareModifyEffect) {
                this.modifyEffect(SHARE_MODIFY_EFFECT);
                args.setCancel(true);
            }
        }
    }

    /**
     * 确认变更前置事件
     */
    private void confirmChange(BeforeDoOperationEventArgs args) {
        // The checks run before iseffect is set, so a failed check leaves that field as it was.
        if (this.pageTwoValidate() || this.pageThreeValidate() || !this.checkRuleEntry()) {
            args.setCancel(true);
            return;
        }
        this.getModel().setValue("iseffect", Boolean.TRUE);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 修改共享
        if ("hsas_approvebilltplhis".equals(this.getView().getFormShowParameter().getFormId())) {
            if (this.pageTwoValidate() || this.pageThreeValidate() || !this.checkRuleEntry()) {
                args.setCancel(true);
                return;
            }
            // The flag is read under the SHARE_MODIFY_EFFECT name although the dialog uses the
            // SHARE_MODIFY_CONFIRM callback id; shareModifyConfirmClose sets that same variable
            // name before running the operation again.
            boolean idShareModifyEffect = Boolean.parseBoolean((formOperate.getOption().getVariableValue(SHARE_MODIFY_EFFECT, String.valueOf(false))));
            if (!idShareModifyEffect) {
                this.modifyEffect(SHARE_MODIFY_CONFIRM);
                args.setCancel(true);
            }
        }
    }

    /**
     * 审批流程设置变更历史保存分录
     */
    private void saveViewModify(BeforeDoOperationEventArgs args) {
        // Page one is not checked here, so number and name uniqueness are not checked again on
        // this path.
        if (this.pageTwoValidate() || this.pageThreeValidate() || !this.checkRuleEntry()) {
            args.setCancel(true);
            return;
        }
        this.getModel().setValue("iseffect", Boolean.TRUE);
        this.getView().invokeOperation("save");
    }

    /**
     * 直接保存
     */
    private void saveView(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        if (this.pageOneValidate() || this.pageTwoValidate() || this.pageThreeValidate() || !this.checkRuleEntry()) {
            args.setCancel(true);
            return;
        }
        // Returns false after showing the share confirmation for a shared template that has not
        // been confirmed yet; the Yes callback runs "saveview" again with TOTAL_SHARE_CHECK set.
        boolean totalShareTips = this.totalShareTips(formOperate);
        if (totalShareTips) {
            this.getModel().setValue("iseffect", Boolean.TRUE);
            this.getView().invokeOperation("save");
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CalApproveBillTplTips_11", "swc-hsas-formplugin", new Object[0]));
        } else {
            args.setCancel(true);
        }
    }

    /**
     * 确认并预览
     */
    private void saveAndView(BeforeDoOperationEventArgs args, FormOperate formOperate, IFormView view) {
        // The rule check runs first, and a failure stops before any dialog is shown.
        if (!this.checkRuleEntry()) {
            args.setCancel(true);
            return;
        }
        // 默认分录校验提示
        boolean checkDefaultRule = checkDefaultRule(formOperate);
        boolean idDefaultEntryCheck = Boolean.parseBoolean((formOperate.getOption().getVariableValue(DEFAULT_CHECK, String.valueOf(false))));
        // 默认分录保存校验，不通过
        if (!checkDefaultRule && !idDefaultEntryCheck) {
            args.setCancel(true);
            return;
        }
        // The edit view opens only if the template is not shared, or if the share confirmation was
        // already given; a shared first pass shows the dialog instead.
        boolean shareTips = this.shareTips(formOperate);
        boolean idShareCheck = Boolean.parseBoolean((formOperate.getOption().getVariableValue(SHARE_CHECK, String.valueOf(false))));
        // 共享校验
        if (shareTips || (idShareCheck)) {
            ApproveSettingHelper.showEditView(view);
            this.setUserDefinedColor();
        }

    }

    /**
     * 预览
     */
    private void previewShow(BeforeDoOperationEventArgs args) {
        // Preview needs complete overview rows and at least one enabled row; otherwise the
        // operation is cancelled and an error is shown.
        if (this.pageTwoValidate() || this.validateOverviewEnable()) {
            args.setCancel(true);
            return;
        }
        FormShowParameter overviewParameter = new FormShowParameter();
        overviewParameter.setFormId("hsas_approveoverviewtext");
        overviewParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(overviewParameter);
    }

    /**
     * 删除默认规则分录
     */
    private void beforeDeleteDefaultEntry(BeforeDoOperationEventArgs args, EntryGrid defaultEntry) {
        // 默认规则分录
        int[] selectRows = defaultEntry.getSelectRows();
        // A null or empty selection cancels the delete and shows the "select a row" tip.
        if (null == selectRows || 0 == selectRows.length) {
            // 提示请选中一行再进行操作
            this.showNotSelectedTips();
            args.setCancel(true);
        } else {
            DynamicObjectCollection schemeEntryEntity = this.getModel().getEntryEntity("defaultruleentity");
            List<DynamicObject> selectedEntryEntity = new ArrayList<>(10);
            // Selected indexes are turned into row objects before unchecking, because
            // removeShowColumn needs their scheme ids.
            for (int row : selectRows) {
                selectedEntryEntity.add(schemeEntryEntity.get(row));
            }
            this.removeShowColumn(selectedEntryEntity);
        }

    }

    /**
     * 下一步前置事件
     */
    private void beforeNextPageDo(BeforeDoOperationEventArgs args) {
        // validate returns true when the page passes, unlike the page validators it calls, which
        // return true on failure.
        boolean validate = validate();
        if (!validate) {
            args.setCancel(true);
        } else {
            this.getView().invokeOperation("save");
            this.toNextPage();
        }
    }

    /**
     * 刷新动作
     */
    private void refreshValue(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // The flag is set only by invokeRefreshOperation, so a refresh the user starts is never
        // cancelled here.
        boolean isPropertyRefresh = Boolean.parseBoolean((formOperate.getOption().getVariableValue("ispropertyrefresh", String.valueOf(false))));
        // 取消刷新
        if (isPropertyRefresh) {
            args.setCancel(true);
            int entryIndex = this.getModel().getEntryCurrentRowIndex("overviewentryentity");
            DynamicObject selectOvDy = this.getModel().getEntryEntity("overviewentryentity").get(entryIndex);
            // refreshfield names the overview column to clear; for example,
            // invokeRefreshOperation("valuetype") sets valuetype of the current row to null and
            // repaints only that cell.
            String refreshField = formOperate.getOption().getVariableValue("refreshfield");
            selectOvDy.set(refreshField, null);
            this.getView().updateView(refreshField, entryIndex);
        }
    }

    /**
     * 提交后置事件
     */
    private void afterSubmitDo(AfterDoOperationEventArgs args) {
        // Audit is started only after a successful submit; the success message is shown as soon as
        // the audit has been started.
        if (args.getOperationResult().isSuccess()) {
            // 提交成功，点击审批
            this.getView().invokeOperation("audit");
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "CalApproveBillTplTips_12", "swc-hsas-formplugin", new Object[0]));
        }
    }

    /**
     * 审批后置事件
     */
    private void afterAuditDo(AfterDoOperationEventArgs args, IFormView view) {
        if (args.getOperationResult().isSuccess()) {
            // 成功
            if ("hsas_approvebilltplhis".equals(this.getView().getFormShowParameter().getFormId())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("变更生效成功。", "CalApproveBillTplTips_19",
                        "swc-hsas-formplugin", new Object[0]));
            }
            ApproveSettingHelper.showAbstractFlex(view);
            this.setUserDefinedColor();
            this.getModel().setDataChanged(false);

        }
    }

    /**
     * 关闭新增视图弹窗
     */
    private void addCardClose(ClosedCallBackEvent event) {
        // A null return means the popup was closed without data, so nothing is added.
        ApproveSchentDTO schentDTO = (ApproveSchentDTO) event.getReturnData();
        if (null == schentDTO) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String referReportName = ApproveBillTplEnum.getDesc(schentDTO.getReferreport());
        String reportSchemeName = schentDTO.getReportschemename();
        TableValueSetter tableValueSetter = ApproveSettingHelper.createApproveSchemeTableSetter();
        model.beginInit();
        // 审批流程视图填值
        tableValueSetter.addRow(new Object[]{schentDTO.getSchemename(), schentDTO.getReferreport(), schentDTO.getReportscheme(), schentDTO.getIsdisplayzeroitem()
                , schentDTO.getIsdisplayemptyitem(), schentDTO.getIsdisplaytotal(), schentDTO.getSumtype(), referReportName, reportSchemeName});
        // Rows are created between beginInit and endInit as one initialisation batch, and the grid
        // is refreshed afterwards.
        model.batchCreateNewEntryRow("schemeentryentity", tableValueSetter);
        model.endInit();
        this.getView().updateView("schemeentryentity");
        // Saving right away persists the new view row so that it has an id, which the default and
        // special rules use to refer to it.
        this.getView().invokeOperation("save");
    }

    /**
     * 关闭编辑视图弹窗
     */
    private void editCardClose(ClosedCallBackEvent event, IDataModel dataModel) {
        ApproveSchentDTO dto = (ApproveSchentDTO) event.getReturnData();
        if (null == dto) {
            return;
        }
        // 审批流程视图 分录
        int entryIndex = this.getModel().getEntryCurrentRowIndex("schemeentryentity");
        dataModel.beginInit();
        DynamicObjectCollection schemeCollection = dataModel.getEntryEntity("schemeentryentity");
        DynamicObject scheme = schemeCollection.get(entryIndex);
        String schemeName = dto.getSchemename();
        scheme.set("schemename", schemeName);
        scheme.set("referreport", dto.getReferreport());
        // reportscheme is set through the model with the row index, while the other fields are set
        // straight on the row object.
        this.getModel().setValue("reportscheme", dto.getReportscheme(), entryIndex);
        scheme.set("isdisplayzeroitem", dto.getIsdisplayzeroitem());
        scheme.set("isdisplayemptyitem", dto.getIsdisplayemptyitem());
        scheme.set("isdisplaytotal", dto.getIsdisplaytotal());
        scheme.set("sumtype", dto.getSumtype());
        String referReportName = ApproveBillTplEnum.getDesc(dto.getReferreport());
        String reportSchemeName = dto.getReportschemename();
        scheme.set("referreportname", referReportName);
        scheme.set("reportschemename", reportSchemeName);
        dataModel.endInit();
        this.getView().updateView("schemeentryentity");
        // 构建树形树
        ApproveSettingHelper.buildLeftTree(this.getView(), schemeNodes);
        long schemeId = scheme.getLong("id");
        // 默认规则分录
        DynamicObjectCollection defaultEntryEntity = this.getModel().getEntryEntity("defaultruleentity");
        if (CollectionUtils.isNotEmpty(defaultEntryEntity)) {
            for (DynamicObject defaultDy : defaultEntryEntity) {
                // Default rules refer to the view by its row id, so every row with that id gets
                // the new name.
                if (schemeId == defaultDy.getLong("defaultschemeentry")) {
                    defaultDy.set("defaultschemename", schemeName);
                }
            }
        }
        this.getView().updateView("defaultruleentity");
        // 修改特殊分录中的视图名称
        this.modifySchemeEffect(schemeId, schemeName);

    }

    /**
     * 修改特殊规则弹窗
     */
    private void editSpecialRuleClose(ClosedCallBackEvent event) {
        Map<String, Object> editReturnData = (Map<String, Object>) event.getReturnData();
        // An empty map is treated the same as a cancelled popup.
        if (editReturnData == null || editReturnData.isEmpty()) {
            return;
        }
        int entryIndex = this.getModel().getEntryCurrentRowIndex("specialentryentity");
        // 删除原来的特殊分录
        this.getModel().deleteEntryRow("specialentryentity", entryIndex);
        // 组装数据
        this.specialEntryClose(editReturnData);
    }

    /**
     * 新增特殊分录弹窗回调
     */
    private void addSpecialEntryClose(ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // A null or empty return means nothing was chosen in the popup.
        if (returnData == null || returnData.isEmpty()) {
            return;
        }
        // 组装数据
        this.specialEntryClose(returnData);
    }

    /**
     * 共享修改生效确认回调
     */
    private void shareModifyEffectClose(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than Yes leaves the audit cancelled.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(SHARE_MODIFY_EFFECT, "true");
            this.getView().invokeOperation("audit", operateOption);
        }
    }

    /**
     * 共享变更确认
     */
    private void shareModifyConfirmClose(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            // The variable name is the one confirmChange reads, so the second run skips the
            // dialog.
            operateOption.setVariableValue(SHARE_MODIFY_EFFECT, "true");
            this.getView().invokeOperation("donothing_confirmchange", operateOption);
        }
    }

    /**
     * 默认规则保存校验回调
     */
    private void defaultCheckClose(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            // Only DEFAULT_CHECK is set, so a shared template still gets the share prompt on the
            // next run.
            operateOption.setVariableValue(DEFAULT_CHECK, "true");
            this.getView().invokeOperation("saveandview", operateOption);
        }

    }

    /**
     * 直接保存回调
     */
    private void totalShareCheckClose(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            // The TOTAL_SHARE_CHECK flag makes totalShareTips return true on the next run.
            operateOption.setVariableValue(TOTAL_SHARE_CHECK, "true");
            this.getView().invokeOperation("saveview", operateOption);
        }
    }

    /**
     * 共享校验回调
     */
    private void shareCheckClose(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperateOption operateOption = OperateOption.create();
            // Both flags are set so the next run skips the default rule prompt and the share
            // prompt.
            operateOption.setVariableValue(SHARE_CHECK, "true");
            operateOption.setVariableValue(DEFAULT_CHECK, "true");
            this.getView().invokeOperation("saveandview", operateOption);
        }
    }

    /**
     * 继续关闭回调
     */
    private void callBackClose(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 缓存
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // The flag lets beforeClosed allow this one close, and clearing the dirty flag avoids
            // the unsaved-changes prompt.
            pageCache.put("is_close", Boolean.TRUE);
            this.getModel().setDataChanged(false);
            this.getView().invokeOperation("close");
        }
    }


    /**
     * 组装特殊分录数据
     */
    private void addSpecialRules(DynamicObjectCollection apvEntryEntity, DynamicObjectCollection ageEntryEntity, String condition, int row) {
        // 审批流程视图 分录
        DynamicObjectCollection schemeDyCollection = this.getModel().getEntryEntity("schemeentryentity");
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // 审批视图，审批特殊视图名称
        StringJoiner approveScheme = new StringJoiner("；");
        // 审批视图，代理特殊视图名称
        StringJoiner agentScheme = new StringJoiner("；");
        // Stays null when there are no approval view rows, so the special row then has no approval
        // view text.
        String approveSchemeSet = null;
        // 设置为审批特殊分录新增一行
        this.getModel().setEntryCurrentRowIndex("specialentryentity", row);
        // 构建审批分录填值器
        TableValueSetter apvSpecialSetter = new TableValueSetter();
        // 构建审批代理填值器
        TableValueSetter ageSpecialSetter = new TableValueSetter();
        if (CollectionUtils.isNotEmpty(apvEntryEntity)) {
            apvSpecialSetter = ApproveSettingHelper.createApvSpecialEntryTableSetter(apvSpecialSetter);
            for (DynamicObject apvDy : apvEntryEntity) {
                // 审批视图名称
                Long schemeId = null;
                // The scheme id is found by matching view names; the first view with that name
                // wins, and no match leaves the id null.
                for (DynamicObject schemeDy : schemeDyCollection) {
                    if (StringUtils.equals(schemeDy.getString("schemename"), apvDy.getString("apvspecialschename"))) {
                        schemeId = schemeDy.getLong("id");
                        break;
                    }
                }
                apvSpecialSetter.addRow(new Object[]{apvDy.getString("apvspecialschename"), schemeId});
                // Names are joined with "；"; for example, views A and B give "A；B".
                approveScheme.add(apvDy.getString("apvspecialschename"));
            }
            approveSchemeSet = approveScheme.toString();
        }
        String agentSchemeSet;
        Boolean isSame;
        // With no agent rows, the agent text becomes the localized "same as approver" label and
        // isSame is TRUE; otherwise the joined agent view names are used and isSame is FALSE.
        if (CollectionUtils.isNotEmpty(ageEntryEntity)) {
            ageSpecialSetter = ApproveSettingHelper.createAgeSpecialEntryTableSetter(ageSpecialSetter);
            for (DynamicObject ageDy : ageEntryEntity) {
                // 审批视图名称
                Long schemeId = null;
                for (DynamicObject schemeDy : schemeDyCollection) {
                    if (StringUtils.equals(schemeDy.getString("schemename"), ageDy.getString("agespecialschename"))) {
                        schemeId = schemeDy.getLong("id");
                        break;
                    }
                }
                ageSpecialSetter.addRow(new Object[]{ageDy.getString("agespecialschename"), schemeId});
                agentScheme.add(ageDy.getString("agespecialschename"));
            }
            agentSchemeSet = agentScheme.toString();
            isSame = Boolean.FALSE;
        } else {
            agentSchemeSet = String.format(ResManager.loadKDString("与审批人一致", "CalApproveBillTplEdit_24", "swc-hsas-formplugin", new Object[0]));
            isSame = Boolean.TRUE;
        }
        TableValueSetter specialSetter = new TableValueSetter();
        specialSetter = ApproveSettingHelper.createSpecialEntryTableSetter(specialSetter);
        String conditionTxt = "";
        // 特殊规则分录
        if (null != condition) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(condition, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            conditionTxt = ApproveSettingHelper.getConditionTxt(filterRow);

        }
        // Values follow the column order of createSpecialEntryTableSetter: condition text, raw
        // condition JSON, approval names, agent names, isSame.
        specialSetter.addRow(new Object[]{conditionTxt, condition, approveSchemeSet, agentSchemeSet, isSame});
        model.beginInit();
        // 为特殊分录填值
        model.batchCreateNewEntryRow("specialentryentity", specialSetter);
        model.batchCreateNewEntryRow("approvespecialruleentity", apvSpecialSetter);
        model.batchCreateNewEntryRow("agentspecialruleentity", ageSpecialSetter);
        model.endInit();

    }

    /**
     * 点击新增视图按钮
     */
    private void clickAddCard() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_approveaddview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The result returns through closedCallBack as an ApproveSchentDTO under the action id
        // "addcard".
        parameter.setCloseCallBack(new CloseCallBack(this, "addcard"));
        this.getView().showForm(parameter);
    }

    /**
     * 点击删除视图按钮
     */
    private void clickDeleteCard(IFormView view, DynamicObjectCollection defaultEntryEntity, DynamicObjectCollection schemeEntryEntity, IDataModel model) {
        // The id is read before the row is deleted, because the cascade below matches dependent
        // rows by that id.
        int cardEntryIndex = model.getEntryCurrentRowIndex("schemeentryentity");
        DynamicObject schemeDy = schemeEntryEntity.get(cardEntryIndex);
        long schemeId = schemeDy.getLong("id");
        model.deleteEntryRow("schemeentryentity", cardEntryIndex);
        this.getView().updateView("schemeentryentity");
        ApproveSettingHelper.buildLeftTree(view, schemeNodes);
        // 影响联动删除
        this.deleteSchemeEffect(defaultEntryEntity, model, schemeId);
    }

    /**
     * 点击刷新预览按钮
     */
    private void clickRefreshPreview(IFormView view) {
        // An incomplete overview row stops the refresh; pageTwoValidate has already shown the
        // error.
        boolean showPreview = this.pageTwoValidate();
        if (showPreview) {
            return;
        }
        DynamicObjectCollection overViewEntryEntity = this.getModel().getEntryEntity("overviewentryentity");
        int isNotEnableNum = this.getIsNotEnableNum(overViewEntryEntity);
        // When every row is disabled, including when there are no rows at all since 0 equals 0,
        // the preview is hidden and an error is shown.
        if (isNotEnableNum == overViewEntryEntity.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请至少启用一行数据，再点击预览。",
                    "CalApproveBillTplTips_24", "swc-hsas-formplugin", new Object[0]));
            showHiddenPreview();
            return;
        }
        // 显示预览内容
        ApproveSettingHelper.setPreviewText(view, overViewEntryEntity);
    }

    /**
     * 点击选择按钮
     */
    private void clickFieldValue() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_approveselectvalue");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The chosen field name returns as a string through setRowValue under the action id
        // "fieldvalue".
        showParameter.setCustomParam("approvebilltplid", "hsas_approvebilltpl");
        showParameter.setCloseCallBack(new CloseCallBack(this, "fieldvalue"));
        this.getView().showForm(showParameter);
    }

    /**
     * 重写切换页签，调整预览按钮展示
     */
    @Override
    protected void setTab(int toPage) {
        super.setTab(toPage);
        // pageMap comes from the base class; a page with no key there changes nothing else here.
        String tabKey = pageMap.get(toPage);
        Tab tab = this.getControl("tabap");
        if (SWCStringUtils.isNotEmpty(tabKey)) {
            tab.activeTab(tabKey);
            // curpage is the value validate later switches on to choose which page check to run.
            this.getModel().setValue("curpage", new BigDecimal(String.valueOf(toPage)));
            this.getView().setVisible(toPage != 1, "lastpage");
            // For a map of three pages, page 3 shows "lastpage" and "confirmandpreview" and hides
            // "nextpage", while page 1 hides "lastpage".
            this.getView().setVisible(toPage != pageMap.size(), "nextpage");
            this.getView().setVisible(toPage == pageMap.size(), "confirmandpreview");
            // Switching tabs is not an edit, so the dirty flag is cleared.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 执行刷新操作
     */
    protected void invokeRefreshOperation(String opKey) {
        // Clears the field in the current overview row by starting a "refresh" that refreshValue
        // recognises through these two variables and then cancels.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ispropertyrefresh", "true");
        operateOption.setVariableValue("refreshfield", opKey);
        this.getView().invokeOperation("refresh", operateOption);
    }

    /**
     * 字段取值弹窗回调
     */
    private void setRowValue(ClosedCallBackEvent event) {
        String name = (String) event.getReturnData();
        if (StringUtils.isEmpty(name)) {
            return;
        }
        // Setting fieldvalue fires propertyChanged, which fills fieldtype and selectfield from the
        // field map.
        this.getModel().setValue("fieldvalue", name);
    }

    /**
     * 设置审批概览数据
     */
    private void setApproveSettingViewData(ApproveSettingDTO pageData) {
        IDataModel model = this.getModel();
        // Fills the overview rows from the DTO, then saves; both init and copyData depend on that
        // save.
        ApproveSettingHelper.setDataFromObject((AbstractFormDataModel) model, pageData);
        this.getView().updateView("overviewentryentity");
        this.getView().invokeOperation("save");
    }

    /**
     * 共享提示
     */
    private boolean shareTips(FormOperate formOperate) {
        // Returns true when the template is not shared or the share was already confirmed; returns
        // false after showing the dialog.
        boolean isShareCheck = this.getModel().getDataEntity().getBoolean("issharescheme");
        if (isShareCheck) {
            boolean idShareCheck = Boolean.parseBoolean((formOperate.getOption().getVariableValue(SHARE_CHECK, String.valueOf(false))));
            if (!idShareCheck) {
                this.getView().showConfirm(this.getShareTips(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SHARE_CHECK));
                return false;
            }
        }
        return true;
    }

    /**
     * 审批流程视图保存确认
     */
    private boolean totalShareTips(FormOperate formOperate) {
        boolean isShareScheme = this.getModel().getDataEntity().getBoolean("issharescheme");
        if (isShareScheme) {
            // Same as shareTips but uses the TOTAL_SHARE_CHECK flag and callback, so confirming
            // runs "saveview" again instead of "saveandview".
            boolean idTotalShareCheck = Boolean.parseBoolean((formOperate.getOption().getVariableValue(TOTAL_SHARE_CHECK, String.valueOf(false))));
            if (!idTotalShareCheck) {
                this.getView().showConfirm(this.getShareTips(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(TOTAL_SHARE_CHECK));
                return false;
            }
        }
        return true;
    }

    /**
     * 修改生效
     */
    private void modifyEffect(String callBackId) {
        boolean isShareScheme = this.getModel().getDataEntity().getBoolean("issharescheme");
        // A shared template gets the share message and an unshared one the unshare warning; both
        // dialogs use the callback id passed in.
        if (isShareScheme) {
            this.getView().showConfirm(this.getShareTips(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("取消共享，其他用户无法复制引用该模板，但不影响已经引用过的数据。确定继续？",
                            "CalApproveBillTplTips_17", "swc-hsas-formplugin", new Object[0])
                    , MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId));
        }
    }

    /**
     * 审批流程视图设置分录校验
     */
    private boolean checkRuleEntry() {
        DynamicObjectCollection specialDyCollection = this.getModel().getEntryEntity("specialentryentity");
        DynamicObjectCollection defaultDyCollection = this.getModel().getEntryEntity("defaultruleentity");
        // Passes when there is at least one default or one special rule row; fails only when both
        // are empty.
        if (defaultDyCollection.isEmpty() && specialDyCollection.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请设置审批流程视图显示规则。", "CalApproveBillTplTips_16",
                    "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 默认规则校验
     */
    private boolean checkDefaultRule(FormOperate formOperate) {
        boolean idDefaultEntryCheck = Boolean.parseBoolean((formOperate.getOption().getVariableValue(DEFAULT_CHECK, String.valueOf(false))));
        // Once DEFAULT_CHECK is set, an empty default rule list is accepted without asking again.
        if (!idDefaultEntryCheck) {
            DynamicObjectCollection defaultDyCollection = this.getModel().getEntryEntity("defaultruleentity");
            if (defaultDyCollection.isEmpty()) {
                this.getView().showConfirm(ResManager.loadKDString("您未对审批视图的默认显示规则进行设置，若审批流程节点匹配不到特殊规则，将造成流程异常。确定继续？",
                                "CalApproveBillTplTips_15", "swc-hsas-formplugin", new Object[0])
                        , MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DEFAULT_CHECK));
                return false;
            }
        }
        return true;
    }

    /**
     * 预览隐藏域展示
     */
    private void showHiddenPreview() {
        // The hidden panel is shown only when the cache flag is not "true"; the preview panel is
        // hidden in every case.
        String isShowPreviewTab = this.getPageCache().get("isShowPreviewTab");
        if (!StringUtils.equals(isShowPreviewTab, "true")) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap_hidden");
        }
        this.getView().setVisible(Boolean.FALSE, "flexpanelap_show");
    }

    /**
     * 预览显示域展示
     */
    private void showPreviewFlex() {
        this.getView().setVisible(Boolean.FALSE, "flexpanelap_hidden");
        this.getView().setVisible(Boolean.TRUE, "flexpanelap_show");
    }

    /**
     * 页面预览
     */
    private void showPreview(IFormView view) {
        // 审批概览校验不通过时，提示并不进行预览
        if (this.validateOverviewEnable()) {
            return;
        }
        // 显示预览域
        this.showPreviewFlex();
        DynamicObjectCollection ovDyCollection = this.getModel().getEntryEntity("overviewentryentity");
        // 显示预览内容
        ApproveSettingHelper.setPreviewText(view, ovDyCollection);
    }

    /**
     * 启用校验审批概览
     */
    private boolean validateOverviewEnable() {
        DynamicObjectCollection ovDyCollection = this.getModel().getEntryEntity("overviewentryentity");
        int row = 0;
        // row is 1-based for the message; an empty display name in the third row reports row 3.
        for (DynamicObject ovDy : ovDyCollection) {
            row++;
            if (StringUtils.isEmpty(ovDy.getString("displayname"))) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("请填写“审批概览字段设置.显示名称”第%s行。", "CalApproveBillTplTips_4",
                                "swc-hsas-formplugin", new Object[0]), row));
                return true;
            }
        }
        // The enabled-row count uses the same helper as the refresh button, so both reject a list
        // with no enabled rows.
        int isNotEnableNum = this.getIsNotEnableNum(ovDyCollection);
        if (isNotEnableNum == ovDyCollection.size()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请至少启用一行数据，再点击预览。",
                    "CalApproveBillTplTips_24", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 获取未启用的行数
     */
    private int getIsNotEnableNum(DynamicObjectCollection overViewEntryEntity) {
        // Counts rows whose isenable is false; the callers compare this count with the row count.
        int isNotEnableNum = 0;
        for (DynamicObject overViewDy : overViewEntryEntity) {
            if (!overViewDy.getBoolean("isenable")) {
                isNotEnableNum++;
            }
        }
        return isNotEnableNum;
    }

    /**
     * 编辑视图
     */
    private void editCard() {
        IDataModel dataModel = this.getModel();
        // 编辑视图弹窗
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_approveaddview");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        int entryIndex = this.getModel().getEntryCurrentRowIndex("schemeentryentity");
        DynamicObjectCollection schemeCollection = dataModel.getEntryEntity("schemeentryentity");
        DynamicObject dynamicObject = schemeCollection.get(entryIndex);
        // The report scheme is a reference object, so only its id is passed, and it is null when
        // none is set.
        DynamicObject reportSchemeDy = dynamicObject.getDynamicObject("reportscheme");
        Long reportScheme = null;
        if (null != reportSchemeDy) {
            reportScheme = reportSchemeDy.getLong("id");
        }
        formShowParameter.setCustomParam("schemename", dynamicObject.getString("schemename"));
        formShowParameter.setCustomParam("referreport", dynamicObject.getString("referreport"));
        formShowParameter.setCustomParam("reportscheme", reportScheme);
        formShowParameter.setCustomParam("isdisplayzeroitem", dynamicObject.getBoolean("isdisplayzeroitem"));
        formShowParameter.setCustomParam("isdisplayemptyitem", dynamicObject.getBoolean("isdisplayemptyitem"));
        formShowParameter.setCustomParam("isdisplaytotal", dynamicObject.getBoolean("isdisplaytotal"));
        formShowParameter.setCustomParam("sumtype", dynamicObject.getString("sumtype"));
        // The popup returns an ApproveSchentDTO that editCardClose writes back into the same row.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "editcard"));
        this.getView().showForm(formShowParameter);
    }


    /**
     * 新增字段回填至默认规则字段分录
     */
    private void addShowColumn(DynamicObjectCollection entryEntity) {
        TreeView tree = this.getView().getControl("schemetreeviewap");
        List<Map<String, Object>> selectedNodesList = tree.getTreeState().getSelectedNodes();
        List<Map<String, Object>> resultNodesList = new ArrayList<>();
        // The selected nodes are copied into a new list before they are read twice below.
        resultNodesList.addAll(selectedNodesList);
        int selectSize = resultNodesList.size();
        if (selectSize == 0) {
            this.showNotSelectedTips();
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Map<Long, String> schemeIdMap = new HashMap<>();
        // Ids of views that already have a default row are put in a map, which keeps one default
        // row per view.
        for (DynamicObject dynamicObject : entryEntity) {
            Long schemeId = dynamicObject.getLong("defaultschemeentry");
            schemeIdMap.put(schemeId, "1");
        }
        int newSize = 0;
        // 统计尚未添加的审批流程视图
        for (Map<String, Object> selectedNodes : resultNodesList) {
            // Tree node ids are strings that must parse as Long.
            Long schemeId = Long.valueOf((String) selectedNodes.get("id"));
            if (!schemeIdMap.containsKey(schemeId)) {
                newSize++;
            }
        }
        // 无新增审批流程视图
        if (newSize == 0) {
            return;
        }
        // 新增审批流程视图分录
        int count = model.getEntryRowCount("defaultruleentity");
        // Rows are appended at the end, and the second loop fills them in node order. With 2
        // existing rows and 3 selected nodes of which 1 is already present, newSize is 2 and rows
        // 2 and 3 are filled.
        model.batchCreateNewEntryRow("defaultruleentity", newSize);
        int tag = 0;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            Long schemeId = Long.valueOf((String) selectedNodes.get("id"));
            String schemeName = (String) selectedNodes.get("text");
            if (!schemeIdMap.containsKey(schemeId)) {
                this.getModel().setValue("defaultschemename", schemeName, count + tag);
                this.getModel().setValue("defaultschemeentry", schemeId, count + tag);
                tag++;
            }
        }
        // Sends the changes made through setValue on the new rows to the client.
        this.getView().sendFormAction(this.getView());
    }

    /**
     * 打开特殊规则设置弹窗
     */
    private void openSpecialRule() {
        int entryIndex = this.getModel().getEntryCurrentRowIndex("specialentryentity");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_approvespecial");
        // The child entries are read from the current special row and packed into DTOs, because
        // the popup receives them as JSON strings.
        DynamicObject specialDy = this.getModel().getEntryEntity("specialentryentity").get(entryIndex);
        DynamicObjectCollection apvEntryEntity = specialDy.getDynamicObjectCollection("approvespecialruleentity");
        DynamicObjectCollection ageEntryEntity = specialDy.getDynamicObjectCollection("agentspecialruleentity");
        // 将审批视图分录数据包装为审批特殊视图dto
        ApvSpecialEntryDTO apvSpecialEntryDTO = new ApvSpecialEntryDTO();
        List<ApvSpecialDTO> apvSpecialDTOList = new ArrayList<>(apvEntryEntity.size());
        apvEntryEntity.forEach(apv -> {
            ApvSpecialDTO apvSpecialDTO = new ApvSpecialDTO();
            apvSpecialDTO.setApvspecialschename(apv.getString("apvspecialschename"));
            apvSpecialDTO.setApvspecialschentry(apv.getLong("apvspecialschentry"));
            apvSpecialDTOList.add(apvSpecialDTO);
        });
        apvSpecialEntryDTO.setApvSpecialDTOList(apvSpecialDTOList);
        List<AgeSpecialDTO> ageSpecialDTOList = new ArrayList<>(ageEntryEntity.size());
        ageEntryEntity.forEach(age -> {
            AgeSpecialDTO ageSpecialDTO = new AgeSpecialDTO();
            ageSpecialDTO.setAgespecialschename(age.getString("agespecialschename"));
            ageSpecialDTO.setAgespecialschentry(age.getLong("agespecialschentry"));
            ageSpecialDTOList.add(ageSpecialDTO);
        });
        AgeSpecialEntryDTO ageSpecialEntryDTO = new AgeSpecialEntryDTO();
        ageSpecialEntryDTO.setAgeSpecialDTOList(ageSpecialDTOList);
        parameter.setCustomParam("condition", specialDy.getString("condition"));
        // 将审批特殊视图分录json封装传过去
        parameter.setCustomParam("approvespecialruleentity", SerializationUtils.toJsonString(apvSpecialEntryDTO));
        parameter.setCustomParam("agentspecialruleentity", SerializationUtils.toJsonString(ageSpecialEntryDTO));
        // The popup returns a map that editSpecialRuleClose uses to replace this row.
        parameter.setCustomParam("issame", specialDy.getBoolean("issame"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "editspecialrule"));
        this.getView().showForm(parameter);

    }


    /**
     * 删除字段回填至默认规则字段分录
     */
    private void removeShowColumn(List<DynamicObject> entryEntityCollection) {
        List<String> schemeIdList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : entryEntityCollection) {
            // Ids are turned into strings because the tree addresses its nodes by string id.
            String schemeId = String.valueOf(dynamicObject.getLong("defaultschemeentry"));
            schemeIdList.add(schemeId);
        }
        // 同步树形树
        TreeView treeView = this.getView().getControl("schemetreeviewap");
        // Only the tree is changed here; the rows themselves are removed by the delete operation
        // that continues afterwards.
        treeView.uncheckNodes(schemeIdList);
    }

    /**
     * 复制
     */
    private void copyData(Long pkId) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 取被复制的数据
        DynamicObject apvSchemeDy;
        SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // The source copy counter is increased and saved before use, so each copy gets a new
        // suffix; for example, a copynum of 2 becomes 3, and "ABC" becomes "ABC_3".
        apvSchemeDy = apvSchemeHelper.loadSingle(pkId);
        apvSchemeDy.set("copynum", apvSchemeDy.getLong("copynum") + 1L);
        apvSchemeHelper.saveOne(apvSchemeDy);
        // 取复制数
        String serialNumStr = apvSchemeDy.getString("copynum");
        // 设置编码，名称
        this.getModel().setValue("number", apvSchemeDy.getString("number") + "_" + serialNumStr);
        this.getModel().setValue("name", apvSchemeDy.getString("name") + "_" + serialNumStr);
        // 审批概览
        ApproveSettingDTO approveSettingDTO = new ApproveSettingDTO();
        DynamicObjectCollection overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
        List<ApproveSettingViewDTO> approveSettingViewDTOList = new ArrayList<>(10);
        for (DynamicObject overViewDy : overViewDyCollection) {
            setOverViewData(approveSettingViewDTOList, overViewDy);
        }
        approveSettingDTO.setApproveSettingViewDTOList(approveSettingViewDTOList);
        // Overview rows are copied through DTOs, and this call also saves the new record.
        setApproveSettingViewData(approveSettingDTO);
        // 审批视图
        DynamicObjectCollection copySchemeDyCollection = apvSchemeDy.getDynamicObjectCollection("schemeentryentity");
        TableValueSetter schemeSetter = ApproveSettingHelper.createApproveSchemeTableSetter();
        schemeSetter.addField("id");
        // New row ids are reserved up front and added as an extra "id" column, so the copied view
        // rows have ids before the default and special rows are matched to them.
        long[] schemeIdArr = DB.genLongIds("t_hsas_approveschent", copySchemeDyCollection.size());
        int i = 0;
        for (DynamicObject schemeDy : copySchemeDyCollection) {
            DynamicObject reportSchemeDy = schemeDy.getDynamicObject("reportscheme");
            String referReportName = ApproveBillTplEnum.getDesc(schemeDy.getString("referreport"));
            String reportSchemeName = null == reportSchemeDy ? null : reportSchemeDy.getString("name");
            schemeSetter.addRow(new Object[]{schemeDy.getString("schemename"), schemeDy.getString("referreport"), null == reportSchemeDy ? null : reportSchemeDy.getLong("id"), schemeDy.getBoolean("isdisplayzeroitem")
                    , schemeDy.getBoolean("isdisplayemptyitem"), schemeDy.getBoolean("isdisplaytotal"), schemeDy.getString("sumtype"), referReportName, reportSchemeName, schemeIdArr[i++]});
        }
        model.beginInit();
        model.batchCreateNewEntryRow("schemeentryentity", schemeSetter);
        model.endInit();
        this.getView().updateView("schemeentryentity");
        // 默认规则分录
        DynamicObjectCollection defaultDyCollection = apvSchemeDy.getDynamicObjectCollection("defaultruleentity");
        TableValueSetter defaultSetter = new TableValueSetter();
        defaultSetter = ApproveSettingHelper.createDefaultEntryTableSetter(defaultSetter);
        // 获取视图id
        DynamicObjectCollection schemeDyCollection = this.getModel().getEntryEntity("schemeentryentity");
        for (DynamicObject defaultDy : defaultDyCollection) {
            Long schemeId = null;
            // Default rows are linked to the new view rows by name. Without a break, the last view
            // with a matching name wins, and no match leaves the id null.
            for (DynamicObject schemeDy : schemeDyCollection) {
                if (StringUtils.equals(schemeDy.getString("schemename"), defaultDy.getString("defaultschemename"))) {
                    schemeId = schemeDy.getLong("id");
                }
            }
            defaultSetter.addRow(new Object[]{defaultDy.getString("defaultschemename"), schemeId});
        }
        model.beginInit();
        model.batchCreateNewEntryRow("defaultruleentity", defaultSetter);
        model.endInit();

        this.getView().updateView("defaultruleentity");
        // 特殊规则
        DynamicObjectCollection specialDyCollection = apvSchemeDy.getDynamicObjectCollection("specialentryentity");
        int row = 0;
        // Each special rule is rebuilt through addSpecialRules at its own index, which links its
        // child rows by view name as well.
        for (DynamicObject specialDy : specialDyCollection) {
            // 设置为审批特殊分录新增一行
            this.getModel().setEntryCurrentRowIndex("specialentryentity", row);
            // 特殊规则审批视图分录
            DynamicObjectCollection apvSpecialDyCollection = specialDy.getDynamicObjectCollection("approvespecialruleentity");
            // 特殊规则审批代理分录
            DynamicObjectCollection ageSpecialDyCollection = specialDy.getDynamicObjectCollection("agentspecialruleentity");
            // 特殊规则分录
            String condition = specialDy.getString("condition");
            this.addSpecialRules(apvSpecialDyCollection, ageSpecialDyCollection, condition, row);
            row++;
        }
        // Saved before the grids are refreshed, so the copied child rows are persisted with the
        // record.
        this.getView().invokeOperation("save");
        this.getView().updateView("approvespecialruleentity");
        this.getView().updateView("agentspecialruleentity");
        this.getView().updateView("specialentryentity");

    }

    /**
     * 为审批概览分录赋值
     */
    private void setOverViewData(List<ApproveSettingViewDTO> approveSettingViewDTOList, DynamicObject overViewDy) {
        // Only these eight fields are copied; any other overview column is not part of the DTO.
        ApproveSettingViewDTO approveSettingViewDTO = new ApproveSettingViewDTO();
        approveSettingViewDTO.setDatasource(overViewDy.getString("datasource"));
        approveSettingViewDTO.setDisplayname(overViewDy.getString("displayname"));
        approveSettingViewDTO.setFieldvalue(overViewDy.getString("fieldvalue"));
        approveSettingViewDTO.setValuetype(overViewDy.getString("valuetype"));
        approveSettingViewDTO.setRemark(overViewDy.getString("remark"));
        approveSettingViewDTO.setIsenable(overViewDy.getBoolean("isenable"));
        approveSettingViewDTO.setFieldtype(overViewDy.getString("fieldtype"));
        approveSettingViewDTO.setSelectfield(overViewDy.getString("selectfield"));
        approveSettingViewDTOList.add(approveSettingViewDTO);

    }

    /***
     * 编辑或是新增的特殊规则回调
     * @param returnData 返回数据
     */
    private void specialEntryClose(Map<String, Object> returnData) {
        DynamicObjectCollection apvEntryEntity = (DynamicObjectCollection) returnData.get("approvespecialruleentity");
        DynamicObjectCollection ageEntryEntity = (DynamicObjectCollection) returnData.get("agentspecialruleentity");
        // 特殊规则分录
        String condition = (String) returnData.get("datafilter");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("specialentryentity");
        // 设置为审批特殊分录新增一行
        int row = CollectionUtils.isEmpty(entryEntity) ? 0 : entryEntity.size();
        this.addSpecialRules(apvEntryEntity, ageEntryEntity, condition, row);
        this.getView().updateView("specialentryentity");
        this.getView().updateView("approvespecialruleentity");
        this.getView().updateView("agentspecialruleentity");
        // 更新特殊分录执行顺序
        this.updateSeq("modifySpecialEntry");
        this.getView().updateView("specialentryentity");
        this.getView().invokeOperation("save");
    }

    /**
     * 更新特殊分录执行顺序
     */
    private void updateSeq(String key) {
        if (StringUtils.equals("moveentryup", key) || StringUtils.equals("moveentrydown", key) || StringUtils
                .equals("modifySpecialEntry", key) || StringUtils.equals("deletespecialentry", key)) {
            // Each row's executeseq is set to its seq. After rows are moved or deleted, seq
            // follows the new order, so this renumbers the execution order to 1, 2, 3 and so on.
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("specialentryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                int seq = dynamicObject.getInt("seq");
                dynamicObject.set("executeseq", seq);
            }
            int size = entryEntity.size();
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getView().updateView("executeseq", i);
            }
        }
    }

    /**
     * 校验
     *
     * @return 校验通过
     */
    private boolean validate() {
        // Any page number other than 1 to 3 passes without checks.
        int curPage = this.getModel().getDataEntity().getInt("curpage");
        switch (curPage) {
            case 1:
                return !this.pageOneValidate();
            case 2:
                return !this.pageTwoValidate();
            case 3:
                return !this.pageThreeValidate();
            default:
                return true;
        }
    }

    /**
     * 基本信息校验
     *
     * @return 校验结果
     */
    private boolean pageOneValidate() {
        String number = this.getView().getModel().getDataEntity().getString("number");
        String name = this.getView().getModel().getDataEntity().getString("name");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // 编码
        QFilter filter = new QFilter("number", "=", number);
        // The number is valid if no template has it, or if the only one that has it is this
        // record; for example, one match whose id differs from pkId fails.
        DynamicObject[] tplDyList = helper.query("id,number", new QFilter[]{filter});
        long pkId = this.getModel().getDataEntity().getLong("id");
        String exitMeg = ResManager.loadKDString("数据已存在", "CalApproveBillTplTips_21",
                "swc-hsas-formplugin", new Object[0]);
        if (null != tplDyList && 0 != tplDyList.length) {
            if (1 != tplDyList.length || tplDyList[0].getLong("id") != pkId) {
                // The error tip is shown on the field together with a notification, and a second
                // tip is then sent for the same field.
                FieldTip numberFieldTip = ApproveSettingHelper.showValidateTip(false, exitMeg, "number");
                this.getView().showFieldTip(numberFieldTip);
                this.getView().showErrorNotification(ResManager.loadKDString("“编码”已存在，请修改。", "CalApproveBillTplTips_0",
                        "swc-hsas-formplugin", new Object[0]));
                numberFieldTip = ApproveSettingHelper.showValidateTip(true, null, "number");
                this.getView().showFieldTip(numberFieldTip);
                return true;
            }
        }
        //名称
        filter = new QFilter("name", "=", name);
        // The name gets the same one-match-is-self rule as the number, and is checked only after
        // the number passes.
        tplDyList = helper.query("id,name", new QFilter[]{filter});
        if (null != tplDyList && 0 != tplDyList.length) {
            if (1 != tplDyList.length || tplDyList[0].getLong("id") != pkId) {

                FieldTip nameFieldTip = ApproveSettingHelper.showValidateTip(false, exitMeg, "name");
                this.getView().showFieldTip(nameFieldTip);
                this.getView().showErrorNotification(ResManager.loadKDString("“名称”已存在，请修改。", "CalApproveBillTplTips_1",
                        "swc-hsas-formplugin", new Object[0]));
                nameFieldTip = ApproveSettingHelper.showValidateTip(true, null, "name");
                this.getView().showFieldTip(nameFieldTip);
                return true;
            }
        }
        return false;
    }

    /**
     * 审批概览页校验
     *
     * @return 校验结果
     */
    private boolean pageTwoValidate() {
        DynamicObjectCollection ovDyCollection = this.getModel().getEntryEntity("overviewentryentity");
        int row = 0;
        // Rows are checked in order and the first missing field stops the check; display name is
        // checked before field type, and field type before value type.
        for (DynamicObject ovDy : ovDyCollection) {
            row++;
            if (StringUtils.isEmpty(ovDy.getString("displayname"))) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("请填写“审批概览字段设置.显示名称”第%s行。", "CalApproveBillTplTips_4",
                                "swc-hsas-formplugin", new Object[0]), row));
                return true;
            } else if (StringUtils.isEmpty(ovDy.getString("fieldtype"))) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("请填写“审批概览字段设置.取值字段”第%s行。", "CalApproveBillTplTips_5",
                                "swc-hsas-formplugin", new Object[0]), row));
                return true;
            } else if (StringUtils.isEmpty(ovDy.getString("valuetype"))) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("请填写“审批概览字段设置.取值方式”第%s行。",
                                "CalApproveBillTplTips_6", "swc-hsas-formplugin", new Object[0]),
                        row));
                return true;
            }
        }
        return false;
    }

    /**
     * 审批流程设置校验
     *
     * @return 校验结果
     */
    private boolean pageThreeValidate() {
        DynamicObjectCollection schemeCollection = this.getModel().getEntryEntity("schemeentryentity");
        // At least one approval view is required; the default and special rules are checked
        // separately by checkRuleEntry.
        if (schemeCollection.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请设置至少一个审批视图。", "CalApproveBillTplTips_14", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 删除审批概览校验
     *
     * @return 校验结果
     */
    private boolean deleteOverViewValidate() {
        boolean isDeleteSys = false;
        EntryGrid ovEntry = this.getView().getControl("overviewentryentity");
        // No selection returns false, which cancels the "deleteoverview" operation.
        int[] selectRows = ovEntry.getSelectRows();
        if (null == selectRows || 0 == selectRows.length) {
            this.showNotSelectedTips();
            return false;
        } else {
            DynamicObjectCollection ovEntity = this.getModel().getEntryEntity("overviewentryentity");
            // The map turns the selected indexes into rows and drops any index selected twice.
            Map<Integer, DynamicObject> ovMap = new HashMap<>(16);
            for (int row : selectRows) {
                ovMap.put(row, ovEntity.get(row));
            }
            List<Integer> deleteRows = new ArrayList<>(10);
            for (Map.Entry<Integer, DynamicObject> entry : ovMap.entrySet()) {
                // Rows with datasource "2" are deleted here; any other selected row only sets the
                // flag, and the operation is then cancelled with a tip.
                if (StringUtils.equals("2", entry.getValue().getString("datasource"))) {
                    deleteRows.add(entry.getKey());
                } else {
                    isDeleteSys = true;
                }
            }
            if (CollectionUtils.isNotEmpty(deleteRows)) {
                int[] delRows = deleteRows.stream().mapToInt(Integer::valueOf).toArray();
                this.getModel().deleteEntryRows("overviewentryentity", delRows);
            }
            if (isDeleteSys) {
                this.getView().showTipNotification(ResManager.loadKDString("系统预置数据不允许删除。", "CalApproveBillTplTips_2", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
    }

    /**
     * 获取共享提示
     *
     * @return 提示内容
     */
    private String getShareTips() {
        return ResManager.loadKDString("共享后，其他用户可复制引用最新的模板信息，且不受该模板的变更所影响。确定继续？", "CalApproveBillTplTips_10", "swc-hsas-formplugin", new Object[0]);
    }

    /**
     * 显示未选择提示
     */
    private void showNotSelectedTips() {
        this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CalApproveBillTplTips_7", "swc-hsas-formplugin", new Object[0]));
    }

    /**
     * 修改名称 影响联动
     */
    private void modifySchemeEffect(long schemeId, String schemeName) {
        // row follows the special row index alongside the for-each loop, so each child grid
        // refresh applies to that parent row.
        int row = 0;
        // 修改特殊分录中的视图名称
        DynamicObjectCollection specialEntryEntity = this.getModel().getEntryEntity("specialentryentity");
        for (DynamicObject specialDy : specialEntryEntity) {
            this.getModel().setEntryCurrentRowIndex("specialentryentity", row++);
            DynamicObjectCollection apvSpecialEntryEntity = specialDy.getDynamicObjectCollection("approvespecialruleentity");
            DynamicObjectCollection ageSpecialEntryEntity = specialDy.getDynamicObjectCollection("agentspecialruleentity");
            if (CollectionUtils.isNotEmpty(apvSpecialEntryEntity)) {
                for (int i = 0; i < apvSpecialEntryEntity.size(); i++) {
                    // Child rows refer to the view by id, so only rows whose id matches get the
                    // new name.
                    if (schemeId == apvSpecialEntryEntity.get(i).getLong("apvspecialschentry")) {
                        apvSpecialEntryEntity.get(i).set("apvspecialschename", schemeName);
                    }
                }
                getView().updateView("approvespecialruleentity");
            }
            if (CollectionUtils.isNotEmpty(ageSpecialEntryEntity)) {
                for (int i = 0; i < ageSpecialEntryEntity.size(); i++) {
                    if (schemeId == ageSpecialEntryEntity.get(i).getLong("agespecialschentry")) {
                        ageSpecialEntryEntity.get(i).set("agespecialschename", schemeName);
                    }
                }
                getView().updateView("agentspecialruleentity");
            }

        }

        // The helper rebuilds the special rows after their child rows were renamed.
        ApproveSettingHelper.initSpecialEntity(getView(), specialEntryEntity);
    }

    /**
     * 删除视图影响联动
     */
    private void deleteSchemeEffect(DynamicObjectCollection defaultEntryEntity, IDataModel model, long schemeId) {
        // 联动删除默认
        if (CollectionUtils.isNotEmpty(defaultEntryEntity)) {
            // Only the last default row with this view id is deleted; addShowColumn skips views
            // that already have a row, so that path adds at most one row per view.
            int deleteDefaultRow = -1;
            for (int i = 0; i < defaultEntryEntity.size(); i++) {
                if (schemeId == defaultEntryEntity.get(i).getLong("defaultschemeentry")) {
                    deleteDefaultRow = i;
                }
            }
            if (-1 != deleteDefaultRow) {
                model.deleteEntryRow("defaultruleentity", deleteDefaultRow);
            }
            this.getView().updateView("defaultruleentity");
        }
        // 联动删除特殊
        int row = 0;
        DynamicObjectCollection specialEntryEntity = this.getModel().getEntryEntity("specialentryentity");
        for (DynamicObject specialDy : specialEntryEntity) {
            // The current special row is set before its children are deleted, because
            // deleteEntryRows on a child entry acts on the current parent row.
            this.getModel().setEntryCurrentRowIndex("specialentryentity", row++);
            DynamicObjectCollection apvSpecialEntryEntity = specialDy.getDynamicObjectCollection("approvespecialruleentity");
            DynamicObjectCollection ageSpecialEntryEntity = specialDy.getDynamicObjectCollection("agentspecialruleentity");
            Set<Integer> deleteApvSpecialRows = new HashSet<>(16);
            Set<Integer> deleteAgeSpecialRows = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(apvSpecialEntryEntity)) {
                for (int i = 0; i < apvSpecialEntryEntity.size(); i++) {
                    if (schemeId == apvSpecialEntryEntity.get(i).getLong("apvspecialschentry")) {
                        deleteApvSpecialRows.add(i);
                    }
                }
                if (CollectionUtils.isNotEmpty(deleteApvSpecialRows)) {
                    // The sets gather matching child indexes, which are removed in one call per
                    // child entry.
                    int[] delApvSpecialRows = deleteApvSpecialRows.stream().mapToInt(Integer::intValue).toArray();
                    model.deleteEntryRows("approvespecialruleentity", delApvSpecialRows);
                    this.getView().updateView("approvespecialruleentity");
                }
            }
            if (CollectionUtils.isNotEmpty(ageSpecialEntryEntity)) {
                for (int i = 0; i < ageSpecialEntryEntity.size(); i++) {
                    if (schemeId == ageSpecialEntryEntity.get(i).getLong("agespecialschentry")) {
                        deleteAgeSpecialRows.add(i);
                    }
                }
                if (CollectionUtils.isNotEmpty(deleteAgeSpecialRows)) {
                    int[] delAgeSpecialRows = deleteAgeSpecialRows.stream().mapToInt(Integer::intValue).toArray();
                    model.deleteEntryRows("agentspecialruleentity", delAgeSpecialRows);
                    this.getView().updateView("agentspecialruleentity");
                }
            }
        }
        // The helper refreshes the special rows before the emptiness check below reads them.
        ApproveSettingHelper.initSpecialEntity(this.getView(), specialEntryEntity);
        // 删除未选取审批视图的特殊规则分录
        DynamicObjectCollection specialEntry = this.getModel().getEntryEntity("specialentryentity");
        Set<Integer> deleteSpecialRows = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(specialEntry)) {
            for (int i = 0; i < specialEntry.size(); i++) {
                // A special row whose approval view list is now empty is removed; rows that still
                // have approval views stay even if their agent list became empty.
                if (CollectionUtils.isEmpty(specialEntry.get(i).getDynamicObjectCollection("approvespecialruleentity"))) {
                    deleteSpecialRows.add(i);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(deleteSpecialRows)) {
            int[] delSpecialRows = deleteSpecialRows.stream().mapToInt(Integer::intValue).toArray();
            model.deleteEntryRows("specialentryentity", delSpecialRows);
            this.getView().updateView("specialentryentity");
            // Removing rows leaves gaps in the order, so executeseq is renumbered from seq.
            this.updateSeq("deletespecialentry");
        }
    }
}
