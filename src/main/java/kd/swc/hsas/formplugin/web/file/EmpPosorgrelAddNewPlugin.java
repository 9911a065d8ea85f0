/*
 * Hosts the add-new flow for an employee position. beforeBindData embeds hsas_empposorgrel in
 * ADDNEW status in empposinfoflex and caches its page id. Clicking save first runs the person's
 * salary-plan check, then invokes selfsave on the cached embedded page. On success it returns true
 * to the parent, closes, and shows a success notice two views up. Closing without saving asks for
 * confirmation when EmpPosInfoSyncHelper reports changes; a Yes answer sets the afterconfirm flag
 * and re-invokes close, which beforeClosed then lets through once.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.person.EmpPosInfoSyncHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 员工任职新增员工任职及员工任职明细
 */
public class EmpPosorgrelAddNewPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 嵌入子页面，新增员工任职
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_empposorgrel");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setTargetKey("empposinfoflex");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);

        IFormView formView = this.getView();
        // The embedded form's plugins read personid and salaryfileid from their own custom params,
        // so both ids are forwarded here.
        showParameter.setCustomParam("personid", formView.getFormShowParameter().getCustomParam("personid"));
        showParameter.setCustomParam("salaryfileid", formView.getFormShowParameter().getCustomParam("salaryifileid"));

        SWCPageCache pageCache = new SWCPageCache(formView);
        // The page id must be cached before any save, because click finds the embedded view only
        // through this key.
        pageCache.put("empposinfoflex", showParameter.getPageId());
        formView.showForm(showParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives events from the save control.
        this.addClickListeners(new String[] { "save" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "save":
                IFormView formView = this.getView();
                // 获取薪资方案检查结果
                CheckResult checkResult = PersonSalaryParamCheckHelper
                        .getCheckResult((String) this.getView().getFormShowParameter().getCustomParam("personid"));
                // 检查不通过时不允许保存
                if (!checkResult.isPass()) {
                    // A failed check blocks the save before the embedded page is touched at all.
                    formView.showTipNotification(checkResult.getMessage());
                    return;
                }
                SWCPageCache pageCache = new SWCPageCache(formView);
                String empPosInfoPageId = pageCache.get("empposinfoflex", String.class);
                IFormView empPosInfoFormView = this.getView().getView(empPosInfoPageId);
                // 调用嵌入的员工任职页面保存
                OperationResult opResult = empPosInfoFormView.invokeOperation("selfsave");
                // EmpPosorgrelEmbedPageControlEdit handles selfsave in afterDoOperation, saving
                // the position and its detail and marking the operation result failed on any
                // error.
                if (!opResult.isSuccess()) {
                    formView.showOperationResult(opResult);
                    // On failure the errors are shown and the form stays open for correction.
                    break;
                }
                formView.returnDataToParent(Boolean.TRUE);
                formView.close();
                // The notice goes to the view two levels up, since this form was closed in the
                // previous step.
                IFormView parentFormView = formView.getParentView().getParentView();
                parentFormView.showSuccessNotification(ResManager.loadKDString("保存成功", "EmpPosorgrelAddNewPlugin_0", "swc-hsas-formplugin"));
                formView.sendFormAction(parentFormView);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // afterconfirm is set only by confirmCallBack after a Yes answer; removing it here means
        // the flag lets exactly one close through without a prompt.
        Boolean isContinueClose = pageCache.get("afterconfirm", Boolean.class);
        if (null != isContinueClose && isContinueClose) {
            pageCache.remove("afterconfirm");
        } else {
            IFormView view = this.getView();
            // Changes are checked only when isPageAlraedyLoad returns true; otherwise the close
            // goes ahead with no prompt.
            if (this.isPageAlraedyLoad(view, pageCache)) {
                String dataDesc = EmpPosInfoSyncHelper.getDataChangeDesc(view, pageCache);
                // 存在数据变更描述
                if (!SWCStringUtils.isEmpty(dataDesc)) {
                    ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", this);
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                            ResManager.loadKDString("返回编辑", "SalaryFileAddNewPlugin_1", "swc-hsas-formplugin"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("直接退出", "SalaryFileAddNewPlugin_2", "swc-hsas-formplugin"));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n"
                            + "若不保存，将丢失这些更改。", "SalaryFileAddNewPlugin_3", "swc-hsas-formplugin");
                    // Replaces any literal backslash-r-backslash-n sequences in the loaded text
                    // with real line breaks.
                    msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                    // Cancel is labelled to return to editing and Yes to exit directly; the
                    // continue_close callback id routes the answer to confirmCallBack.
                    getView().showConfirm(msg, dataDesc, options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
                    // Cancelling keeps the form open while the dialog waits; the real close
                    // happens later through confirmCallBack.
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * Returns true only when reading the data entity of the child view cached under
     * empposinfoentflex throws KDException; a missing child view or a successful read both return
     * false.
     */
    private boolean isPageAlraedyLoad(IFormView view, SWCPageCache pageCache) {
        String empPosInfoEntPageId = pageCache.get("empposinfoentflex", String.class);
        // 访问明细嵌入页面数据时抛出异常则返回true
        try {
            IFormView childView = view.getView(empPosInfoEntPageId);
            if (null != childView) {
                childView.getModel().getDataEntity();
            }
            return false;
        }
        catch (KDException exception) {
            return true;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "continue_close":
                // Only Yes proceeds; Cancel leaves the form open with its edits intact.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put("afterconfirm", Boolean.TRUE);
                    // Invoking close re-enters beforeClosed, where the flag just set skips the
                    // change prompt.
                    this.getView().invokeOperation("close");
                }
                break;
            default:
                break;
        }
    }
}
