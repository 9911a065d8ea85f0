/*
 * Shows the outcome of generating allocation details: the label and the HTML area are filled from
 * the promptContent and errorMsg custom parameters. The viewfeedback control opens the allocation
 * feedback list for the calculation task passed as calTaskId.
 */
package kd.swc.hsas.formplugin.web.costallot;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/***
 * 生成分配明细结果提示界面插件
 *
 */
public class AllotDetailCreateResultPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        // click is called for viewfeedback only because it is registered here.
        this.addClickListeners("viewfeedback");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Label label = (Label) getControl("promptContent");
        label.setText((String) parameter.getCustomParam("promptContent"));
        Html content = (Html) getControl("fcontent");
        content.setConent((String) parameter.getCustomParam("errorMsg"));
    }

    @Override
    public void click(EventObject evt) {
        if ("viewfeedback".equals(((Control) evt.getSource()).getKey())) {
            FormShowParameter param = this.getView().getFormShowParameter();
            Object calTaskId = param.getCustomParam("calTaskId");
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_allotfeedback");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 创建动态过滤条件
            List<QFilter> filters = new ArrayList<>();
            // Feedback rows are limited to the passed task id and ordered with the newest feedback
            // time first.
            QFilter filter_caltask = new QFilter("caltask", "=", calTaskId);
            filters.add(filter_caltask);
            show.setListFilterParameter(new ListFilterParameter(filters, "feedbacktime desc"));
            // 关闭当前提示页面，并在父页面打开分配反馈列表
            IFormView view = this.getView();
            // This view is closed first and the list is shown through the parent view;
            // sendFormAction is then called with the parent so that the form action queued on it
            // is sent.
            view.close();
            this.getView().getParentView().showForm(show);

            view.sendFormAction(view.getParentView());
        }
    }
}
