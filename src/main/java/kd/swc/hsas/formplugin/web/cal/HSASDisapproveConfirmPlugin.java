/*
 * Shows a confirmation dialog with five counts and a checkbox, then reports the checkbox choice
 * back to the form that opened it. Before data binding, each count is copied from the show
 * parameters into the model field of the same key, and any count the caller did not pass becomes
 * 0. Clicking confirm returns a one-entry map under the key "isDelPayDetail" to the parent view
 * and then closes the dialog.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HSASDisapproveConfirmPlugin extends AbstractFormPlugin {
    /**
     * Each key names both the custom parameter read from the show parameters and the model field
     * it is copied into.
     */
    private static final String LBL_TOTAL = "totalnum";
    private static final String LBL_SUCCESS = "successnum";
    private static final String LBL_WARNING = "warningnum";
    private static final String LBL_FAIL = "failnum";
    private static final String LBL_RELEASENUM = "releasenum";
    private static final String LBL_CHECKBOX = "checkbox";

    // 事件
    private static final String BTN_OK = "confirm";
    private static final String BTN_CANCEL = "cancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm control gets a click listener here, so click handles just that key and
        // lets any other source fall through to the empty default.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        if (param != null){
            Object total = param.getCustomParam(LBL_TOTAL);
            Object success = param.getCustomParam(LBL_SUCCESS);
            Object warning = param.getCustomParam(LBL_WARNING);
            Object fail = param.getCustomParam(LBL_FAIL);
            Object releasenum = param.getCustomParam(LBL_RELEASENUM);
            // A missing parameter shows as 0: for example, a caller that passes only totalnum=10
            // gets 10 in totalnum and 0 in the other four fields.
            this.getModel().setValue(LBL_TOTAL, total == null?0:total);
            this.getModel().setValue(LBL_SUCCESS, success == null?0:success);
            this.getModel().setValue(LBL_WARNING, warning == null?0:warning);
            this.getModel().setValue(LBL_FAIL, fail == null?0:fail);
            this.getModel().setValue(LBL_RELEASENUM, releasenum == null?0:releasenum);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch(key){
            case BTN_OK:
                Map<String, Boolean> returnData = Maps.newHashMapWithExpectedSize(16);
                Object isDelPayDetail =  this.getModel().getValue(LBL_CHECKBOX);
                // An unset checkbox maps to false, so the parent always finds a Boolean under
                // isDelPayDetail; a set value is cast, so it must already be a Boolean.
                if(isDelPayDetail != null){
                    returnData.put("isDelPayDetail",(Boolean) isDelPayDetail);
                }else {
                    returnData.put("isDelPayDetail",false);
                }
                // The data is handed to the parent before close, so the parent's close callback
                // can read the flag.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
