/*
 * Form plugin that restricts and fills the salaryitem base-data field on salary-file common-field
 * sub-pages. An item is picked in one of three ways: through the field's F7 (beforeF7Select),
 * through a list opened by clicking salaryitemshow (showF7SelectListForm, then closedCallBack and
 * setRowValue), or by typing a name (propertyChanged). Outside hsas_costallot, each way combines
 * filterSalaryItem with pageSpecialFilter. On pay-setting pages that swap the first filter for the
 * payroll group's payout items, found via queryCalRuleInGroup and queryPayOutItemIdList.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 *  <p> 薪资档案-常用字段子页面，条目F7字段过滤插件</p>
 *
 */
public class SalaryFileCommonValidateEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Key of the text field that shows the chosen item's name; it is both a click target and a
     * typed-input field, while salaryitem holds the item id.
     */
    private static final String SALARY_ITEM_SHOW = "salaryitemshow";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every form using this plugin must contain a salaryitem base-data control, since the cast
        // and listener registration run unconditionally.
        BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl("salaryitem");
        basedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[] { SALARY_ITEM_SHOW });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "salaryitem":
                String pageNumber = this.getView().getEntityId();
                //非核算维度页面
                if (!SWCStringUtils.equals(pageNumber, "hsas_costallot")) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    List<QFilter> qFilters = new ArrayList<>();
                    QFilter salaryItem = SWCSalaryFileServiceHelper.filterSalaryItem(this.getModel());
                    qFilters.add(salaryItem);
                    this.pageSpecialFilter(qFilters);
                    showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                    break;
                }
                //核算维度页面：仅按薪资档案所属国家过滤
                if (SWCStringUtils.equals(pageNumber, "hsas_costallot")) {
                    // On hsas_costallot the list is filtered only by the salary file's payroll
                    // region; with no salary file the F7 opens without an added filter.
                    DynamicObject salaryfileObj = this.getModel().getDataEntity().getDynamicObject("salaryfile");
                    if (null != salaryfileObj) {
                        long countryId = salaryfileObj.getLong("payrollregion.id");
                        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                        List<QFilter> qFilters = new ArrayList<>();
                        QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
                        qFilters.add(countryFilter);
                        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                    }
                    break;
                }
                default:
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Clicking the display field opens a separate list instead of the F7, and the result comes
        // back through closedCallBack under the action id salaryitem.
        if(StringUtils.equals(SALARY_ITEM_SHOW,source.getKey())){
            this.showF7SelectListForm("salaryitem", "hsbs_salaryitem");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change in the set is used; its new value is the typed text, matched below
        // as an exact name.
        ChangeData changeData = e.getChangeSet()[0];
        if(SALARY_ITEM_SHOW.equals(fieldKey)){
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
            List<QFilter> qFilters = new ArrayList<>();
            QFilter salaryItem = SWCSalaryFileServiceHelper.filterSalaryItem(this.getModel());
            qFilters.add(salaryItem);
            this.pageSpecialFilter(qFilters);
            // Uses the same filters as the list, plus an exact name match; if queryOne finds
            // nothing, the typed name is not selectable on this page.
            qFilters.add(new QFilter("name", "=",changeData.getNewValue()));
            QFilter[] newFilters = new QFilter[qFilters.size()];
            newFilters = qFilters.toArray(newFilters);
            DynamicObject dynamicObject = helper.queryOne("id,name", newFilters);
            if(dynamicObject == null){
                this.getView().showTipNotification(ResManager.loadKDString("您输入的薪酬实发项目不可用，请重新输入或点击选择。", "SalaryFileCommonValidateEdit_0","swc-hsas-formplugin", new Object[0]));
                // Clearing inside beginInit/endInit keeps the reset from firing propertyChanged
                // again.
                this.getModel().beginInit();
                this.getModel().setValue(SALARY_ITEM_SHOW,"");
                this.getModel().endInit();
            } else {
                // A match sets salaryitemmark to 1, as setRowValue does, and stores the id in
                // salaryitem; these calls run outside init mode, so they raise their own change
                // events.
                this.getModel().setValue("salaryitemmark", "1");
                this.getModel().setValue("salaryitem", dynamicObject.getLong("id"));
            }
            // Both outcomes refresh the entry grid and have PaySalarySettingHelper rebuild its
            // data from the view.
            this.getView().updateView("entryentity");
            PaySalarySettingHelper.rebuildData(getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId =event.getActionId();
        switch (actionId) {
            case "salaryitem":
                // Null or empty return data reaches setRowValue, which then leaves the form
                // unchanged.
                ListSelectedRowCollection selectedRows =(ListSelectedRowCollection) event.getReturnData();
                setRowValue(selectedRows);
                break;
            default:
        }
    }

    /**
     *  显示F7选择列表
     * @param sign  F7字段主键
     * @param formId F7字段关联id
     */
    private void showF7SelectListForm(String sign, String formId) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(formId, false);
        // The CloseCallBack action id equals sign, which closedCallBack switches on.
        showParameter.setCloseCallBack(new CloseCallBack(this, sign));
        String pageNumber = this.getView().getEntityId();
        // The filters are added to the list's existing QFilters; on hsas_costallot this list opens
        // with no added filters, unlike the F7 path, which filters by country.
        if (!SWCStringUtils.equals(pageNumber, "hsas_costallot")) {
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            QFilter salaryItem = SWCSalaryFileServiceHelper.filterSalaryItem(this.getModel());
            qFilters.add(salaryItem);
            this.pageSpecialFilter(qFilters);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
        this.getView().showForm(showParameter);
    }

    /**
     *  设置选择返回行的值
     * @param selectedRows 列表返回对象
     */
    private void setRowValue(ListSelectedRowCollection selectedRows) {
        if(selectedRows != null && !selectedRows.isEmpty()){
            // Only the first selected row is used. All three values are set in init mode, so
            // filling salaryitemshow does not trigger the name lookup in propertyChanged for an
            // item that is already chosen.
            ListSelectedRow selectedRow = selectedRows.get(0);
            this.getModel().beginInit();
            this.getModel().setValue(SALARY_ITEM_SHOW,selectedRow.getName());
            this.getModel().setValue("salaryitemmark", "1");
            this.getModel().setValue("salaryitem", selectedRow.getPrimaryKeyValue());
            this.getModel().endInit();
            this.getView().updateView("entryentity");
            PaySalarySettingHelper.rebuildData(getView());
        }
    }

    /**
     *  对不同页面存在的薪酬实发项目过滤器进行处理
     * @param qFilters 过滤器列表
     */
    private void pageSpecialFilter(List<QFilter> qFilters) {
        // Every page gets status C, enable 1 and the amount show type; if a salary file is set,
        // its payroll-region country filter is added as well.
        QFilter statusFilter = new QFilter("status","=", "C");
        QFilter enableFilter = new QFilter("enable","=", "1");
        QFilter amountFilter = new QFilter("datatype.showtype","=", "amount");
        qFilters.add(statusFilter);
        qFilters.add(enableFilter);
        qFilters.add(amountFilter);
        String pageNumber = this.getView().getEntityId();
        QFilter fixedFilter = new QFilter("isfixeditem","=", "1");
        DynamicObject salaryfileObj = this.getModel().getDataEntity().getDynamicObject("salaryfile");
        if (null != salaryfileObj) {
            long countryId = salaryfileObj.getLong("payrollregion.id");
            QFilter countryFilter = AreaHelper.addCountryFilter(countryId);
            qFilters.add(countryFilter);
        }
        // hsas_paysetting and hsas_paysettinghis_m restrict the choice to payout item ids and
        // remove index 0. In beforeF7Select and propertyChanged index 0 is the filterSalaryItem
        // filter. For example, [salaryItem, status, enable, amount, country, payout] becomes
        // [status, enable, amount, country, payout].
        switch (pageNumber) {
            //不加固定项目过滤器，根据薪资组中计算规则所含的实发项目过滤薪酬实发项目
            case "hsas_paysetting":
            case "hsas_paysettinghis_m":
                List<Long> payoutItemIdList = this.queryPayoutItemIdList();
                QFilter payoutItemFilter = new QFilter("id", "in", payoutItemIdList);
                qFilters.add(payoutItemFilter);
                //去除列表中的第一个过滤条件
                qFilters.remove(0);
                break;
            default:
                break;
        }
    }

    /**
     *  查询薪资组计算规则中的薪酬实发项目id列表
     * @return 薪酬实发项目id列表
     */
    private List<Long> queryPayoutItemIdList() {
        // Follows salary file to payroll group, then to calculation rules, then to payout items;
        // returns null when the model has no salary file.
        DynamicObject salaryFile = (DynamicObject) this.getModel().getValue("salaryfile");
        if (salaryFile == null) {
            return null;
        }
        Long payrollgroupId = (Long) salaryFile.getLong("payrollgroup.id");
        //调用方法:根据薪资组id，查询薪资组中的计算规则
        List<Long> calRuleIdList = queryCalRuleInGroup(payrollgroupId);
        //根据计算规则id，查询计算规则明细信息，取整个薪资组的薪酬实发项目
        List<Long> payOutItemIdList = queryPayOutItemIdList(calRuleIdList);
        return payOutItemIdList;
    }

    /**
     *  通过计算规则id列表查询计算规则版本，组装其中的薪酬实发项目id列表
     * @param calRuleIdList 计算规则id列表
     * @return 薪酬实发项目id列表
     */
    private List<Long> queryPayOutItemIdList(List<Long> calRuleIdList) {
        //存储的是各个薪酬实发项目id
        List<Long> payOutItemIdList = new ArrayList<>();
        // Reads the rule version records whose bo is one of the given rule ids, so every version
        // of each rule contributes.
        SWCDataServiceHelper helper_calv = new SWCDataServiceHelper("hsas_calrulehis");
        String selectProperties = "calruleitementry.salaryitem,calruleitementry.ispayoutitem";
        QFilter filter_calv = new QFilter("bo", "in", calRuleIdList);
        QFilter[] filters = { filter_calv, };
        DynamicObject[] calRuleVList = helper_calv.query(selectProperties, filters);
        // Each entry flagged ispayoutitem adds its salary item id, and duplicates are kept; for
        // example, two versions that both mark item 7 yield [7, 7], which the in filter accepts.
        for (DynamicObject rule : calRuleVList) {
            //取实发项目对应的salaryitem，存放进入payOutItemIdList
            DynamicObjectCollection calruleitementry = rule.getDynamicObjectCollection("calruleitementry");
            for (DynamicObject entry : calruleitementry) {
                boolean ispayoutitem = entry.getBoolean("ispayoutitem");
                if (ispayoutitem) {
                    Long itemId = entry.getLong("salaryitem.id");
                    payOutItemIdList.add(itemId);
                }
            };
        }
        return payOutItemIdList;
    }

    /**
     *  通过薪资组id，查询薪资组中的计算规则列表（固定期间定义计算规则&非固定期间计算规则）
     * @param payrollgroupId 薪资组id
     * @return 计算规则id列表
     */
    public List<Long> queryCalRuleInGroup(Long payrollgroupId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        //判断是否薪资组id输入数据正确
        boolean isExists = helper.isExists(payrollgroupId);
        if(!isExists){
            return null;
        }
        String selectProperties = "defcalrule.id,isallownofixedperiod,entryentity.calrule,fixedperiodcalruleentry.fixedcalrule";
        DynamicObject group = helper.queryOne(selectProperties, payrollgroupId);
        //计算规则存储变量
        List<Long> ruleList = new ArrayList<>();
        //取薪资组为固定期间处理时的计算规则
        DynamicObjectCollection fixedPeriodCalruleEntry = group.getDynamicObjectCollection("fixedperiodcalruleentry");
        // Fixed-period rules are always collected; for example, fixed entries with rules 11 and 12
        // give [11, 12].
        for(DynamicObject col:fixedPeriodCalruleEntry) {
            Long defRuleId = (Long) col.getLong("fixedcalrule.id");
            ruleList.add(defRuleId);
        };
        //取薪资组为非固定期间处理时的计算规则
        boolean isallownofixedperiod = group.getBoolean("isallownofixedperiod");
        // Rules in entryentity are added only when the group allows non-fixed periods; with rule
        // 13 there, the example above becomes [11, 12, 13].
        if (isallownofixedperiod) {
            DynamicObjectCollection entryentity = group.getDynamicObjectCollection("entryentity");
            long calRuleId = 0;
            for (DynamicObject col : entryentity){
                calRuleId = (Long) col.getLong("calrule.id");
                ruleList.add(calRuleId);
            };
        }
        return ruleList;
    }

}
