/*
 * Confirmation dialog shown before approval bills are generated from calculation records. It
 * writes a message with the total, eligible and excluded record counts into the msg field, and its
 * OK button hands a small map back to the opening form and then closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>核算-生成审核单
 *
 * @desc 生成审核单
 */
public class CalApproveBillCreatePlugin extends AbstractFormPlugin {

    /**
     * 确认按钮
     */
    private static final String BTN_OK = "btnyes";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered, so click reacts to no other control.
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        // The three counts arrive as Integer custom parameters from the opening form and fill the
        // %d placeholders in order; for example, 10, 7 and 3 give a message about 10 records, 7
        // eligible and 3 excluded.
        Integer totalSize = (Integer) params.get("totalSize");
        Integer matchSize = (Integer) params.get("matchSize");
        Integer notMatchSize = (Integer) params.get("notMatchSize");
        String title = ResManager.loadKDString("共%d条核算记录，%d条核算状态为审批不通过或已审核，可生成审批单。%d条不符合条件，将为您自动排除。是否继续？",
                "CalApproveBillCreatePlugin_1", "swc-hsas-formplugin");
        String titleMessage = String.format(title, totalSize, matchSize, notMatchSize);
        this.getModel().setValue("msg", titleMessage);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                //返回结果给列表
                Map<String, String> returnData = Maps.newHashMapWithExpectedSize(16);
                // The parent recognises a confirmation by an operakey entry equal to btnyes;
                // closing the dialog any other way returns nothing from this plugin.
                returnData.put("operakey", BTN_OK);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
        }
    }
}
