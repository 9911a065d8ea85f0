/*
 * Drives a modal dialog that edits the payment-account rows of a distribution account
 * configuration opened from a parent form. On binding, it reads a PaySalAccountConfigDTO from the
 * parent page's cache under "formData" plus the num custom parameter and loads it into the entry
 * entity. It also reorders and relabels the person filter grid, and locks editing when the parent
 * is in view status or not editable. Field changes on the rows open base-data selection lists, and
 * their close callbacks write the chosen name and primary key back. A separate range dialog's
 * callback sets the filter grid condition, and the updatedata operation hands this page id back to
 * the parent and runs the parent's own updatedata.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 付款账户使用配置-打开发放账户的支付账户配置弹框
 *
 */
public class PayAccountUseConfigPlugin extends AbstractFormPlugin {

    /**
     * Only written to when reading the cached page data fails in afterBindData.
     */
    private Log log = LogFactory.getLog(PayAccountUseConfigPlugin.class);
    /**
     * Suffix appended to a field key to name its companion field holding the selected primary key,
     * e.g. "salaryitem" + "data" gives "salaryitemdata"; the same pattern with "text" names the
     * field that keeps the previous display value.
     */
    private static final String BASE_DATA = "data";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ALL = "0";
    /**
     * Selection value meaning a specific item is to be picked; in propertyChanged it is what opens
     * the F7 list for the changed field.
     */
    private static final String TARGET = "1";
    /**
     * Compared with the paytype value; "2" is also compared against the paycurrency value in
     * propertyChanged.
     */
    private static final String PAY_BY_CARD = "1";
    private static final String PAY_BY_CASH = "2";
    private static final String ACCOUNT_CURRENCY = "2";
    private static final String BAR_STAFF_DELETE = "bar_staff_delete";
    /**
     * The position of each key here is the column's display position in the filter grid, because
     * afterBindData stores each column at fileds.indexOf(fieldName); every key also needs a
     * caption in getMap or its column is skipped.
     */
    protected static List<String> fileds = Arrays.asList(
            // 0
            "hsas_personalinfo.person.empnumber",//人员编码
            "hsas_personalinfo.nationality.name",//国籍
            "hsas_personalinfo.gender",//性别
            "hsas_personalinfo.marriagestatus.name",//婚姻状况
            "hsas_empposorgrel.company.name",//公司
            "hsas_empposorgrel.adminorg.name",//部门

            // 6
            "hsas_personalinfo.joincompanydate",//加入本企业日期
            "hsas_empposorgrelentry.entrydate",//入职日期
            "hsas_empposorgrel.enterprise.name",//用人单位
            "hsas_empposorgrel.isprimary",//是否主任职
            "hsas_empposorgrel.laborreltype.name",//用工关系类型
            "hsas_empposorgrelentry.laborrelstatus.name",//用工关系状态

            // 12
            "hsas_empposorgrelentry.job.name",//职位
            "hsas_empposorgrelentry.joblevel.name",//职级
            "hsas_empposorgrelentry.jobgrade.name",//职等
            "payrollregion.name",//发薪管理属地
            "depcytype.name",//属地员工类别
            "payrollgroup.name",//薪资核算组
            "empgroup.name" //计薪人员组
    );
    /**
     * Builds a fresh map on each call from every key in fileds to its localized caption loaded
     * through ResManager; the keys must match fileds exactly, since afterBindData skips any grid
     * column whose field name is not found here.
     */
    public static Map<String,String> getMap(){
        Map<String,String> filedNameLangMap = new HashMap<String,String>(16);

        // 0
        String name = ResManager.loadKDString("人员编号", "PayAccountUseConfigPlugin_1", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_personalinfo.person.empnumber",name);

        name = ResManager.loadKDString("国籍", "PayAccountUseConfigPlugin_2", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_personalinfo.nationality.name",name);

        name = ResManager.loadKDString("性别", "PayAccountUseConfigPlugin_3", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_personalinfo.gender",name);

        name = ResManager.loadKDString("婚姻状况", "PayAccountUseConfigPlugin_4", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_personalinfo.marriagestatus.name",name);

        name = ResManager.loadKDString("公司", "PayAccountUseConfigPlugin_5", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_empposorgrel.company.name",name);

        name = ResManager.loadKDString("部门", "PayAccountUseConfigPlugin_6", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_empposorgrel.adminorg.name",name);

        // 6
        name = ResManager.loadKDString("加入本企业日期", "PayAccountUseConfigPlugin_7", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_personalinfo.joincompanydate",name);

        name = ResManager.loadKDString("入职日期", "PayAccountUseConfigPlugin_8", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_empposorgrelentry.entrydate",name);

        name = ResManager.loadKDString("用人单位", "PayAccountUseConfigPlugin_9", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_empposorgrel.enterprise.name",name);

        name = ResManager.loadKDString("是否主任职", "PayAccountUseConfigPlugin_10", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_empposorgrel.isprimary",name);

        name = ResManager.loadKDString("用工关系类型", "PayAccountUseConfigPlugin_11", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_empposorgrel.laborreltype.name",name);

        name = ResManager.loadKDString("用工关系状态", "PayAccountUseConfigPlugin_12", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_empposorgrelentry.laborrelstatus.name",name);

        // 12
        name = ResManager.loadKDString("职位", "PayAccountUseConfigPlugin_13", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_empposorgrelentry.job.name",name);

        name = ResManager.loadKDString("职级", "PayAccountUseConfigPlugin_14", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_empposorgrelentry.joblevel.name",name);

        name = ResManager.loadKDString("职等", "PayAccountUseConfigPlugin_15", "swc-hsas-formplugin" );
        filedNameLangMap.put("hsas_empposorgrelentry.jobgrade.name",name);

        name = ResManager.loadKDString("发薪管理属地", "PayAccountUseConfigPlugin_16", "swc-hsas-formplugin" );
        filedNameLangMap.put("payrollregion.name",name);

        name = ResManager.loadKDString("属地员工类别", "PayAccountUseConfigPlugin_17", "swc-hsas-formplugin" );
        filedNameLangMap.put("depcytype.name",name);

        name = ResManager.loadKDString("薪资核算组", "PayAccountUseConfigPlugin_18", "swc-hsas-formplugin" );
        filedNameLangMap.put("payrollgroup.name",name);

        name = ResManager.loadKDString("计薪人员组", "PayAccountUseConfigPlugin_19", "swc-hsas-formplugin" );
        filedNameLangMap.put("empgroup.name",name);

        return filedNameLangMap;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed so clicks on the toolbar items of "toolbarap" reach this plugin.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 绑定前把动态域过滤列表设置的动态域传入filterGrid中
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Must run before binding so the grid builds its columns from hsas_payaccountpersonquery
        // limited to the keys in fileds; afterBindData then reads those columns back.
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        filterGrid.setEntityNumber("hsas_payaccountpersonquery");
        filterGrid.setFilterFieldKeys(fileds);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 人员名称
        FormShowParameter formParam = getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        // The num custom parameter is required: it prefixes both labels and forms the cache key
        // suffix, and a missing value fails here on toString.
        String num = params.get("num").toString();
        Label labelStaff = this.getView().getControl("lab_staff_num");
        labelStaff.setText(num + ":");
        // 规则名称
        Label labelRule = this.getView().getControl("lab_rule_num");
        labelRule.setText(num + ":");

        // 过滤条件控件事件排序
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        int size = filterColumns.size();
        // One slot per returned column, filled by each column's index in fileds, e.g.
        // "payrollregion.name" is at index 15 and lands in slot 15; slots whose column had no
        // caption stay null in the list passed back to the grid.
        Map<String, Object>[] sortFilterColumns = new Map[size];
        Map<String,String> filedNameLangMap = getMap();
        for (Map<String,Object> column:filterColumns) {
            String fieldName = (String)column.get("fieldName");
            String name = filedNameLangMap.get(fieldName);
            if(name == null) continue;
            column.put("fieldCaption",name);
            int index = fileds.indexOf(fieldName);
            sortFilterColumns[index] = column;
        }
        filterGrid.setFilterColumns(Arrays.asList(sortFilterColumns));

        // 获取父页面缓存中的数据
        IFormView parentView = this.getView().getParentView();
        SWCPageCache cache = new SWCPageCache(parentView);
        // The parent's status is passed on so that setPaySalaryAccountData can lock the rows in
        // view mode.
        String status = parentView.getFormShowParameter().getStatus().toString();
        PaySalAccountConfigDTO pageData = null;
        try {
            // With num "3" the key is "formData3"; a failed deserialization is logged and handled
            // like missing data, so the dialog opens in the new-record layout.
            pageData = cache.get("formData" + num, PaySalAccountConfigDTO.class);
        } catch (Exception exception) {
            log.error("JSON error", exception);
        }
        // When cached data exists the rows are filled from it; when it does not, this is a new
        // configuration and the filter grid with its button starts hidden.
        if (pageData != null) {
            //模型赋值
            setPaySalaryAccountData(pageData,status);
            // 避免关闭再次弹框
            this.getModel().setDataChanged(false);
        } else {
            // 新增
            this.getView().setVisible(Boolean.FALSE, "filtergridap", "buttonap");
        }
        // Refreshes the grid so the relabelled, reordered columns reach the client.
        this.getView().updateView("filtergridap");
    }


    @Override
    public void afterCreateNewData(EventObject e) {

    }
    /**
     * 动态列表过滤范围
     *
     * @param beforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        // Dispatches on the operation key; keys not listed fall through without action.
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "close":
                this.getView().close();
                break;
            case "donothing_lock":
                // Lock and unlock toggle exactly the same controls, so unlock restores what lock
                // or setPaySalaryAccountData disabled and hid.
                this.getView().setEnable(Boolean.FALSE, ENTRY_ENTITY, "radiogroupfield");
                this.getView().setVisible(Boolean.FALSE, BAR_STAFF_DELETE, "advconbaritemap", "advconbaritemap1", "buttonap");
                break;
            case "donothing_unlock":
                this.getView().setEnable(Boolean.TRUE, ENTRY_ENTITY, "radiogroupfield");
                this.getView().setVisible(Boolean.TRUE, BAR_STAFF_DELETE, "advconbaritemap", "advconbaritemap1", "buttonap");
                break;
            case "updatedata":
                // 向父页面返回本页面ID，并触发父页面的updatedata操作
                this.getView().getParentView().setReturnData(this.getView().getPageId());
                this.getView().getParentView().invokeOperation("updatedata");
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            case "donothing_modify":
                // 打开过滤范围框
                FormShowParameter parameters = new FormShowParameter();
                parameters.setFormId("hsas_acccfgpersonrange");
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                // The callback action id is "donothing_modify", which closedCallBack uses to tell
                // the range dialog apart from the F7 selections keyed by field name.
                parameters.setCloseCallBack(new CloseCallBack(this, operateKey));
                this.getView().showForm(parameters);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each field change writes is_close = false into the parent page's cache.
        SWCPageCache pageCache = new SWCPageCache(getView().getParentView());
        // 无异常关闭 弹窗
        pageCache.put("is_close", Boolean.FALSE);
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read; values are turned into strings, and null
        // stays null so the equality checks below simply fail.
        Object newObj = e.getChangeSet()[0].getNewValue();
        String newValue = newObj != null ? newObj.toString() : null;
        Object oldObj = e.getChangeSet()[0].getOldValue();
        String oldValue = oldObj != null ? oldObj.toString() : null;
        switch (fieldKey) {
            case "salaryitem":
                String formId = "hsbs_salaryitem";
                // Choosing "1" opens the salary item list, any other non-empty value clears
                // salaryitemdata, and in every case the old value is kept in salaryitemtext so
                // setRowValue can restore it if the list is closed with nothing chosen.
                if (StringUtils.equals(TARGET, newValue)) {
                    this.showF7SelectListForm(fieldKey, formId);
                } else if (StringUtils.isNotEmpty(newValue)) {
                    getModel().setValue(fieldKey + BASE_DATA, "");
                }
                getModel().setValue(fieldKey + "text", oldValue);
                break;
            case "paycurrency":
                formId = "bd_currency";
                String payType = (String) getModel().getValue("paytype");
                if (StringUtils.equals(TARGET, newValue)) {
                    this.showF7SelectListForm(fieldKey, formId);
                } else if (PAY_BY_CASH.equals(newValue) && PAY_BY_CASH.equals(payType)) {
                    getView().showErrorNotification(ResManager.loadKDString("支付形式为现金发放时，无法获取账户币别。请重新选择。", "PayAccountUseConfigPlugin_0", "swc-hsas-formplugin" ));
                    getModel().beginInit();
                    getModel().setValue("paycurrency", oldValue);
                    getModel().endInit();
                    this.getView().updateView(ENTRY_ENTITY);
                } else {
                    getModel().setValue(fieldKey + BASE_DATA, "");
                }
                // As with salaryitem, the previous value goes to paycurrencytext for setRowValue
                // to restore after a cancelled selection.
                getModel().setValue(fieldKey + "text", oldValue);
                break;
            // Bank purpose, account currency and payroll relation share one rule: "1" opens their
            // list and any other value clears the companion data field.
            case "bankpurpose":
                formId = "hbss_bankpurpose";
                if (StringUtils.equals(TARGET, newValue)) {
                    this.showF7SelectListForm(fieldKey, formId);
                } else {
                    getModel().setValue(fieldKey + BASE_DATA, "");
                }
                break;

            case "acccurrency":
                formId = "bd_currency";
                if (StringUtils.equals(TARGET, newValue)) {
                    this.showF7SelectListForm(fieldKey, formId);
                } else {
                    getModel().setValue(fieldKey + BASE_DATA, "");
                }
                break;
            case "payrollacrelation":
                formId = "hsbs_payrollacrelation";
                if (StringUtils.equals(TARGET, newValue)) {
                    this.showF7SelectListForm(fieldKey, formId);
                } else {
                    getModel().setValue(fieldKey + BASE_DATA, "");
                }
                break;
            case "paytype":
                // Switching from cash to card silently sets payrollacrelationdata to 1010;
                // switching to cash while paycurrency holds "2" shows the error and blanks
                // paycurrency, both without re-firing events.
                String payCurrency = getModel().getValue("paycurrency").toString();
                if (PAY_BY_CARD.equals(newValue) && PAY_BY_CASH.equals(oldValue)) {
                    getModel().beginInit();
                    getModel().setValue("payrollacrelationdata", 1010);
                    getModel().endInit();
                }
                if (PAY_BY_CASH.equals(newValue) && PAY_BY_CASH.equals(payCurrency)) {
                    getView().showErrorNotification(ResManager.loadKDString("支付形式为现金发放时，无法获取账户币别。请重新选择。", "PayAccountUseConfigPlugin_0", "swc-hsas-formplugin" ));
                    getModel().beginInit();
                    getModel().setValue("paycurrency", "");
                    getModel().endInit();
                    this.getView().updateView(ENTRY_ENTITY);
                }
                break;
            case "radiogroupfield":
                // "1" hides the filter grid and its button and "2" shows them; any other value
                // leaves visibility as it is.
                if ("1".equals(newValue)) {
                    this.getView().setVisible(Boolean.FALSE, "filtergridap", "buttonap");
                } else if ("2".equals(newValue)) {
                    this.getView().setVisible(Boolean.TRUE, "filtergridap", "buttonap");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 动态列表过滤范围
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("donothing_modify".equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // Acts only when the range dialog returned data with isOk true; closing it any other
            // way leaves the filter untouched.
            if (Objects.nonNull(event.getReturnData()) && (Boolean) returnData.get("isOk")) {
                // 规则内容缺省代表全体:规则内容为空
                String ruleContent = (String) returnData.get("data");
                FilterGrid filterGrid = this.getView().getControl("filtergridap");
                // An empty rule means the whole population: the current condition's rows are
                // cleared instead of a new condition being parsed from JSON.
                if (StringUtils.isNotEmpty(ruleContent)) {
                    // 有规则内容，把规则内容转换为过滤条件对象，并赋值过滤条件
                    FilterCondition filterCondition =
                            (FilterCondition) SerializationUtils.fromJsonString(ruleContent, FilterCondition.class);
                    filterGrid.SetValue(filterCondition);
                } else {
                    FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                    FilterCondition fc = filterGridState.getFilterCondition();
                    fc.getFilterRow().clear();
                    filterGrid.SetValue(fc);
                }
            }
        } else {
            // Any other action id is the field key given to showF7SelectListForm, so the returned
            // rows belong to that field.
            this.setRowValue(actionId, event);
        }
    }


    /**
     * Runs for each added row and sets salaryitem on the last row, the new one, to an empty value.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getDataEntity(true).get(ENTRY_ENTITY);
        if (!collection.isEmpty()) {
            this.getModel().setValue("salaryitem", "", collection.size() - 1);
        }
    }

    /**
     * 设置支付账户数据
     *
     * @param pageData 数据
     * @param status   状态
     */
    private void setPaySalaryAccountData(PaySalAccountConfigDTO pageData, String status) {
        // Fills the dialog from the cached DTO and decides whether it stays editable.
        IDataModel model = this.getModel();
        //获取父页面数据状态
        boolean parentViewEditFlag = getParentViewEditFlag();
        // 清空支付账户列表
        int rowCount = model.getEntryRowCount(ENTRY_ENTITY);
        // Existing rows are deleted first so the loaded data replaces them instead of being
        // appended to them.
        model.deleteEntryRows(ENTRY_ENTITY, PaySalarySettingHelper.getDeleteRowIndexes(rowCount));
        PaySalarySettingHelper.setDataFromObject((AbstractFormDataModel) model, pageData,getView());
        // 接收传递过来的参数，用作判断是否只能查看
        // 若为查看模式，则不能修改界面数据
        if (OperationStatus.VIEW.toString().equals(status) || !parentViewEditFlag) {
            // 支付账户分录不能编辑
            this.getView().setEnable(Boolean.FALSE, ENTRY_ENTITY, "radiogroupfield");
            // 支付账户分录全部删除button隐藏
            this.getView().setVisible(Boolean.FALSE, BAR_STAFF_DELETE, "advconbaritemap", "advconbaritemap1", "buttonap");
        }
        this.getView().updateView(ENTRY_ENTITY);
        this.getView().updateView("radiogroupfield");
    }

    /**
     * 获取父页面是否可编辑
     *
     * @return
     */
    private boolean getParentViewEditFlag() {
        // For a parent of entity hsas_payaccountcfg, editing is allowed only when its status is
        // "A"; for any other parent, only when its datastatus is "-5".
        IFormView parentView = this.getView().getParentView();
        String entityId = parentView.getEntityId();
        if ("hsas_payaccountcfg".equals(entityId)) {
            String billStatus = (String) parentView.getModel().getValue("status");
            return "A".equals(billStatus);
        } else {
            String billStatus = (String) parentView.getModel().getValue("datastatus");
            return "-5".equals(billStatus);
        }
    }

    /**
     * set EntryEntity value
     *
     * @param sign
     * @param selectedRow
     */
    private void setEntryEntityValue(String sign, ListSelectedRow selectedRow) {
        // The display name goes to the field itself and the primary key to its "data" companion,
        // which setRowValue later reads back as a DynamicObject.
        getModel().setValue(sign, selectedRow.getName());
        getModel().setValue(sign + BASE_DATA, selectedRow.getPrimaryKeyValue());
    }

    /**
     * 弹出指定form
     *
     * @param sign
     * @param formId
     */
    private void showF7SelectListForm(String sign, String formId) {
        // The close callback carries the field key as action id so closedCallBack can route the
        // selection to setRowValue.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(formId, false);
        showParameter.setCloseCallBack(new CloseCallBack(this, sign));
        // 根据发放账户使用配置基本设置的使用组织获取过滤条件
        List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();
        // Every list is limited to records with enable "1" and status "C"; salary items are
        // further limited by the base-data filter for the parent's use organization.
        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("status", "=", "C"));
        if ("salaryitem".equals(sign)) {
            Long useOrgID = getView().getParentView().getModel().getDataEntity().getLong("useorg.id");
            filterList.add(BaseDataServiceHelper.getBaseDataFilter(formId, useOrgID));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 把选择的基础资料赋值给分录
     *
     * @param actionId
     * @param event
     */
    private void setRowValue(String actionId, ClosedCallBackEvent event) {
        // Only the first selected row is used.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        // 选择非全体
        if (selectedRows != null && !selectedRows.isEmpty()) {
            ListSelectedRow selectedRow = selectedRows.get(0);
            setEntryEntityValue(actionId, selectedRow);
        } else {
            // Runs under beginInit so the restoring setValue calls do not re-enter propertyChanged
            // and reopen the list.
            getModel().beginInit();
            DynamicObject baseData = (DynamicObject) getModel().getValue(actionId + BASE_DATA);
            // On cancel, the value goes back to the name of the previously chosen record if there
            // is one; otherwise it becomes "0", except for salaryitem and paycurrency, which take
            // the text saved in propertyChanged.
            if (baseData != null) {
                getModel().setValue(actionId, baseData.get("name"));
            } else {
                if (!StringUtils.equals("salaryitem", actionId) && !StringUtils.equals("paycurrency", actionId)) {
                    getModel().setValue(actionId, "0");
                } else {
                    String text = getModel().getValue(actionId + "text").toString();
                    getModel().setValue(actionId, text);
                }
            }
            getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

}
