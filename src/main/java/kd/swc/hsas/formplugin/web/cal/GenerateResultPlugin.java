/*
 * Fills a result form from its show parameters: the title label, the row count and start date
 * fields, and HTML content from "msg". When "operationResult" is true, the "flexpanelap5" panel is
 * hidden.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 生成结果界面
 */
public class GenerateResultPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject event) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Label label = this.getControl("head");
        label.setText((String)parameter.getCustomParam("title"));
        this.getModel().setValue("rowcount", parameter.getCustomParam("rowcount"));
        this.getModel().setValue("startdate", parameter.getCustomParam("startDate"));
        // The parameter is cast to Boolean and unboxed, so it must be present whenever this form
        // is opened.
        if ((Boolean)parameter.getCustomParam("operationResult")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap5"});
        }
        Html content = this.getControl("fcontent");
        content.setConent((String)parameter.getCustomParam("msg"));
    }

}
