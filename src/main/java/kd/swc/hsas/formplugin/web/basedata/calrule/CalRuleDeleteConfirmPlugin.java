/*
 * A confirmation dialog for deletion. beforeBindData fills a label and count fields from custom
 * parameters set by the page that opened it. Clicking the confirm button returns the two checkbox
 * values to that page and closes the dialog. The click reaches click only because registerListener
 * registers BTN_OK.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalRuleDeleteConfirmPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 根据传入参数展示删除确认信息
        FormShowParameter param = this.getView().getFormShowParameter();
        // The opener must pass these parameters as Integer and String, because they are cast
        // directly.
        Integer totalCount = (Integer) param.getCustomParam("totalCount");
        Integer successnum = (Integer) param.getCustomParam("successNum");
        Integer formulaWarningNum = (Integer) param.getCustomParam("formulaWarningNum");
        Integer groupWarningNum = (Integer) param.getCustomParam("groupWarningNum");
        String pageFlag = (String) param.getCustomParam("pageFlag");

        Label label = (Label) this.getControl("labelap6");
        String msg = ResManager.loadKDString("你已选中%s条记录，其中：", "CalRuleDeleteConfirmPlugin_0", "swc-hsas-formplugin", new Object[0]);
        label.setText(String.format(msg, totalCount));
        // 薪酬项目的引用关系统计
        this.getModel().setValue("successnum", successnum);
        this.getModel().setValue("formulawarningnum", formulaWarningNum);
        // When opened from hsas_calitemgroup, the group panel is hidden and groupwarningnum is not
        // set.
        if (SWCStringUtils.equals(pageFlag, "hsas_calitemgroup")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap6"});
        } else {
            this.getModel().setValue("groupwarningnum", groupWarningNum);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case BTN_OK:
                // 复选框选中的值
                Map<String, Boolean> returnData = new HashMap<>(16);
                Boolean isFormulaDependSItem = (Boolean) this.getModel().getValue("checkbox1");
                Boolean isCalItemGroupSItem = (Boolean) this.getModel().getValue("checkbox11");
                returnData.put("isFormulaDependSItem", isFormulaDependSItem);
                returnData.put("isCalItemGroupSItem", isCalItemGroupSItem);
                // Data is returned before close, so the parent receives it when the dialog closes.
                this.getView().returnDataToParent(returnData);
                // 关闭当前页面
                this.getView().close();
                break;
            default:
                break;
        }

    }
}
