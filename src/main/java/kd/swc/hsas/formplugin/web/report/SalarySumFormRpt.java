/*
 * Report form plugin for the salary summary report. It hosts a custom SalaryRptList in the
 * "reportlistap" slot, which runs its queries through a separate report plugin class, and it
 * drives the filter panel around that list. The custom param "openway" selects one of two modes
 * that most handlers check. In mode "1", which initialize sets when the param is absent, queries
 * use the on-screen fields and filter grid: originalVerify validates them and beforeQuery adds to
 * them. Any other value takes every query input from custom params in citeVerify. The period field
 * decides which date fields are shown and required, each F7 and filter-grid lookup is narrowed by
 * the user's permissions for "hsas_salarysumrpt", and before each query the selected
 * administrative organizations stored as JSON are expanded into concrete ids.
 */
package kd.swc.hsas.formplugin.web.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsas.formplugin.web.control.SalaryRptList;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Sets;

/**
 * 人力云-薪酬福利管理-薪资核算-【薪资汇总表】新报表套壳表单插件
 */
public class SalarySumFormRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener, BeforeFilterF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(SalarySumFormRpt.class);

    /** 实际使用的报表插件类名 */
    private String RptPluginClassName = "kd.swc.hsas.report.web.SalarySumQueryRpt";

    /**
     * Runs before data is bound: it registers the custom report control, limits the filter grid to
     * a fixed field list and defaults the open mode.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Registering the key makes the platform ask onGetControl for this control, where the
        // custom SalaryRptList is swapped in.
        getView().addCustomControls(new String[] {"reportlistap"});
        FilterGrid filterGrid = this.getControl("filtergridap");
        // The grid fields listed in setFilterFields are resolved against this entity, and
        // beforeQuery attaches the grid's converted condition for the same entity.
        filterGrid.setEntityNumber("hsas_caltable");
        // 设置过滤栏的过滤字段
        setFilterFields(filterGrid);

        // 未指定打开方式时按独立访问处理，并显示过滤面板
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String)showParam.getCustomParam("openway");
        // Later handlers call equals on this param directly, so defaulting it to "1" here is what
        // lets them run when the form is opened without it.
        if (openWay == null) {
            showParam.setCustomParam("openway", "1");
            getView().setVisible(Boolean.TRUE, new String[] {"reportfilterap"});
            getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap"});
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // 把自己定制的报表放入容器
        switch (e.getKey()) {
            case "reportlistap":
                // Replaces the designed control with the configured SalaryRptList; other keys keep
                // the platform's default control.
                ReportList report = buildCustomerReport();
                e.setControl(report);
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        // One plugin instance listens for all six base-data fields, and beforeF7Select dispatches
        // on the property name.
        org.addBeforeF7SelectListener(this);

        BasedataEdit empGroup = this.getControl("empgroup");
        empGroup.addBeforeF7SelectListener(this);

        BasedataEdit payrollgroup = this.getControl("payrollgroup");
        payrollgroup.addBeforeF7SelectListener(this);

        BasedataEdit rptScheme = this.getControl("displayscheme");
        rptScheme.addBeforeF7SelectListener(this);

        BasedataEdit periodType = this.getControl("periodtype");
        periodType.addBeforeF7SelectListener(this);

        BasedataEdit calPeriod = this.getControl("calperiod");
        calPeriod.addBeforeF7SelectListener(this);

        FilterGrid filterGrid = this.getControl("filtergridap");
        // Lookups opened from the grid arrive at the BeforeFilterF7SelectEvent overload, keyed by
        // grid field names such as "person.name".
        filterGrid.addBeforeF7SelectListener(this);

        // These three keys are handled in click, while toolbar item clicks reach beforeItemClick.
        this.addClickListeners(new String[] {"lbl_display", "imgdisplay", "muladminorg"});
        this.addItemClickListeners("toolbarap");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When no default scheme exists the field is set to null, so in mode "1" originalVerify
        // stops the first query and asks for a scheme.
        DynamicObject defaultSchemeObj = SalaryRptService.queryDefaultScheme("hsas_salarysumrpt");

        // 默认方案
        this.getModel().setValue("displayscheme", defaultSchemeObj == null ? null : defaultSchemeObj.getLong("id"));

        // 控制字段显示
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String)showParam.getCustomParam("openway");
        // In mode "2" the view is refreshed after the default scheme is written; initialize fills
        // openway when it is absent.
        if (openWay.equals("2")) {
            getView().refresh();

        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // Re-applies the visibility and mandatory flags for the bound period code, which also
        // clears the date fields that code does not use.
        this.setDateIsVisible((String)this.getModel().getValue("period"));

        formatFilterGrid();
    }

    /**
     * Keeps dependent fields consistent while the user edits: period drives visibility, date pairs
     * are range-checked, and clearing period type or admin org clears the fields that depend on
     * them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change row is read; it supplies the period code, while the date branches
        // reread both dates from the entity.
        Object value = e.getChangeSet()[0].getNewValue();

        DynamicObject data = this.getModel().getDataEntity();
        switch (propertyName) {

            case "period":
                this.setDateIsVisible((String)value);
                break;
            case "belongstartdate":
            case "belongenddate":
                Date belongstartdate = data.getDate("belongstartdate");
                Date belongenddate = data.getDate("belongenddate");
                // The check runs only when both ends are filled, so entering the first date of a
                // pair never warns.
                if (belongstartdate != null && belongenddate != null) {
                    compareDate(propertyName, belongstartdate, belongenddate);
                }
                break;
            case "startperiod":
            case "endperiod":

                Date startPeriod = data.getDate("startperiod");
                Date endPeriod = data.getDate("endperiod");
                if (startPeriod != null && endPeriod != null) {
                    // Both year-month values move to the 1st of their month before comparing, so
                    // the 20th and the 5th of the same month both become the 1st and raise no
                    // warning.
                    startPeriod = getMonthFirstDay(startPeriod, 0);
                    endPeriod = getMonthFirstDay(endPeriod, 0);
                    compareDate(propertyName, startPeriod, endPeriod);
                }
                break;
            case "periodtype":

                // A period picked under the old type would no longer match the calperiod F7
                // filter, so it is cleared; setValue makes this change inside init mode.
                this.setValue("calperiod", null);
                break;
            case "muladminorg":
                // 行政组织为空时，同时清空行政组织(脚)和是否包含下级
                String adminOrg = data.getString("muladminorg");
                // Only the empty case is handled here; a non-empty name is written together with
                // its JSON by closedCallBackAdminOrg.
                if (StringUtils.isEmpty(adminOrg)) {
                    this.setValue("muladminorgjsonval", null);
                    this.setValue("muladminorgval", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Narrows each base-data F7 before it opens; keys without a case open with no extra filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {

        String key = args.getProperty().getName();
        // Set before the switch, so every permission lookup below, and every key without a case,
        // runs under this application id.
        getView().getFormShowParameter().setAppId("/UHMBBGZQ65X");// 设置当前应用ID为权限管控方案的应用
        switch (key) {
            case "org":
                HasPermOrgResult hasPermOrgResult = HSASPermissionServiceHelper.getPermOrgs("hsas_salarysumrpt");
                // With full org permission no range is set and every org is offered; otherwise the
                // list is limited through the "range" custom param rather than a QFilter.
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    args.getFormShowParameter().setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
                }
                break;

            case "empgroup":
                List<Long> empGroupIds = HSASPermissionServiceHelper.getEmpgroupByAppNumber();

                // Non-super users keep only groups present in both the application's list and
                // their permission set; for example app groups {1,2,3} and permitted {2,3,4} leave
                // [2,3]. Super users keep the full list.
                Boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
                if (!isSuperUser) {
                    Set<Long> idsByPerson = HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_salarysumrpt");
                    // 根据有权限的人员范围过滤
                    empGroupIds = empGroupIds.stream().filter(item -> idsByPerson.contains(item)).collect(Collectors.toList());
                }
                // The filter is applied for super users too, so the F7 never lists groups outside
                // the application's list.
                QFilter empGroupQfilter = new QFilter("id", "in", empGroupIds);
                ListShowParameter empGroupParameter = (ListShowParameter) args.getFormShowParameter();
                empGroupParameter.getListFilterParameter().setFilter(empGroupQfilter);
                break;
            case "payrollgroup":

                // 根据权限组织过滤发薪组
                HasPermOrgResult payRollPermOrgResult = HSASPermissionServiceHelper.getPermOrgs("hsas_salarysumrpt");
                if (!payRollPermOrgResult.hasAllOrgPerm()) {
                    // Only pay groups whose org is among the permitted orgs are listed; users with
                    // full org permission see the list unfiltered.
                    QFilter payRollFilter = new QFilter("org", "in", payRollPermOrgResult.getHasPermOrgs());
                    ListShowParameter param = (ListShowParameter)args.getFormShowParameter();
                    param.getListFilterParameter().setFilter(payRollFilter);
                }
                break;
            case "displayscheme":
                // 只显示当前用户自己创建的方案
                QFilter qFilter = new QFilter("creator", "=", RequestContext.get().getUserId());
                // Combined with the creator test, this limits choices to this report's schemes
                // that the current user created; schemes created by others are not offered.
                qFilter.and(new QFilter("reportformid", "=", "hsas_salarysumrpt"));
                ListShowParameter displayParameter = (ListShowParameter)args.getFormShowParameter();
                displayParameter.setCaption(ResManager.loadKDString("个人方案列表", "SalarySumFormRpt_0", "swc-hsas-formplugin", new Object[0]));
                displayParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "periodtype":
                // 根据当前登录人的权限过滤期间类型
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    long orgID = RequestContext.get().getOrgId();
                    // A null result from getBaseDataFilter leaves the list unfiltered; the org id
                    // comes from the request context, not from the form's org field.
                    QFilter periodTypeFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_calperiodtype", orgID);
                    if (periodTypeFilter != null) {
                        ListShowParameter param = (ListShowParameter)args.getFormShowParameter();
                        param.getListFilterParameter().setFilter(periodTypeFilter);
                    }
                }
                break;
            case "calperiod":
                // 期间类型: 过滤 期间
                DynamicObject data = this.getModel().getDataEntity();
                // Lists only periods whose type matches the period type read from the current
                // entity's periodtype reference.
                QFilter calPeriodFilter = new QFilter("periodtypeid", "=", data.getLong("periodtype.id"));
                ListShowParameter param = (ListShowParameter)args.getFormShowParameter();
                param.getListFilterParameter().setFilter(calPeriodFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Narrows lookups opened from the filter grid; each restriction is attached with
     * addCustomQFilter, and unlisted fields get none.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {

        String key = evt.getFieldName();
        // Same application id switch as the base-data overload, done before any grid field lookup.
        getView().getFormShowParameter().setAppId("/UHMBBGZQ65X");// 设置当前应用ID为权限管控方案的应用
        switch (key) {

            case "person.name":
                // 根据权限组织范围过滤人员
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    // Non-super users see only persons whose position's admin org is in their
                    // permitted admin org set; super users get no extra filter.
                    Set<Long> adminorgIds = HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salarysumrpt");
                    QFilter filter = new QFilter("empposinfo.adminorg.id", "in", adminorgIds);
                    evt.addCustomQFilter(filter);
                }
                break;
            case "salaryfile.number": {
                // 发薪档案：根据权限组织、行政组织和任职组范围过滤档案

                List<Long> empGroupIds = HSASPermissionServiceHelper.getEmpgroupByAppNumber();
                HasPermOrgResult OrgResult = HSASPermissionServiceHelper.getPermOrgs("hsas_salarysumrpt");
                QFilter filter;
                // Without full org permission the archive filter is the AND of permitted org,
                // permitted admin org and the intersected employee groups; with full permission
                // only the application's employee groups apply.
                if (!OrgResult.hasAllOrgPerm()) {
                    Set<Long> adminorgId = HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salarysumrpt");
                    // 获取到任职组ids
                    Set<Long> idsByPerson = HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_salarysumrpt");
                    empGroupIds = empGroupIds.stream().filter(item -> idsByPerson.contains(item)).collect(Collectors.toList());
                    filter = new QFilter("org", "in", OrgResult.getHasPermOrgs());
                    filter.and("adminorg", "in", adminorgId);
                    filter.and("empgroup", "in", empGroupIds);
                } else {
                    filter = new QFilter("empgroup", "in", empGroupIds);
                }
                evt.addCustomQFilter(filter);
                break;
            }
            case "position.name":
                // 过滤任职
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    Set<Long> adminorgId = HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salarysumrpt");
                    QFilter filter = new QFilter("adminorg", "in", adminorgId);
                    evt.addCustomQFilter(filter);
                }
                break;
            case "caltask.name":
                // 根据权限组织过滤核算任务
                HasPermOrgResult hasPermOrgResult = HSASPermissionServiceHelper.getPermOrgs("hsas_salarysumrpt");

                // 如果不是全部权限组织，那就过滤
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    // Task filtering depends on org permission rather than super-user status, and
                    // requires both the task's admin org and org to be permitted.
                    Set<Long> adminorgId = HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salarysumrpt");
                    QFilter filter = new QFilter("adminorg", "in", adminorgId);
                    filter.and("org", "in", hasPermOrgResult.getHasPermOrgs());
                    evt.addCustomQFilter(filter);
                }
                break;
            case "calrule.name":
                // 核算规则：根据当前登录人的权限过滤核算规则
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    long orgID = RequestContext.get().getOrgId();
                    // Calc rule, pay subject and tax unit follow one pattern: the base-data
                    // permission filter for the request's org, skipped for super users or when the
                    // helper returns null.
                    QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_calrule", orgID);
                    if (filter != null) {
                        evt.addCustomQFilter(filter);
                    }
                }
                break;
            case "paysubject.name":
                // 工资项目：根据当前登录人的权限过滤工资项目
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    long orgID = RequestContext.get().getOrgId();
                    QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_paysubject", orgID);
                    if (filter != null) {
                        evt.addCustomQFilter(filter);
                    }
                }
                break;
            case "taxunit.name":
                // 个税报盘主体：根据当前登录人的权限过滤个税报盘主体
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    long orgID = RequestContext.get().getOrgId();
                    QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter("hbss_taxunit", orgID);
                    if (filter != null) {
                        evt.addCustomQFilter(filter);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the dialogs behind the display-scheme label and image and the admin-org field.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The clicked control's key selects the action; the label and the image open the same
        // display-scheme form.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "lbl_display":
            case "imgdisplay":
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("hsas_salaryrptdisplayschm");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObject schemeObj = (DynamicObject)this.getModel().getValue("displayscheme");
                // With no scheme selected no pk id is set, so the scheme form is opened without
                // one.
                if (schemeObj != null) {
                    showParameter.setPkId(schemeObj.getString("id"));
                }

                // These custom params give the scheme form the report id; no close callback is
                // set, so this plugin does not react when that form closes.
                showParameter.setCustomParam("reportformid", "hsas_salarysumrpt");
                showParameter.setCustomParam("schmview_hide", "false");
                this.getView().showForm(showParameter);

                break;
            case "muladminorg":
                showSalaryRptAdminOrgF7();
                break;
            default:
                break;
        }
    }

    /**
     * 多行政组织:按钮
     */
    private void showSalaryRptAdminOrgF7() {
        FormShowParameter showParameterAdminOrg = new FormShowParameter();
        showParameterAdminOrg.setFormId("hsas_salaryrptadminorgf7");
        showParameterAdminOrg.getOpenStyle().setShowType(ShowType.Modal);
        showParameterAdminOrg
            .setCaption(ResManager.loadKDString("请选择部门", "SalarySumFormRpt_21", "swc-hsas-formplugin", new Object[0]));
        // The action id "muladminorg" sends the dialog's result through closedCallBack to
        // closedCallBackAdminOrg.
        CloseCallBack callBack = new CloseCallBack(this, "muladminorg");
        showParameterAdminOrg.setCloseCallBack(callBack);
        this.getView().showForm(showParameterAdminOrg);

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            // The title JSON from buildTitleMsg is stored in this form's custom params and
            // reflects the entity values at click time.
            case "exportexcel":
                // 导出时传递标题信息
                getView().getFormShowParameter().setCustomParam("titlemsg", buildTitleMsg());
                break;
            case "showset":
                // The flags go into the map returned by this form's getCustomParams, and that same
                // map is handed to the dialog, so the dialog also receives openway and every other
                // current param.
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                customParams.put("isChange", Boolean.FALSE);
                customParams.put("reporttype", SalaryRptTypeEnum.SALARYSUMRPT.getCode());

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hsas_salaryrptdisset");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Action id "showset" brings the dialog's return map back to closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this, "showset"));
                showParameter.setCustomParams(customParams);
                getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches each dialog result by the action id given when that dialog was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        switch (event.getActionId()) {
            case "muladminorg":
                closedCallBackAdminOrg(event);
                break;
            case "showset":
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
                // MapUtils returns false for a missing key or a null map, so closing the dialog
                // without data skips the refresh.
                boolean isChange = MapUtils.getBooleanValue(returnData, "isChange");
                if (!isChange) {
                    return;
                }

                getView().refresh();
                break;
            default:
                break;
        }
    }

    /**
     * 行政组织的弹窗回调方法
     */
    private void closedCallBackAdminOrg(ClosedCallBackEvent event) {
        // A null return leaves the name, JSON and id fields unchanged.
        if (event.getReturnData() == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap = (Map<String, Object>)event.getReturnData();

        // 多选行政组织名称赋值
        getModel().setValue("muladminorg", resultMap.get("showName"));
        // 存储行政组织信息的容器赋值
        try {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> adminOrgList = (List<Map<String, String>>)resultMap.get("adminOrgList");
            // The selection list is stored as a JSON string, and getAdminOrgJsonVal parses it back
            // before each query.
            getModel().setValue("muladminorgjsonval", JSONUtils.toString(adminOrgList));
            // An empty selection also clears the id collection field, so ids from an earlier
            // selection do not remain.
            if (CollectionUtils.isEmpty(adminOrgList)) {
                this.setValue("muladminorgval", null);
            }
        } catch (IOException e) {
            // If serialization fails, the name has already been set but the JSON field keeps its
            // previous value.
            LOGGER.error("closedCallBack,JSONUtils.toString error:", e);
        }
    }

    /**
     * Runs before each query, and returning false cancels it.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String)showParam.getCustomParam("openway");
        // Only "1" uses the on-screen filters; every other value is validated from custom params
        // instead.
        if (openWay.equals("1")) {
            return originalVerify(queryParam, showParam);
        } else {
            return citeVerify(queryParam, showParam);
        }
    }

    /**
     * Adds the total flag, the converted grid condition and the expanded admin-org ids to the
     * query filter in mode "1".
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String)showParam.getCustomParam("openway");
        // Mode "2" adds nothing here, because citeVerify has already replaced the whole filter.
        if (openWay.equals("1")) {
            super.beforeQuery(queryParam);

            FilterGrid filterGrid = this.getControl("filtergridap");

            ITimeService timeService = (ITimeService)getView().getService(ITimeService.class);
            IUserService userService = (IUserService)getView().getService(IUserService.class);

            // 报表增加查询条件: 是否显示总计行
            SalaryRptService service = new SalaryRptService();
            // Display settings are read per report type, and a missing "isshowtotal" entry falls
            // back to true.
            Map<String, Object> displaySetForm = service.getDisplaySetting(getView(), SalaryRptTypeEnum.SALARYSUMRPT.getCode());
            // The grid condition is converted first because its compare types and values are
            // rewritten for the "hsas_caltable" query.
            FilterCondition reportCond = copyCondition(filterGrid.getFilterGridState().getFilterCondition());
            // 没有配置，默认为true
            boolean isShowTotal = MapUtils.getBooleanValue(displaySetForm, "isshowtotal", true);
            FilterItemInfo totalItem = queryParam.getFilter().getFilterItem("isshowtotal");
            // The flag is overwritten when the filter already carries it and added otherwise, so
            // the filter never holds the item twice.
            if (totalItem != null) {
                totalItem.setValue(isShowTotal);
            } else {
                queryParam.getFilter().addFilterItem("isshowtotal", isShowTotal);
            }
            queryParam.getFilter().addCommFilter("hsas_caltable", reportCond, timeService, userService);
            // Runs last because it writes the expanded ids into the existing "muladminorgval" item
            // of this filter.
            setFilterAdminOrgListWithLowers(queryParam);
        }
    }

    /**
     * 行政组织相关过滤条件重置
     */
    private void setFilterAdminOrgListWithLowers(ReportQueryParam queryParam) {
        // 获取是否包含下级的行政组织信息
        List<Long> adminOrgList = this.getAdminOrgListWithLowers();
        // 把行政组织id容器的过滤条件添加到过滤容器里面
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_adminorg");
        // Each id is wrapped in an empty "hbss_adminorg" object that carries only the id; an empty
        // id list gives an empty collection.
        DynamicObjectCollection adminOrgColl = new DynamicObjectCollection();
        DynamicObject tempDy = null;
        for (Long id : adminOrgList) {
            tempDy = serviceHelper.generateEmptyDynamicObject();
            tempDy.set("id", id);
            adminOrgColl.add(tempDy);
        }
        FilterItemInfo adminOrgVal = queryParam.getFilter().getFilterItem("muladminorgval");
        // The existing item's value is replaced rather than a new item added, so the selected orgs
        // are swapped for the expanded id list.
        adminOrgVal.setValue(adminOrgColl);
    }

    /**
     * 获取是否包含下级的行政组织信息
     */
    private List<Long> getAdminOrgListWithLowers() {

        // Returns a new list in every case: empty when nothing is selected or the JSON cannot be
        // parsed.
        List<Long> idList = new ArrayList<>(10);
        // 获取行政组织集合
        List<Map<String, String>> adminOrgList = this.getAdminOrgJsonVal();
        if (CollectionUtils.isEmpty(adminOrgList)) {
            return idList;
        }
        // 获取不含下级
        Set<Long> notContainlowersList =
            adminOrgList.stream().filter(item -> !Boolean.parseBoolean(item.get("iscontainlowers")))
                .map(t -> Long.parseLong(t.get("orgid"))).collect(Collectors.toSet());
        // 获取含下级的
        Set<Long> containlowerList =
            adminOrgList.stream().filter(item -> Boolean.parseBoolean(item.get("iscontainlowers")))
                .map(t -> Long.parseLong(t.get("orgid"))).collect(Collectors.toSet());
        // 获取包含的下级部门
        Set<Long> SubAdminOrgList = this.getSubAdminOrgList(containlowerList);
        // 去重两个集合，放入结果容器
        Set<Long> idSet = new HashSet<>(16);
        // Orgs without the flag are added as they are, while flagged orgs contribute only what
        // getSubAdminOrgList returns. For example {orgid "10", flag "false"} and {orgid "20", flag
        // "true"} give 10 plus 20 and its permitted subordinates. A missing or non-"true" flag
        // counts as false, and a non-numeric orgid throws NumberFormatException.
        idSet.addAll(notContainlowersList);
        idSet.addAll(SubAdminOrgList);

        // Passing through the set removes ids that appear in both groups.
        idList.addAll(idSet);
        return idList;
    }

    /**
     * 行政组织(脚)页面上隐藏字段存储的json值
     */
    private List<Map<String, String>> getAdminOrgJsonVal() {
        // Reads the hidden field that closedCallBackAdminOrg writes.
        String adminOrgListStr = this.getModel().getDataEntity().getString("muladminorgjsonval");
        List<Map<String, String>> adminOrgList = new ArrayList<>(10);
        if (StringUtils.isEmpty(adminOrgListStr)) {
            return adminOrgList;
        }
        try {
            // Unchecked cast: each element is taken to be a map with string "orgid" and
            // "iscontainlowers" values.
            adminOrgList = (List<Map<String, String>>)JSONUtils.cast(adminOrgListStr, List.class);
        } catch (IOException e) {
            // Parse errors are logged and the empty list is returned, which the caller treats as
            // no selection.
            LOGGER.error("getAdminOrgListWithLowers,JSONUtils.cast error:", e);
        }
        return adminOrgList;
    }

    /**
     * 获取包含下级的行政组织
     * @param orgIds 勾选了包含下级的行政组织
     */
    private Set<Long> getSubAdminOrgList(Set<Long> orgIds) {
        // This filter first matches the chosen orgs' own structure rows; the loop below widens the
        // same object with OR terms.
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        // Loads the structure long number of each chosen org, which the loop uses as a prefix to
        // find descendants.
        DynamicObject[] longNumberDys = HRBaseDaoFactory.getInstance("hbos_adminstruct").query("structlongnumber", orgIdFilter);

        Set<Long> subOrgIds = new HashSet<>(16);
        // With no structure rows no descendants can be found, so an empty set is returned and the
        // flagged orgs themselves are dropped too.
        if (Objects.isNull(longNumberDys) || longNumberDys.length == 0) {
            return subOrgIds;
        }
        // 根据组织id或得组织longnumber
        for (DynamicObject longNumberDy : longNumberDys) {
            String longNumber = longNumberDy.getString("structlongnumber");
            // Appending "!" before the wildcard matches descendants only: long number "A!B"
            // matches "A!B!C" but not "A!BX", and the org itself is matched by the original id
            // condition.
            if (StringUtils.isNotEmpty(longNumber)) {
                // 根据组织的长编码前缀查询其下级组织，查询结果同时包含当前组织
                QFilter longNumberFilter = new QFilter("structlongnumber", "like", longNumber + "!" + "%");
                // orgIdFilter is changed in place, so after the loop it reads: id in orgIds OR
                // long number under any chosen org.
                orgIdFilter.or(longNumberFilter);
            }
        }
        // 根据权限模型 并且加上行政组织的方式过滤出来的行政组织，和orgIdFilter做交集，保证是有权限的行政组织，否则就会出现没有任何权限的行政组织
        Set<Long> permAdminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_salarysumrpt");
        // Permitted admin orgs are fetched with the same application id string that the F7
        // handlers set.
        QFilter permAdminOrgFilter = new QFilter("adminorg.id", "in", permAdminOrgIds);

        // Both filters in the array must hold, so only structure rows of permitted orgs are
        // returned.
        QFilter[] filters = new QFilter[] {orgIdFilter, permAdminOrgFilter};
        DynamicObjectCollection dyColl =
            HRBaseDaoFactory.getInstance("hbos_adminstruct").queryColl("adminorg.id adminorg", filters, null);
        int size = dyColl.size();
        for (int i = 0; i < size; i++) {
            // Collecting into a set keeps an org reached through several prefixes once.
            subOrgIds.add(dyColl.get(i).getLong("adminorg"));
        }
        return subOrgIds;
    }

    /**
     * In mode "2" the toolbar is hidden after each query.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String)showParam.getCustomParam("openway");
        // Hiding the toolbar also removes the export and display-setting items handled in
        // beforeItemClick.
        if (openWay.equals("2")) {
            getView().setVisible(Boolean.FALSE, new String[] {"toolbarap"});
        }
    }

    /**
     * Rewrites the filter summary shown with the report: the two year-month fields are reformatted
     * and the period part is capped.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        // The platform's summary string is split on ";" and each segment is checked on its own.
        String[] formatFilterStr = evt.getFormatedFilterString().split(";");
        int len = formatFilterStr.length;
        FilterInfo filterInfo = evt.getFilter();
        // 薪资开始年月
        String startPeroidStr = ResManager.loadKDString("薪资开始年月", "SalarySumFormRpt_7", "swc-hsas-formplugin", new Object[0]);
        // 薪资结束年月
        String endPeroidStr = ResManager.loadKDString("薪资结束年月", "SalarySumFormRpt_8", "swc-hsas-formplugin", new Object[0]);
        // 期间
        String calPeroidStr = ResManager.loadKDString("期间", "SalarySumFormRpt_34", "swc-hsas-formplugin", new Object[0]) + "：";
        StringBuilder formatStringBuilder = new StringBuilder();
        // Year-month segments are rebuilt as "yyyy/MM" from the filter's dates instead of the
        // platform's date text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
        int calPeroidCount = 0;
        boolean isCount = false;
        for (int i = 0; i < len; i++) {
            String filterStr = formatFilterStr[i];
            // Segments are recognized by containing the localized label texts loaded above.
            if (filterStr.contains(startPeroidStr)) {

                Date startPeroid = filterInfo.getDate("startperiod");
                filterStr = startPeroidStr + " : " + format.format(startPeroid);
            } else if (filterStr.contains(endPeroidStr)) {
                Date startPeroid = filterInfo.getDate("endperiod");
                filterStr = endPeroidStr + " : " + format.format(startPeroid);
            } else if (filterStr.contains(calPeroidStr)) {
                // Once the period segment is seen, it and every later segment are counted, not
                // only period names.
                isCount = true;
            }
            // The fourth counted segment stops the loop: the trailing "; " is cut and " ... "
            // appended. For segments [org, period p1, p2, p3, p4, x] the result is "org; period
            // p1; p2; p3 ... ".
            if (isCount && ++calPeroidCount > 3) {
                formatStringBuilder = formatStringBuilder.delete(formatStringBuilder.lastIndexOf("; "), formatStringBuilder.length()).append(" ... ");
                break;
            }
            formatStringBuilder = formatStringBuilder.append(filterStr).append("; ");
        }
        // Without truncation the result ends with "; " after the last segment.
        evt.setFormatedFilterString(formatStringBuilder.toString());

    }

    /**
     * 设置过滤栏的过滤字段
     */
    private void setFilterFields(FilterGrid filterGrid) {

        // These keys, resolved against "hsas_caltable", are the only fields the grid offers, and
        // formatFilterGrid later fixes their captions.
        ArrayList<String> filterFileds = new ArrayList<>(10);
        // 计薪人员
        filterFileds.add("person.name");
        // 发薪档案
        filterFileds.add("salaryfile.number");
        // 入职日期
        filterFileds.add("entrydate");
        // 转正日期
        filterFileds.add("regulardate");
        // 离职/退休日期
        filterFileds.add("actualquitdate");
        // 法人组织
        filterFileds.add("enterprise.name");
        // 任职
        filterFileds.add("position.name");
        // 是否主任职
        filterFileds.add("empposorgrel.isprimary");
        // 任职类型
        filterFileds.add("empposorgrel.postype.name");
        // 劳动关系状态
        filterFileds.add("laborrelstatus.name");
        // 核算任务
        filterFileds.add("caltask.name");
        // 核算规则
        filterFileds.add("calrule.name");
        // 工资项目
        filterFileds.add("paysubject.name");
        // 挂靠行政组织
        filterFileds.add("adminorg.name");
        // 个税报盘主体
        filterFileds.add("taxunit.name");

        filterGrid.setFilterFieldKeys(filterFileds);
    }

    /**
     * 套壳报表创建
     */
    private SalaryRptList buildCustomerReport() {
        // Create a new report list
        SalaryRptList reportList = new SalaryRptList();
        // Uses the same report type code as beforeQuery and the showset dialog, and the list runs
        // its queries through the class named in RptPluginClassName.
        reportList.setReportType(SalaryRptTypeEnum.SALARYSUMRPT.getCode());
        reportList.setView(this.getView());
        // Should be same as the key of the control you want to customize
        reportList.setKey("reportlistap");
        // Set class name of the real report query plugin
        reportList.setReportPluginClassName(this.RptPluginClassName);

        // Only the root's direct children are scanned; if the designed "reportlistap" control is
        // not found there, the new list gets no client rules.
        FormRoot rootControl = (FormRoot)this.getView().getRootControl();
        List<Control> items = rootControl.getItems();
        for (Control item : items) {
            if ("reportlistap".equals(item.getKey())) {
                ReportList oldReport = (ReportList)item;
                // Set up needed client rules like filter fields
                reportList.setClientRules(oldReport.getClientRules());
                break;
            }
        }
        return reportList;
    }

    /**
     * 设置日期是否可见
     */
    private void setDateIsVisible(String value) {

        // A null period hides and clears all six date fields and makes none of them mandatory.
        if (null == value) {
            resetDateControl(new String[] {}, new String[] {"belongstartdate", "belongenddate",
                "startperiod", "endperiod", "periodtype", "calperiod"});
            return;
        }

        // Unknown codes change nothing and leave the previous visibility in place.
        switch (value) {
            case "A":
                resetDateControl(new String[] {"belongstartdate", "belongenddate"},
                    new String[] {"startperiod", "endperiod", "periodtype", "calperiod"});
                break;
            case "B":
                resetDateControl(new String[] {"startperiod", "endperiod"},
                    new String[] {"belongstartdate", "belongenddate", "periodtype", "calperiod"});
                break;
            case "C":
                resetDateControl(new String[] {"periodtype", "calperiod"},
                    new String[] {"belongstartdate", "belongenddate",
                        "startperiod", "endperiod"});
                break;
            default:
                break;
        }

    }

    /**
     * 重置日期控件界面元素
     */
    private void resetDateControl(String[] openKeys, String[] offKeys) {
        // Shown fields become mandatory; hidden ones lose the requirement and their value, so a
        // value left from another period mode never reaches the query.
        for (String openKey : openKeys) {
            this.getView().setVisible(Boolean.TRUE, new String[] {openKey});
            ((FieldEdit)this.getControl(openKey)).setMustInput(true);
        }
        for (String offKey : offKeys) {
            this.getView().setVisible(Boolean.FALSE, new String[] {offKey});
            ((FieldEdit)this.getControl(offKey)).setMustInput(false);
            // Cleared through setValue, which wraps the change in beginInit/endInit.
            this.setValue(offKey, null);
        }

    }

    /**
     * set值封装
     */
    private void setValue(String key, Object object) {
        // The model is in init mode while the value is set, and updateView is then called to send
        // the new value to the client.
        this.getModel().beginInit();
        this.getModel().setValue(key, object);
        this.getModel().endInit();
        this.getView().updateView(key); // 更新界面元素
    }

    /**
     * 比较日期大小，结束早于开始时提示
     */
    private boolean compareDate(String changedKey, Date startDate, Date endDate) {
        // Equal dates pass; only a strictly earlier end warns. The message names the field just
        // edited, and the edited value is kept.
        if (endDate.before(startDate)) {

            switch (changedKey) {
                case "belongstartdate":
                    getView().showTipNotification(
                        ResManager.loadKDString("薪资开始日期不能晚于薪资结束日期。", "SalarySumFormRpt_29", "swc-hsas-formplugin", new Object[0]));
                    break;
                case "belongenddate":
                    getView().showTipNotification(
                        ResManager.loadKDString("薪资结束日期不能早于薪资开始日期。", "SalarySumFormRpt_28", "swc-hsas-formplugin", new Object[0]));
                    break;
                case "startperiod":
                    getView().showTipNotification(
                        ResManager.loadKDString("薪资开始年月不能晚于薪资结束年月。", "SalarySumFormRpt_9", "swc-hsas-formplugin", new Object[0]));
                    break;
                case "endperiod":
                    getView().showTipNotification(
                        ResManager.loadKDString("薪资结束年月不能早于薪资开始年月。", "SalarySumFormRpt_3", "swc-hsas-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }

        }
        // Returns true whether or not a warning was shown.
        return true;
    }

    /**
     * Shifts a date by monthAmount months, then sets the day to 1 and keeps the time of day; with
     * 0, which every caller passes, the 17th of a month becomes the 1st of that month.
     */
    private Date getMonthFirstDay(Date period, int monthAmount) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(period);
        cal.add(Calendar.MONTH, monthAmount);
        cal.set(Calendar.DATE, 1);

        return cal.getTime();
    }

    /**
     * 格式化过滤栏
     */
    private void formatFilterGrid() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String openWay = (String)showParameter.getCustomParam("openway");
        // 只处理独立访问
        if (openWay.equals("1")) {
            // Only mode "1" gets caption fixes; mode "2" leaves the grid captions untouched.
            Map<String, Object> nameMap = buildNameMap();
            FilterGrid filterGrid = this.getControl("filtergridap");
            List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
            for (Map<String, Object> map : fieldColumns) {
                String fieldName = (String)map.get("fieldName");
                String fieldCaption = (String)map.get("fieldCaption");
                // 处理有fieldName但是没有进行转换的字段
                Object nameObj = nameMap.get(fieldName);
                // Fields in buildNameMap get that localized caption and skip the trimming.
                if (nameObj != null) {
                    map.put("fieldCaption", nameObj);
                    continue;
                }
                // 去掉fieldCaption中.号及其后面的部分
                if (fieldCaption.indexOf('.') >= 0) {
                    // Other captions are cut at the first dot, so "Position.Name" becomes
                    // "Position"; captions without a dot stay as they are.
                    int pointIndex = fieldCaption.indexOf('.');
                    map.put("fieldCaption", fieldCaption.substring(0, pointIndex));
                }
            }
        }
    }

    /**
     * Holds captions for nine of the fifteen grid fields; enterprise, position, labor status, calc
     * rule, pay subject and tax unit rely on the trimming in formatFilterGrid.
     */
    private Map<String, Object> buildNameMap() {
        Map<String, Object> nameMap = Maps.newHashMapWithExpectedSize(16);

        // 计薪人员
        nameMap.put("person.name", ResManager.loadKDString("计薪人员", "SalarySumFormRpt_10", "swc-hsas-formplugin", new Object[0]));
        // 是否主任职
        nameMap.put("empposorgrel.isprimary", ResManager.loadKDString("是否主任职", "SalarySumFormRpt_14", "swc-hsas-formplugin", new Object[0]));
        // 任职类型
        nameMap.put("empposorgrel.postype.name", ResManager.loadKDString("任职类型", "SalarySumFormRpt_15", "swc-hsas-formplugin", new Object[0]));
        // 入职日期
        nameMap.put("entrydate", ResManager.loadKDString("入职日期", "SalarySumFormRpt_16", "swc-hsas-formplugin", new Object[0]));
        // 转正日期
        nameMap.put("regulardate", ResManager.loadKDString("转正日期", "SalarySumFormRpt_26", "swc-hsas-formplugin", new Object[0]));
        // 离职/退休日期
        nameMap.put("actualquitdate", ResManager.loadKDString("离职/退休日期", "SalarySumFormRpt_17", "swc-hsas-formplugin", new Object[0]));
        // 核算任务
        nameMap.put("caltask.name", ResManager.loadKDString("核算任务", "SalarySumFormRpt_18", "swc-hsas-formplugin", new Object[0]));
        // 发薪档案
        nameMap.put("salaryfile.number", ResManager.loadKDString("发薪档案", "SalarySumFormRpt_19", "swc-hsas-formplugin", new Object[0]));
        // 挂靠行政组织
        nameMap.put("adminorg.name", ResManager.loadKDString("挂靠行政组织", "SalarySumFormRpt_20", "swc-hsas-formplugin", new Object[0]));
        return nameMap;
    }

    /**
     *
     * 【原始方式】查询界面校验
     *
     */
    private boolean originalVerify(ReportQueryParam queryParam, FormShowParameter showParam) {
        // 薪资业务单元：必录项
        FilterInfo filterInfo = queryParam.getFilter();
        // Checks run in a fixed order and stop at the first failure, each with its own tip: org,
        // period, that period's dates, currency, then scheme.
        if (SWCStringUtils.isEmpty(filterInfo.getString("org"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择薪资业务单元。", "SalarySumFormRpt_1", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // 薪资期间：必录项
        String period = filterInfo.getString("period");
        if (SWCStringUtils.isEmpty(period)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择薪资期间。", "SalarySumFormRpt_35", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // Each period code checks only its own fields, and an unknown code goes straight on to the
        // currency check.
        switch (period) {
            case "A":

                Date belongStartDate = filterInfo.getDate("belongstartdate");
                Date belongEndDate = filterInfo.getDate("belongenddate");
                if (belongStartDate == null || belongEndDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("薪资开始日期和薪资结束日期不能为空。", "SalarySumFormRpt_27", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }

                if (belongEndDate.before(belongStartDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("薪资结束日期不能早于薪资开始日期。", "SalarySumFormRpt_28", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }

                break;
            case "B":

                Date starPeriod = filterInfo.getDate("startperiod");
                Date endPeriod = filterInfo.getDate("endperiod");
                if (starPeriod == null || endPeriod == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("薪资开始年月和薪资结束年月不能为空。", "SalarySumFormRpt_2", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                // Both ends move to the 1st of their month, so any two days in one month pass.
                endPeriod = getMonthFirstDay(endPeriod, 0);
                starPeriod = getMonthFirstDay(starPeriod, 0);
                if (endPeriod.before(starPeriod)) {
                    this.getView().showTipNotification(ResManager.loadKDString("薪资结束年月不能早于薪资开始年月。", "SalarySumFormRpt_3", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }

                break;
            case "C":
                String periodType = filterInfo.getString("periodtype");
                String calPeriod = filterInfo.getString("calperiod");
                // Both period type and period must be filled; whether the period belongs to the
                // type is left to the calperiod F7 filter.
                if (SWCStringUtils.isEmpty(periodType) || SWCStringUtils.isEmpty(calPeriod)) {
                    this.getView().showTipNotification(ResManager.loadKDString("期间类型和期间不能为空。", "SalarySumFormRpt_32", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                break;
            default:
                break;
        }

        // A currency id of 0 counts as not selected.
        if (filterInfo.getLong("calcurrency") == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算币别。", "SalarySumFormRpt_4", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        // An empty scheme is also set to null in the model and the view, so the field shows as
        // empty.
        if (SWCStringUtils.isEmpty(filterInfo.getString("displayscheme"))) {
            this.getView().getModel().setValue("displayscheme", null);
            this.getView().updateView("displayscheme");
            this.getView().showTipNotification(ResManager.loadKDString("请选择显示方案。", "SalarySumFormRpt_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        } else {
            // The scheme is looked up again in case it was deleted after being picked; if it is
            // missing the field is cleared and the query stops.
            if (filterInfo.getDynamicObject("displayscheme") != null) {
                DynamicObject schemeObj = filterInfo.getDynamicObject("displayscheme");
                DynamicObject displayScheme = SalaryRptService.queryRptDisplaySchemeObj(schemeObj.getLong("id"));
                if (displayScheme == null) {
                    this.getView().getModel().setValue("displayscheme", null);
                    this.getView().updateView("displayscheme");
                    this.getView().showTipNotification(ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。", "SalarySumFormRpt_6", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
            }
        }

        // In this mode zero and null values are always requested, and openway is passed into the
        // filter for the query plugin.
        filterInfo.addFilterItem("openway", showParam.getCustomParam("openway"));
        filterInfo.addFilterItem("isshowzero", Boolean.TRUE);
        filterInfo.addFilterItem("isshownull", Boolean.TRUE);
        return true;
    }

    /**
     *
     * 【引用方式】查询界面校验
     *
     */
    private boolean citeVerify(ReportQueryParam queryParam, FormShowParameter showParam) {
        // 显示方案
        Long displaySchemeId = (Long)showParam.getCustomParam("displayscheme");
        // Each required param is checked in turn, and the first missing one shows a message box
        // and blocks the query.
        if (displaySchemeId == null) {
            this.getView().showMessage(ResManager.loadKDString("显示方案不能为空。", "SalarySumFormRpt_22", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        DynamicObject displayScheme = SalaryRptService.queryRptDisplaySchemeObj(displaySchemeId);
        if (displayScheme == null) {
            this.getView().showMessage(ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。", "SalarySumFormRpt_6", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // 是否显示总计
        Boolean isShowTotal = (Boolean)showParam.getCustomParam("isshowtotal");
        if (isShowTotal == null) {
            this.getView().showMessage(ResManager.loadKDString("是否显示总计不能为空。", "SalarySumFormRpt_23", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        // The currency arrives as a Base64-serialized DynamicObject and the filter as a
        // JSON-serialized QFilter; both are decoded before their null checks.
        DynamicObject calCurrency =
            (DynamicObject)SerializationUtils.deSerializeFromBase64((String)showParam.getCustomParam("calcurrency"));
        if (calCurrency == null) {
            this.getView().showMessage(ResManager.loadKDString("核算币别不能为空。", "SalarySumFormRpt_24", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        QFilter filter =
            (QFilter)SerializationUtils.fromJsonString((String)showParam.getCustomParam("filter"), QFilter.class);
        if (filter == null) {
            this.getView().showMessage(ResManager.loadKDString("查询条件不能为空。", "SalarySumFormRpt_25", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        // A new FilterInfo replaces whatever the query param held, so the on-screen filters play
        // no part in this mode.
        FilterInfo filterInfo = new FilterInfo();

        // 固定的Common_Filter
        filterInfo.addFilterItem("openway", showParam.getCustomParam("openway"));
        filterInfo.addFilterItem("displayscheme", displaySchemeId);
        filterInfo.addFilterItem("isshowtotal", isShowTotal);
        filterInfo.addFilterItem("calcurrency", calCurrency);
        // Unlike the other items, the zero and null flags are copied without any check and may be
        // null.
        filterInfo.addFilterItem("isshowzero", showParam.getCustomParam("isshowzero"));
        filterInfo.addFilterItem("isshownull", showParam.getCustomParam("isshownull"));
        filterInfo.setQFilters(Lists.newArrayList(filter));

        queryParam.setFilter(filterInfo);
        return true;
    }

    /**
     * 人力过滤栏的过滤条件转化为CalTable中的过滤条件
     */
    private FilterCondition copyCondition(FilterCondition cond) {
        // Rows of the incoming condition are changed in place rather than copied, except the
        // isprimary row, which is rebuilt.
        List<SimpleFilterRow> rows = cond.getFilterRow();
        FilterCondition reportCond = new FilterCondition();
        HashSet<String> dateFields = Sets.newHashSet("entrydate", "actualquitdate", "regulardate");
        for (SimpleFilterRow row : rows) {
            // Rows with compare type "37" or "1103" are rewritten to "67" and given a fixed value:
            // a fixed date string for the three date fields and the text "null" for any other
            // field.
            if (row.getCompareType().equals("37") || row.getCompareType().equals("1103")) {
                row.setCompareType("67");
                if (dateFields.contains(row.getFieldName())) {
                    row.getValue().forEach(item -> {
                        item.setValue("1800-01-01");
                    });
                } else {
                    row.getValue().forEach(item -> {
                        item.setValue("null");
                    });
                }
            }
            // isprimary values become boolean text: "1" becomes "true" and any other value
            // "false", so ["1","0"] becomes ["true","false"]; brackets, logic and compare type are
            // carried over.
            if ("empposorgrel.isprimary".equals(row.getFieldName())) {
                List<FilterValue> reportValues = new ArrayList<>(10);
                SimpleFilterRow salaryRow = new SimpleFilterRow();
                salaryRow.setLeftBracket(row.getLeftBracket());
                salaryRow.setCompareType(row.getCompareType());
                salaryRow.setFieldName(row.getFieldName());
                salaryRow.setRightBracket(row.getRightBracket());
                salaryRow.setLogic(row.getLogic());
                salaryRow.setValue(reportValues);
                List<FilterValue> filterValues = row.getValue();
                for (FilterValue filterValue : filterValues) {
                    FilterValue reportValue = new FilterValue();
                    String value = filterValue.getValue().toString();
                    value = "1".equals(value) ? "true" : "false";
                    reportValue.setValue(value);
                    reportValues.add(reportValue);
                }
                reportCond.addFilterRow(salaryRow);
                continue;
            }
            // Every other row, including rows rewritten above, is added as it is.
            reportCond.addFilterRow(row);
        }
        return reportCond;
    }

    /**
     * 构建导出标题的信息
     */
    private String buildTitleMsg() {
        DynamicObject data = this.getModel().getDataEntity();

        // The period code decides which label/value pairs go into the title; an unknown code
        // leaves both arrays holding two nulls.
        String period = data.getString("period");

        String[] begin = new String[2];
        String[] end = new String[2];
        switch (period) {
            case "A":
                Date belongStartDate = data.getDate("belongstartdate");
                Date belongEndDate = data.getDate("belongenddate");
                // Date mode uses the service's configured date format, while year-month mode uses
                // a fixed "yyyy-MM".
                Format format = FormatFactory.get(FormatTypes.Date).getFormat(SalaryRptService.getDateFormat());
                begin[0] = ResManager.loadKDString("薪资开始日期", "SalarySumFormRpt_30", "swc-hsas-formplugin", new Object[0]);
                begin[1] = format.format(belongStartDate);
                end[0] = ResManager.loadKDString("薪资结束日期", "SalarySumFormRpt_31", "swc-hsas-formplugin", new Object[0]);
                end[1] = format.format(belongEndDate);
                break;
            case "B":
                Date startPeriod = data.getDate("startperiod");
                Date endPeriod = data.getDate("endperiod");

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
                begin[0] = ResManager.loadKDString("薪资开始年月", "SalarySumFormRpt_7", "swc-hsas-formplugin", new Object[0]);
                begin[1] = dateFormat.format(startPeriod);
                end[0] = ResManager.loadKDString("薪资结束年月", "SalarySumFormRpt_8", "swc-hsas-formplugin", new Object[0]);
                end[1] = dateFormat.format(endPeriod);
                break;
            case "C":
                String periodType = data.getString("periodtype.name");
                StringBuilder calPeriodStr = new StringBuilder();
                DynamicObjectCollection calPeriodList = data.getDynamicObjectCollection("calperiod");
                begin[0] = ResManager.loadKDString("期间类型", "SalarySumFormRpt_33", "swc-hsas-formplugin", new Object[0]);
                begin[1] = periodType;
                end[0] = ResManager.loadKDString("期间", "SalarySumFormRpt_34", "swc-hsas-formplugin", new Object[0]);
                // Each period name is followed by ';', so two periods give "P1;P2;" with a
                // trailing separator.
                for (DynamicObject calPeriod : calPeriodList) {
                    calPeriodStr.append(calPeriod.getString("fbasedataid.name")).append(';');
                }
                end[1] = calPeriodStr.toString();
                break;
            default:
                break;
        }
        // The result is a JSON array of the report name followed by the two label/value pairs:
        // [name, [startLabel, startValue], [endLabel, endValue]].
        JSONArray json = new JSONArray();
        json.add(SalaryRptTypeEnum.SALARYSUMRPT.getNmae().loadKDString());
        json.add(begin);
        json.add(end);
        return json.toJSONString();
    }

}
