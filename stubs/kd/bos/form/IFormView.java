// Stand-in for the host platform's form view: the model, controls, page cache and what the user sees.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares the form view mostly as abstract methods; the few default ones only build a root
 * control, forward to another method or write failed field tips to the journal.
 */
public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getMainView();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener callback);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showErrMessage(String message, String title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callback);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callback);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callback, Map<Integer, String> buttons);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callback, Map<Integer, String> buttons);

    void showOperationResult(OperationResult result);

    void showLoading(Object text);

    void hideLoading();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    void close();

    void sendFormAction(IFormView view);

    void refresh();

    void cacheFormShowParameter();

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void download(String url);

    void openUrl(String url);

    /** Registers controls built at run time so getControl finds them. */
    void createControlIndex(java.util.List<kd.bos.form.control.Control> controls);

    /** Keys of controls a plug-in supplies itself (through onGetControl). */
    default void addCustomControls(String... keys) {
    }

    /** A confirm whose answer carries the given custom value back. */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callback,
        Map<Integer, String> buttons, String customValue);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callback);

    /** A message box whose closing is answered through the callback. */
    default void showMessage(String message, MessageTypes type, ConfirmCallBackListener callback) {
        showMessage(message, null, type, MessageBoxOptions.OK, callback);
    }

    /** The form's root container, keyed by the form id. */
    default kd.bos.form.control.Control getRootControl() {
        kd.bos.form.container.FormRoot root = new kd.bos.form.container.FormRoot();
        root.setKey(getFormShowParameter().getFormId());
        root.setView(this);
        return root;
    }

    /**
     * In this stub a failed tip is only written to the journal and a successful one is ignored;
     * nothing is shown at the field, unlike the platform.
     */
    default void showFieldTip(kd.bos.form.FieldTip tip) {
        if (!tip.isSuccess()) {
            host.Journal.log("fieldTip " + tip);
        }
    }

    default void showFieldTips(java.util.List<kd.bos.form.FieldTip> tips) {
        tips.forEach(this::showFieldTip);
    }
}
