/*
 * Wraps the employment and position form in an add-new dialog. Before binding, it opens that form
 * in ADDNEW status inside the "empposinfoflex" container, passes it the person id, and caches the
 * child's page id so the save click can find the child view. Save first runs the person's
 * salary-parameter check, then invokes "selfsave" on the child. On success it returns true to the
 * parent, closes, and shows a success tip two levels up. Closing with unsaved changes asks for
 * confirmation; choosing to exit sets an "afterconfirm" cache flag and closes again, so the second
 * beforeClosed pass lets the close through.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.person.EmpPosInfoSyncHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Desc 雇佣及任职信息新增插件
 */
public class EmpPosInfoAddNewPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_empposinfo");
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The child form is embedded in this form's empposinfoflex container rather than opened as
        // a separate window.
        showParameter.getOpenStyle().setTargetKey("empposinfoflex");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        IFormView formView = this.getView();
        String personId = (String) formView.getFormShowParameter().getCustomParam("personid");
        showParameter.setCustomParam("personid",personId);
        showParameter.setCustomParam("permission","0=KX5+RHU1BF");
        SWCPageCache pageCache = new SWCPageCache(formView);
        // The page id is stored before showForm; click reads it back to reach the child view.
        pageCache.put("empposinfoflex", showParameter.getPageId());
        formView.showForm(showParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the "save" control so that click receives it.
        this.addClickListeners("save");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        CheckResult checkResult=PersonSalaryParamCheckHelper.getCheckResult( (String) this.getView().getFormShowParameter().getCustomParam("personid"));
        // Shows a tip when the check fails; the operation is not cancelled here.
        if(!checkResult.isPass()){
            this.getView().showTipNotification(checkResult.getMessage());
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "save":
                IFormView formView = this.getView();
                CheckResult checkResult=PersonSalaryParamCheckHelper.getCheckResult( (String) this.getView().getFormShowParameter().getCustomParam("personid"));
                // The check is repeated on click, and a failure returns before the child save
                // runs.
                if(!checkResult.isPass()){
                    formView.showTipNotification(checkResult.getMessage());
                    return;
                }
                SWCPageCache pageCache = new SWCPageCache(formView);
                String empPosInfoPageId = pageCache.get("empposinfoflex", String.class);
                IFormView empPosInfoFormView = this.getView().getView(empPosInfoPageId);
                // Saving happens in the child form; this dialog only supplies the button.
                OperationResult opResult = empPosInfoFormView.invokeOperation("selfsave");
                if(!opResult.isSuccess()){
                    // On failure the dialog stays open with the operation result shown.
                    formView.showOperationResult(opResult);
                    break;
                }
                // 保存成功
                formView.returnDataToParent(true);
                formView.close();
                // 提示保存成功
                IFormView parentFormView = formView.getParentView().getParentView();
                parentFormView.showSuccessNotification(ResManager.loadKDString("保存成功","EmpPosInfoAddNewPlugin_0", "swc-hsas-formplugin", new Object[0]));

                // 更新父页面
                formView.sendFormAction(parentFormView);
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean isContinueClose = pageCache.get("afterconfirm", Boolean.class);
        // The flag is set in confirmCallBack when the user chose to exit; it is removed so that a
        // later close asks again.
        if (null != isContinueClose && isContinueClose) {
            pageCache.remove("afterconfirm");
            // 继续关闭
        } else { // 弹出是否离开本页面的提示
            IFormView view = getView();
            // dataDesc describes the detected changes; an empty value means nothing changed, and
            // the close proceeds without a prompt.
            String dataDesc = EmpPosInfoSyncHelper.getDataChangeDesc(view, pageCache);
            
            if (!SWCStringUtils.isEmpty(dataDesc)) {
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SalaryFileAddNewPlugin_1", "swc-hsas-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SalaryFileAddNewPlugin_2", "swc-hsas-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SalaryFileAddNewPlugin_3", "swc-hsas-formplugin", new Object[0]);
                // Turns literal backslash-r backslash-n sequences in the resource text into real
                // line breaks; a blank message is kept as is.
                msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                getView().showConfirm(msg, dataDesc,
                        options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
                // Cancels this close; the actual close is invoked again from confirmCallBack.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            // 继续关闭
            case "continue_close":
                // Only Yes, labelled as exiting directly, closes the form; Cancel returns to
                // editing with nothing changed.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put("afterconfirm", Boolean.TRUE);
                    this.getView().invokeOperation("close");
                }
                break;
        }
    }
}
