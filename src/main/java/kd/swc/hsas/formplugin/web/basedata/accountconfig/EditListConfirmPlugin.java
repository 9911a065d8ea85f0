/*
 * Serves as a confirmation dialog for list edits: the caller passes text and flags as custom
 * parameters, and confirming sends a result back to the parent. beforeBindData writes the context
 * text into the model and shows or hides the title and the radio field. doYes echoes the caller's
 * id, reports the radio field's value as isIgnore, and then closes the dialog.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 列表编辑确认框
 */
public class EditListConfirmPlugin extends AbstractFormPlugin {

    private static final String CONTEXT = "context";
    private static final String BTN_OK = "btnyes";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            case BTN_OK:
                doYes();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        String context= (String) params.get(CONTEXT);
        // Both flags are used directly as visibility, so true shows the control and false hides
        // it.
        Boolean isRadioField = (Boolean) params.get("isRadioField");
        Boolean isFtitle = (Boolean) params.get("isFtitle");
        this.getModel().setValue(CONTEXT,context );
        this.getView().setVisible(isFtitle, "ftitle");
        this.getView().setVisible(isRadioField, "radiofield");
        
    }
    
    private void doYes() {
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
        
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        returnData.put("isOk", Boolean.TRUE);
        // The id comes back unchanged from the caller's custom parameters, next to whatever the
        // radio field holds at the moment of confirming.
        returnData.put("id", params.get("id"));
        returnData.put("isIgnore", this.getModel().getValue("radiofield"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
