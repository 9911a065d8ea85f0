/*
 * A confirmation dialog that shows the text passed in the "message" custom parameter. It returns
 * the clicked button to the parent as an "option" value of add, import or cancel, then closes.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 确认对话框：将所选操作（新增、引入、取消）返回给父页面
 */
public class SalaryConfirmPlugin extends AbstractFormPlugin {
    private static final String KEY_ADD = "btnadd";
    private static final String KEY_IMPORT = "btnimport";
    private static final String KEY_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_ADD, KEY_IMPORT, KEY_CANCEL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String message = (String) this.getView().getFormShowParameter().getCustomParam("message");
        Label messageLabel = (Label) this.getControl("message");
        messageLabel.setText(message);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        // The map holds at most the single "option" entry.
        Map<String, String> returnData = new HashMap<>(1);
        switch (key) {
            case KEY_ADD:
                returnData.put("option", "add");
                break;
            case KEY_IMPORT:
                returnData.put("option", "import");
                break;
            case KEY_CANCEL:
                returnData.put("option", "cancel");
                break;
            // Any other key returns an empty map, and the dialog still closes.
            default:
                break;
        }
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

}
