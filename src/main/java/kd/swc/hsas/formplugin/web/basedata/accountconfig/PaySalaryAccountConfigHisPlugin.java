/*
 * Edit-form logic for a pay-account configuration whose entry grid "entryentity" has one child
 * rule page per row, opened and read back through PaySalarySettingHelper. On bind it hides ten
 * flex panels and opens one child page for each row. On save or "donothing_confirmchange" it
 * writes child-page data back into the model and hands the operation a JSON row map as "dataMap".
 * The page-cache key "is_close" links the handlers: a successful operation or a Yes on the close
 * prompt sets it, so the next close is let through, and beforeClosed consumes it. Without that
 * key, closing checks model and child-page changes and shows a prompt whose answers arrive in
 * confirmCallBack.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.io.IOException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 薪资账套配置历史数据维护插件
 **/
public class PaySalaryAccountConfigHisPlugin extends SWCDataBaseEdit {

    // 打印日志
    private Log log = LogFactory.getLog(PaySalaryAccountConfigHisPlugin.class);

    private static final String FORM_NUM = "formNum";
    private static final String PAGE_IDS = "pageIds";

    // 添加配置按钮
    private static final String BTN_ADD_CFG = "btn_add_config";


    // 忽略提示
    private static final String IGNORE_CONFIRM = "1";

    /**
     * Used as the key into the interaction confirm results, where "donothing_confirmchange" reads
     * the user's answer for this validator.
     */
    private String getInteractionSponore() {
        return "kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisEffectOp";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The add-config button reaches click() only because its listener is registered here.
        addClickListeners(BTN_ADD_CFG);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus op = this.getView().getFormShowParameter().getStatus();
        this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap1", "flexpanelap2", "flexpanelap3", "flexpanelap4", "flexpanelap5", "flexpanelap6", "flexpanelap7",
                "flexpanelap8", "flexpanelap9", "flexpanelap10" });
        // Child pages are opened only in VIEW, EDIT and ADDNEW status; any other status leaves the
        // panels hidden and opens no child page.
        switch (op) {
            case VIEW: // 查看状态
            case EDIT:// 编辑状态
            case ADDNEW:// 新增状态
                int rowCount = getModel().getEntryRowCount("entryentity");
                for (int i = 0; i < rowCount; i++) {
                    // Builds a DTO from model row i and opens its rule page; an IOException is
                    // only logged, and the loop carries on with the next row.
                    PaySalAccountConfigDTO paySalaryDycDTO = PaySalarySettingHelper.setFormDataToChildPage(i, getModel());
                    try {
                        PaySalarySettingHelper.showPageConfigRuleForm(getView(), paySalaryDycDTO);
                    } catch (IOException exception) {
                        log.error("JSON to String error", exception);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                int rowNum = this.getModel().getEntryRowCount("entryentity");

                // The helper works out the indexes to delete from the current row count, and the
                // rows are removed before child-page data is written back in the steps below.
                this.getModel().deleteEntryRows("entryentity", PaySalarySettingHelper.getDeleteRowIndexes(rowNum));
                // step1:规则的子页面表单获取；
                Map<Integer, PaySalAccountConfigDTO> childPageMap = PaySalarySettingHelper.getChildFormView(getView());
                // step2:表单数据的保存
                Map<Integer, Integer> mapNum = PaySalarySettingHelper.editRuleDataRow(getModel(), getView(), childPageMap);
                // step3:保存到基础模型数据里面，用于后续的确认
                PaySalarySettingHelper.setRuleDataToBaseData(getModel(), childPageMap);
                try {
                    // If the map cannot be turned into JSON, the error is only logged and the save
                    // goes ahead without a "dataMap" variable.
                    operate.getOption().setVariableValue("dataMap", SWCJSONUtils.toString(mapNum));
                } catch (IOException e) {
                    log.error("JSON to String error", e);
                }
                break;
            case "donothing_confirmchange":// 生效提示框点是后，不执行任何事情的操作；
                // 获取子页面的变更数据，用于模型数据的记录
                Map<Integer, PaySalAccountConfigDTO> chidPageMap = PaySalarySettingHelper.getChildFormView(getView());
                // Does the same collect, write and store steps as save, but no rows are deleted
                // first.
                Map<Integer, Integer> mapAuditNum = PaySalarySettingHelper.editRuleDataRow(getModel(), getView(), chidPageMap);
                PaySalarySettingHelper.setRuleDataToBaseData(getModel(), chidPageMap);
                try {
                    operate.getOption().setVariableValue("dataMap", SWCJSONUtils.toString(mapAuditNum));
                } catch (IOException e) {
                    log.error("JSON to String error", e);
                }
                // 根据交互确认结果决定忽略校验或取消操作
                String confirmResultString = operate.getOption().getVariableValue("interactionconfirmresult", "");
                InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
                // If there is no answer for this key, the operation goes ahead unchanged; "Yes"
                // sets ignoreValidate to "1", and any other answer cancels the operation.
                if (confirmResult.getResults().containsKey(getInteractionSponore())) {
                    String result = confirmResult.getResults().get(getInteractionSponore());
                    if ("Yes".equals(result)) {
                        operate.getOption().setVariableValue("ignoreValidate", IGNORE_CONFIRM);
                    } else {
                        beforeDoOperationEventArgs.setCancel(true);
                    }
                }
                break;
            case "updatedata":
                // "updatedata" only delegates to the helper; the other keys fall through
                // untouched.
                PaySalarySettingHelper.updateFormData(getView());
                break;
            default:
                break;

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                // On success, "is_close" is set so that the close that follows is not stopped by
                // the change check in beforeClosed; on failure, the helper is given the result to
                // replay the operation.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    pageCache.put("is_close", Boolean.TRUE);
                } else {
                    PaySalarySettingHelper.replayOperation(afterDoOperationEventArgs.getOperationResult(), operateKey, getView(), this);
                }
                break;
            case "donothing_confirmchange":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    pageCache.put("is_close", Boolean.TRUE);
                    // 如果生效的不失败，则允许发送给子页面进行子页面的锁屏；
                    PaySalarySettingHelper.sendLockInfoToChildPage(Boolean.TRUE, getView());
                } else {
                    PaySalarySettingHelper.replayOperation(afterDoOperationEventArgs.getOperationResult(), operateKey, getView(), this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BTN_ADD_CFG:
                try {
                    // Passes null in place of a row DTO, unlike the per-row calls made while
                    // binding.
                    PaySalarySettingHelper.showPageConfigRuleForm(getView(), null);
                } catch (IOException e) {
                    log.error("JSON to String error", e);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean isContinueClose = pageCache.get("is_close", Boolean.class);
        // The flag is removed as soon as it is read, so it lets through only one close.
        if (null != isContinueClose && isContinueClose) {
            pageCache.remove("is_close");
        } else {
            IDataModel dataModel = getModel();
            IFormView view = this.getView();
            String desc = "";
            // 判断引入的规则数据是否发生变化；
            if (dataModel.getDataChanged()) {
                desc = dataModel.getChangeDesc();
                // "..." in the change description becomes a space before the helper merges it with
                // the child-page changes.
                desc = desc.replace("...", " ");
            }
            try {
                // 拿去验证规则的发生变化没有
                Map<String, Object> mapChange = PaySalarySettingHelper.getChildFormChangeDesc(desc, view);
                Boolean isChange = (Boolean) mapChange.get("isChange");
                // && binds tighter than ||, so a child-page change alone brings up the prompt even
                // when isCheckDataChange() is false; with isChange false, both the check flag and
                // the model's dirty state are needed.
                if (e.isCheckDataChange() && dataModel.getDataChanged() || isChange) {
                    // 数据变了，弹出修改提示框
                    desc = mapChange.get("desc").toString();
                    PaySalarySettingHelper.showChangeForm(view, this, desc);
                    // The close is cancelled here; it resumes only through the "continue_close"
                    // callback.
                    e.setCancel(true);
                }
            } catch (KDException exception) {
                // A KDException from the helper also cancels the close, and the user is asked to
                // wait and retry.
                e.setCancel(true);
                view.showTipNotification(ResManager.loadKDString("请等待页面加载完毕重试。", "PersonAddNewPlugin_5", "swc-hsas-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 提示框回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "continue_close":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put("is_close", Boolean.TRUE);
                    // Sets the flag and clears the dirty state before invoking close, so the
                    // beforeClosed that follows takes the early branch.
                    getModel().setDataChanged(false);
                    getView().invokeOperation("close");
                }
                break;
            case "continue_save":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // Only a Yes replays save or audit through the helper; any other answer does
                    // nothing.
                    PaySalarySettingHelper.replayOperation("save", getView());
                }
                break;
            case "continue_audit":
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    PaySalarySettingHelper.replayOperation("audit", getView());
                }
                break;
            default:
                break;
        }
    }
}
