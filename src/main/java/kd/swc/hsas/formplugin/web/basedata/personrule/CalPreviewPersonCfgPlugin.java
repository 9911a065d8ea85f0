/*
 * Lets the user pick a payroll group and a date range, then opens a modal preview list of matching
 * salary-file history records. The payroll group lookup is narrowed by the permission entity and
 * org that the opener passes as custom params. After the "donothing_confirm" operation, the
 * opener's rule content, the chosen group and the dates go to AddPersonByRuleHelper.getHisIdMap,
 * and its id lists become filters on the preview list. When that list closes, this form closes
 * too, so the two behave as one dialog.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.addpersonbyrule.AddPersonByRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 预览人员配置插件
 */
public class CalPreviewPersonCfgPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Operation key that starts the preview; afterDoOperation ignores every other operation key.
     */
    private static final String DONOTHING_CONFIRM = "donothing_confirm";

    @Override
    public void registerListener(EventObject e) {
        // Registering here makes beforeF7Select run before the payroll group lookup opens.
        BasedataEdit control = this.getView().getControl("payrollgroup");
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (SWCStringUtils.equals(DONOTHING_CONFIRM, operateKey)) {
            // 打开预览人员列表
            String rulecontent = (String) this.getView().getFormShowParameter().getCustomParam("rulecontent");
            Long payrollgroupId = this.getModel().getDataEntity().getLong("payrollgroup.id");
            Date startdate = this.getModel().getDataEntity().getDate("startdate");
            Date enddate = this.getModel().getDataEntity().getDate("enddate");

            // The map is read by the keys "file", "emp" and "empent"; each list feeds one of the
            // IN filters below.
            Map<String, List<Long>> hisIdMap =
                AddPersonByRuleHelper.getHisIdMap(rulecontent, payrollgroupId, startdate, enddate);

            ListShowParameter form = ShowFormHelper.createShowListForm("hsas_salaryfilehislist", true);
            form.getOpenStyle().setShowType(ShowType.Modal);
            form.getOpenStyle().setInlineStyleCss(null);
            // The list is built from the salary-file history template, and its form id is then set
            // to the preview list form.
            form.setFormId("hsas_previewpersonlist");
            // This action id is the one closedCallBack checks for.
            form.setCloseCallBack(new CloseCallBack(this, "hsas_previewpersonlist"));

            List<QFilter> qFilters = form.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", hisIdMap.get("file")));
            qFilters.add(new QFilter("hsas_empposorgrelhis.id", "in", hisIdMap.get("emp")));
            qFilters.add(new QFilter("hsas_empposorgrelentryhis.id", "in", hisIdMap.get("empent")));
            // The trailing true makes the right-hand side a field path rather than a literal
            // string, which ties each relation header to its own entry rows.
            qFilters.add(
                new QFilter("hsas_empposorgrelhis.bo", "=", "hsas_empposorgrelentryhis.empposorgrel", true));

            this.getView().showForm(form);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actionId, "hsas_previewpersonlist")) {
            // Closes this configuration form whenever the preview list closes, whatever it
            // returned.
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (SWCStringUtils.equals("payrollgroup", key)) {
            String permEntity = (String)this.getView().getFormShowParameter().getCustomParam("permEntity");
            Object orgId = this.getView().getFormShowParameter().getCustomParam("org");

            // A null result adds no permission filter, so only the org condition below applies.
            QFilter orgFilter = SWCPermissionServiceHelper.getOrgFilterByOrgPerm("/UHMBBGZQ65X",
                permEntity, "16/IOIS53MRK", "hsas_payrollgrp");
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (orgFilter != null){
                param.getListFilterParameter().getQFilters().add(orgFilter);
            }
            // The org from the opener is set through setFilter, separately from the QFilters list
            // that holds the permission filter.
            param.getListFilterParameter().setFilter(new QFilter("org.id", "=", orgId));
        }
    }

}
