/*
 * Drives a salary detail report form: it sets up the filter panel and the F7 pickers with
 * permission-based filters, checks each query, and turns the user's filter input into report query
 * parameters. The custom parameter "openway" picks the mode. initialize sets it to "1" when it is
 * absent, and that mode validates the filter panel in originalVerify and enriches the query in
 * beforeQuery. Any other value is validated from the custom parameters passed by the opener, in
 * citeVerify; with "2" the page id is also stored in the parent's page cache. Modal sub-forms
 * (salary items, display settings, display scheme, admin org picker) report back through
 * closedCallBack, keyed by callback id, and either update the model or refresh the view. The admin
 * org choice is kept as JSON in "muladminorgjsonval" and is expanded into subordinate org ids only
 * at query time.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsas.formplugin.web.control.SalaryRptList;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Sets;

/**
 * 薪酬明细表
 */
public class SalaryDetailFormRpt extends AbstractReportFormPlugin implements ItemClickListener, BeforeF7SelectListener, BeforeFilterF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(SalaryDetailFormRpt.class);
    
    /**
     * Form id of the modal salary item picker opened by showDialog; its close callback returns
     * under the action id KEY_SALARYITEM.
     */
    private static final String FORM_SALARYITEM = "hsas_salaryitemoption";

    /**
     * Entity whose fields populate the filter grid, and against which beforeQuery adds the grid's
     * condition as a common filter.
     */
    private static final String ENTITY_CALTABLE = "hsas_caltable";

    private static final String KEY_ORG = "org";

    private static final String KEY_PRERIOD = "period";

    private static final String KEY_EMPGROUP = "empgroup";

    private static final String KEY_RPT_SCHEME = "displayscheme";

    private static final String KEY_PAYROLLGROUP = "payrollgroup";

    private static final String KEY_SALARYITEM = "salaryitem";

    private static final String KEY_FILTERGRIDAP = "filtergridap";

    private static final String KEY_REPORTLAP = "reportlap";

    /**
     * Operation key that afterDoOperation reacts to by opening the display setting dialog.
     */
    private static final String KEY_SHOWSET  = "donothing_setting";

    /**
     * Close callback id of the display setting dialog; closedCallBack refreshes the view only when
     * the dialog returns isChange as true.
     */
    private static final String ACTION_SHOWSET = "dispalySetting";
    
    private static final String KEY_REPORT = "reportlistap";

    private static final String KEY_CALCURRENCY = "calcurrency";

    private static final String KEY_LBL_DISPLAY = "lbl_display";

    private static final String KEY_IMG_DISPLAY = "imgdisplay";

    /**
     * Close callback id of the display scheme form opened from the display label or image in
     * click; closedCallBack checks the page cache flag "isChanged" for it.
     */
    private static final String KEY_SCHEME_APPLY = "rptSchemeApply";

    /**
     * Report plugin class name that buildCustomerReport hands to the custom SalaryRptList, so that
     * class runs the report's queries.
     */
    private String RptPluginClassName = "kd.swc.hsas.report.web.EmployeeSalaryDetailRpt";
    
    /**
     * Registering KEY_REPORT as a custom control makes the platform ask onGetControl for it, which
     * supplies a SalaryRptList. The filter grid is bound to ENTITY_CALTABLE and limited to the
     * field keys in setFilterFields. When "openway" is absent the form counts as opened directly:
     * it is set to "1" here and the filter panels are shown, so the later openWay.equals calls in
     * beforeQuery, verifyQuery, afterQuery, afterCreateNewData and formatFilterGrid find a value.
     * With "2", this page's id is put in the parent view's page cache under "pageId", where the
     * parent can read it.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addCustomControls(new String[]{KEY_REPORT});
        FilterGrid filterGrid = this.getControl(KEY_FILTERGRIDAP);
        filterGrid.setEntityNumber(ENTITY_CALTABLE);
        setFilterFields(filterGrid);
        //动态设置查询条件的内容
        FormShowParameter showParam = getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        if (openWay == null) {
            showParam.setCustomParam("openway", "1");
            getView().setVisible(Boolean.TRUE, new String[] {"reportfilterap"});
            getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap"});
        } else if (openWay.equals("2")) {
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                SWCPageCache pageCache = new SWCPageCache(parentView);
                pageCache.put("pageId", getView().getPageId());
            }
        }
    }

    /**
     * The F7 listeners route picker openings into the two beforeF7Select overloads. The click
     * listeners make the display label, the display image and "muladminorg" reach click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setF7SelectListener();
        addClickListeners(new String[] {KEY_LBL_DISPLAY, KEY_IMG_DISPLAY,"muladminorg"});
    }
    
    /**
     * Replaces the control for KEY_REPORT with the SalaryRptList from buildCustomerReport; every
     * other key keeps the platform's default control.
     */
    public void onGetControl(OnGetControlArgs e){
        switch (e.getKey()) {
            case KEY_REPORT:
                ReportList report = buildCustomerReport();
                e.setControl(report);
                break;
            default:
                break;
        }
    }

    /**
     * Handles F7 openings on the main form fields registered in setF7SelectListener. Each case
     * narrows the list shown in the picker by the user's permissions or by other field values in
     * the model; keys with no case open unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String key = args.getProperty().getName();

        switch (key) {
            // Only a real click on the F7 button is cancelled and replaced by the salary item
            // dialog; the selection comes back in closedCallBack under KEY_SALARYITEM.
            case KEY_SALARYITEM:
                BasedataEdit salaryItem = (BasedataEdit)args.getSource();
                if(salaryItem.isF7Click()){
                    args.setCancel (true);
                    showDialog();
                }
                break;
            case KEY_ORG:
                // Users without all-org permission get a "range" custom parameter holding their
                // permitted orgs; users with full permission get no range, so the picker is not
                // limited.
                HasPermOrgResult hasPermOrgResult = HSASPermissionServiceHelper.getPermOrgs("hsas_salarydetailrpt");
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    args.getFormShowParameter().setCustomParam("range",
                            hasPermOrgResult.getHasPermOrgs());
                }
                break;
            case KEY_EMPGROUP:
                // Super users see every employee group returned for the app; everyone else sees
                // only the overlap with the groups granted on the report's permission item.
                // Example: app groups [1,2,3] and permitted {2,3,4} give [2,3].
                List<Long> empGroupIds = HSASPermissionServiceHelper.getEmpgroupByAppNumber();
                Boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
                if(!isSuperUser) {
                    Set<Long> idsByPerson = HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_salarydetailrpt");
                    empGroupIds = empGroupIds.stream().filter(item -> idsByPerson.contains(item))
                            .collect(Collectors.toList());
                }
                QFilter empGroupQfilter = new QFilter("id","in",empGroupIds);
                ListShowParameter empGroupParameter = (ListShowParameter)args.getFormShowParameter();
                empGroupParameter.getListFilterParameter().setFilter(empGroupQfilter);
                break;
            case KEY_PAYROLLGROUP:
                // Payroll groups are limited to those whose org is among the user's permitted
                // orgs, unless the user holds all-org permission.
                HasPermOrgResult payRollPermOrgResult =
                    HSASPermissionServiceHelper.getPermOrgs("hsas_salarydetailrpt");
                if (!payRollPermOrgResult.hasAllOrgPerm()) {
                    QFilter payRollFilter = new QFilter("org", "in", payRollPermOrgResult.getHasPermOrgs());
                    ListShowParameter param = (ListShowParameter)args.getFormShowParameter();
                    param.getListFilterParameter().setFilter(payRollFilter);
                }
                break;
            case KEY_RPT_SCHEME:
                // 【F7过滤】显示方案
                QFilter qFilter = new QFilter("creator", "=", RequestContext.get().getUserId());
                ListShowParameter listarameter = (ListShowParameter)args.getFormShowParameter();
                // Together with the creator condition, only display schemes that the current user
                // created for this report form are listed.
                qFilter.and(new QFilter("reportformid", "=", "hsas_salarydetailrpt"));
                listarameter.setCaption(ResManager.loadKDString("个人方案列表", "SalaryDetailFormRpt_3", "swc-hsas-formplugin", new Object[0]));
                listarameter.getListFilterParameter().setFilter(qFilter);
                break;
            // For non-super users the period types are limited by the base data filter of the
            // current context org; a null filter leaves the list unrestricted.
            case "periodtype":
                // 期间类型控制配置
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    long orgID = RequestContext.get().getOrgId();
                    QFilter periodTypeFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_calperiodtype", orgID);
                    if (periodTypeFilter != null) {
                        ListShowParameter param = (ListShowParameter)args.getFormShowParameter();
                        param.getListFilterParameter().setFilter(periodTypeFilter);
                    }
                }
                break;
            // Periods are listed only for the period type currently in the model; propertyChanged
            // clears "calperiod" whenever "periodtype" changes, which keeps the two fields
            // consistent.
            case "calperiod":
                // 过滤对应的期间类型的期间数据
                DynamicObject data = (DynamicObject)this.getModel().getDataEntity();
                // 期间类型qfilter
                QFilter calPeriodFilter = new QFilter("periodtypeid", "=", data.getLong("periodtype.id"));
                ListShowParameter param = (ListShowParameter)args.getFormShowParameter();
                param.getListFilterParameter().setFilter(calPeriodFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Handles F7 openings from rows of the filter grid, keyed by the grid field name. Each
     * restriction is added with addCustomQFilter rather than by replacing the list filter.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        String key = e.getFieldName();
        switch (key) {
            case "salaryfile.number": {
                // Without all-org permission the salary file list must match three conditions
                // together: org among the permitted orgs, admin org among the permitted admin
                // orgs, and employee group in the intersected group list. With all-org permission
                // only the employee group condition applies, using the app's groups without the
                // intersection.
                List<Long> empGroupIds = HSASPermissionServiceHelper.getEmpgroupByAppNumber();
                HasPermOrgResult OrgResult = HSASPermissionServiceHelper.getPermOrgs("hsas_salarydetailrpt");
                QFilter filter;
                if (!OrgResult.hasAllOrgPerm()) {
                    Set<Long> adminorgId =
                        HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salarydetailrpt");
                    Set<Long> idsByPerson = HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_salarydetailrpt");
                    empGroupIds = empGroupIds.stream().filter(item -> idsByPerson.contains(item))
                            .collect(Collectors.toList());
                    filter = new QFilter("org", "in", OrgResult.getHasPermOrgs());
                    filter.and("adminorg", "in", adminorgId);
                    filter.and("empgroup", "in", empGroupIds);
                } else {
                    filter = new QFilter("empgroup", "in", empGroupIds);
                }
                // 【F7过滤】按管理员维度进行过滤
                e.addCustomQFilter(filter);
                break;
            }
            case "position.name":// 岗位
                // 【F7过滤】按管理员维度进行过滤
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    // Non-super users see only positions whose admin org is among the admin orgs
                    // granted on this report's permission item.
                    Set<Long> adminorgId =
                        HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salarydetailrpt");
                    QFilter filter = new QFilter("adminorg", "in", adminorgId);
                    e.addCustomQFilter(filter);
                }
                break;
            case "caltask.name":
                // 【F7过滤】按管理员维度进行过滤
                HasPermOrgResult hasPermOrgResult = HSASPermissionServiceHelper.getPermOrgs("hsas_salarydetailrpt");
                // Calculation tasks are restricted only for users lacking all-org permission, and
                // then by both admin org and org.
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    Set<Long> adminorgId =
                        HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salarydetailrpt");
                    QFilter filter = new QFilter("adminorg", "in", adminorgId);
                    filter.and("org", "in", hasPermOrgResult.getHasPermOrgs());
                    e.addCustomQFilter(filter);
                }
                break;
            // The calculation rule, pay subject and tax unit cases share one pattern and differ
            // only in the base data entity: super users, or a null filter, get no restriction.
            case "calrule.name":
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    long orgID = RequestContext.get().getOrgId();
                    QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_calrule", orgID);
                    if (filter != null) {
                        e.addCustomQFilter(filter);
                    }
                }
                break;
            case "paysubject.name":
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    long orgID = RequestContext.get().getOrgId();
                    QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_paysubject", orgID);
                    if (filter != null) {
                        e.addCustomQFilter(filter);
                    }
                }
                break;
            case "taxunit.name":
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    long orgID = RequestContext.get().getOrgId();
                    QFilter filter = SWCPermissionServiceHelper.getBaseDataFilter("hbss_taxunit", orgID);
                    if (filter != null) {
                        e.addCustomQFilter(filter);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when the report was opened from its own filter panel (openway "1"); in other modes
     * the filter built in citeVerify is used unchanged. The order matters: display settings are
     * read, sum type and total flags are written into the filter, the grid condition is added as a
     * common filter, and the admin org ids are written last.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FormShowParameter showParameter = getView().getFormShowParameter();
        String openWay = (String) showParameter.getCustomParam("openway");
        if (openWay.equals("1")) { // 打开方式为从过滤器打开
            //将过滤条件转换为单据模型能识别的类型
            FilterGrid filterGrid = this.getControl(KEY_FILTERGRIDAP);
            ITimeService timeService = getView().getService(ITimeService.class);
            IUserService userService = (IUserService)getView().getService(IUserService.class);
            SalaryRptService service = new SalaryRptService();
            Map<String, Object> displaySetForm = service.getDisplaySetting(getView(), SalaryRptTypeEnum.SALARYDETAILRPT.getCode());
            FilterCondition reportCond = copyCondition(filterGrid.getFilterGridState().getFilterCondition());
            // Falls back to 2 when the display setting map holds no usable "sumtype";
            // "isshowtotal" below falls back to true the same way.
            int sumtype = MapUtils.getInteger(displaySetForm, "sumtype", 2);
            // 处理小计汇总类型sumtypesign条件
            FilterItemInfo item = queryParam.getFilter().getFilterItem("sumtypesign");
            // An existing filter item is updated in place and a new one is added only when it is
            // missing, so the filter never holds the key twice.
            if (item != null) {
                item.setValue(sumtype);
            } else {
                queryParam.getFilter().addFilterItem("sumtypesign", sumtype);
            }
            // 是否显示总计
            boolean isShowTotal = MapUtils.getBooleanValue(displaySetForm, "isshowtotal", true);
            FilterItemInfo totalItem = queryParam.getFilter().getFilterItem("isshowtotal");
            if (totalItem != null) {
                totalItem.setValue(isShowTotal);
            } else {
                queryParam.getFilter().addFilterItem("isshowtotal", isShowTotal);
            }
            queryParam.getFilter().addCommFilter(ENTITY_CALTABLE, reportCond, timeService, userService);
            // Overwrites the "muladminorgval" filter item with the selected admin orgs expanded by
            // getAdminOrgListWithLowers.
            setFilterAdminOrgListWithLowers(queryParam);
        }
    }

    /**
     * Wraps each admin org id in an empty "hbss_adminorg" object that carries only its id, so the
     * filter item holds a collection shaped like a multi-select base data value. An empty
     * selection yields an empty collection.
     */
    private void setFilterAdminOrgListWithLowers(ReportQueryParam queryParam) {
        List<Long> adminOrgList = getAdminOrgListWithLowers();
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_adminorg");
        DynamicObjectCollection adminOrgColl = new DynamicObjectCollection();
        DynamicObject tempDy = null;
        for (Long id : adminOrgList) {
            tempDy = serviceHelper.generateEmptyDynamicObject();
            tempDy.set("id", id);
            adminOrgColl.add(tempDy);
        }
        FilterItemInfo adminOrgVal = queryParam.getFilter().getFilterItem("muladminorgval");
        adminOrgVal.setValue(adminOrgColl);
    }

    /**
     * After binding, the payroll group and salary item fields are enabled only when an org is set.
     * The date fields are shown to match the current period mode, and the filter grid captions are
     * adjusted.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object orgValue = this.getModel().getValue(KEY_ORG);
        setPayRollGroupAndSalaryItemStyle(orgValue, KEY_PAYROLLGROUP);
        setPayRollGroupAndSalaryItemStyle(orgValue, KEY_SALARYITEM);
        // 设置期间显示的情况
        setDateIsVisible((String)this.getModel().getValue(KEY_PRERIOD));
        // 格式化过滤器
        formatFilterGrid();
    }

    /**
     * The period value picks which pair of date fields is visible and required; all other date
     * fields are hidden, made optional and cleared. "A" keeps the salary date pair, "B" the salary
     * year-month pair, and "C" the period type and period. Null hides all six fields, while an
     * unknown value changes nothing.
     */
    private void setDateIsVisible(String value) {
        if (null == value) {
            // 都隐藏
            resetDateControl(new String[] {}, new String[] {"belongstartdate", "belongenddate", "startperiod",
                "endperiod", "periodtype", "calperiod"});
            return;
        }
        switch (value) {
            case "A":// 薪资日期
                resetDateControl(new String[] {"belongstartdate", "belongenddate"},
                    new String[] {"startperiod", "endperiod", "periodtype", "calperiod"});
                break;
            case "B":// 薪资期间
                resetDateControl(new String[] {"startperiod", "endperiod"},
                    new String[] {"belongstartdate", "belongenddate", "periodtype", "calperiod"});
                break;
            case "C":// 核算期间
                resetDateControl(new String[] {"periodtype", "calperiod"},
                    new String[] {"belongstartdate", "belongenddate", "startperiod", "endperiod"});
                break;
            default:
                break;
        }
    }

    /**
     * Hidden fields are also cleared, so a value entered under a previously chosen period mode
     * does not stay in the model and reach the query.
     */
    private void resetDateControl(String[] openKeys, String[] offKeys) {
        for (String openKey : openKeys) {// 打开字段的属性
            this.getView().setVisible(Boolean.TRUE, new String[] {openKey});
            ((FieldEdit)this.getControl(openKey)).setMustInput(true);
        }
        for (String offKey : offKeys) {// 关闭字段的属性
            this.getView().setVisible(Boolean.FALSE, new String[] {offKey});
            ((FieldEdit)this.getControl(offKey)).setMustInput(false);
            setValue(offKey, null);
        }
    }

    // 给定控件key，设置控件值
    private void setValue(String key, Object object) {
        // The model change is made between beginInit and endInit, then updateView pushes that one
        // field to the client.
        this.getModel().beginInit();
        this.getModel().setValue(key, object);
        this.getModel().endInit();
        this.getView().updateView(key);
    }
    
    /**
     * Rewrites the grid condition into a form the report query accepts. Rows with compare type
     * "37" or "1103" become "67": their values are set to "1800-01-01" for the three date fields
     * and to the text "null" for any other field. An "empposorgrel.isprimary" row is replaced by a
     * new row whose values map "1" to "true" and anything else to "false"; values ["1","0"] become
     * ["true","false"]. All other rows are passed through as they are.
     */
    private FilterCondition copyCondition(FilterCondition cond) {
        List<SimpleFilterRow> rows = cond.getFilterRow();
        FilterCondition reportCond = new FilterCondition();
        // These three fields get the date value in the rewrite; they match the date keys listed in
        // setFilterFields.
        HashSet<String> dateFields = Sets.newHashSet("entrydate", "actualquitdate", "regulardate");
        for (SimpleFilterRow row : rows) {//将sql式转换为报表SQL式的模式
            if (row.getCompareType().equals("37") || row.getCompareType().equals("1103")) {
                row.setCompareType("67");
                if (dateFields.contains(row.getFieldName())) {
                    row.getValue().forEach(item -> item.setValue("1800-01-01"));
                } else {
                    row.getValue().forEach(item -> item.setValue("null"));
                }
            }
            if ("empposorgrel.isprimary".equals(row.getFieldName())) {
                List<FilterValue> reportValues = new ArrayList<>(10);
                // Brackets, logic and compare type are copied so the new row keeps the same place
                // in the condition expression as the row it replaces.
                SimpleFilterRow salaryRow = new SimpleFilterRow(); 
                salaryRow.setLeftBracket(row.getLeftBracket());
                salaryRow.setCompareType(row.getCompareType());
                salaryRow.setFieldName(row.getFieldName());
                salaryRow.setRightBracket(row.getRightBracket());
                salaryRow.setLogic(row.getLogic());
                salaryRow.setValue(reportValues);
                // 是否主任职过滤
                List<FilterValue> filterValues = row.getValue();
                for (FilterValue filterValue : filterValues) {
                    FilterValue reportValue = new FilterValue();
                    String value = filterValue.getValue().toString();
                    value = "1".equals(value) ? "true" : "false";
                    reportValue.setValue(value);
                    reportValues.add(reportValue);
                }
                reportCond.addFilterRow(salaryRow);
                // Skips the line below, so the original isprimary row is not added next to its
                // rewritten copy.
                continue;
            }
            reportCond.addFilterRow(row);
        }
        return reportCond;
    }

    /**
     * Only the filter panel mode has a filter grid to format. A caption from buildNameMap takes
     * precedence; failing that, a caption is cut at its first '.', so "Job.Name" becomes "Job".
     * Captions with neither keep their default.
     */
    private void formatFilterGrid() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        String openWay = (String) showParameter.getCustomParam("openway");
        if (openWay.equals("1")) {
            Map<String, Object> nameMap = buildNameMap();
            FilterGrid filterGrid = this.getControl(KEY_FILTERGRIDAP);
            List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
            for (Map<String, Object> map : fieldColumns) {
                String fieldName = (String)map.get("fieldName");
                String fieldCaption = (String)map.get("fieldCaption");
                Object nameObj = nameMap.get(fieldName);
                if(nameObj != null) {
                    map.put("fieldCaption", nameObj);
                } else if (fieldCaption.indexOf('.') >= 0) {
                    int pointIndex = fieldCaption.indexOf('.');
                    map.put("fieldCaption", fieldCaption.substring(0, pointIndex));
               }
           }
        }
    }

    /**
     * Localized captions keyed by grid field name, used by formatFilterGrid in place of the grid's
     * default captions.
     */
    private Map<String, Object> buildNameMap() {
        Map<String, Object> nameMap = Maps.newHashMapWithExpectedSize(16);
        nameMap.put("empposorgrel.isprimary", ResManager.loadKDString("是否主任职", "SalarySumFormRpt_14", "swc-hsas-formplugin", new Object[0]));
        nameMap.put("empposorgrel.postype.name", ResManager.loadKDString("任职类型", "SalarySumFormRpt_15", "swc-hsas-formplugin", new Object[0]));
        nameMap.put("entrydate", ResManager.loadKDString("入职日期", "SalarySumFormRpt_16", "swc-hsas-formplugin", new Object[0]));
        nameMap.put("regulardate", ResManager.loadKDString("转正日期", "SalarySumFormRpt_26", "swc-hsas-formplugin", new Object[0]));
        nameMap.put("actualquitdate", ResManager.loadKDString("离职/退休日期", "SalarySumFormRpt_17", "swc-hsas-formplugin", new Object[0]));
        nameMap.put("caltask.name", ResManager.loadKDString("核算任务", "SalarySumFormRpt_18", "swc-hsas-formplugin", new Object[0]));
        nameMap.put("salaryfile.number", ResManager.loadKDString("发薪档案", "SalarySumFormRpt_19", "swc-hsas-formplugin", new Object[0]));
        nameMap.put("adminorg.name", ResManager.loadKDString("挂靠行政组织", "SalarySumFormRpt_20", "swc-hsas-formplugin", new Object[0]));
        return nameMap;
    }

    /**
     * Opens the display setting dialog as a modal form. It passes this view's custom parameters
     * together with the report type, and its close is handled in closedCallBack under
     * ACTION_SHOWSET.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String eventKey = eventArgs.getOperateKey();
        if (KEY_SHOWSET.equals(eventKey)) {
            // 打开显示设置窗口
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            FormShowParameter showParameter = new FormShowParameter();
            // 是否改变了选项
            customParams.put("isChange", Boolean.FALSE);
            customParams.put("reporttype", SalaryRptTypeEnum.SALARYDETAILRPT.getCode());
            showParameter.setFormId("hsas_salaryrptdisset");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_SHOWSET));
            showParameter.setCustomParams(customParams);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Shows the report panel after each query; when the report is embedded (openway "2") the
     * toolbar is hidden as well.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        boolean isVisible=true;
        this.getView().setVisible(isVisible, new String[] {KEY_REPORTLAP});
        super.afterQuery(queryParam);
        FormShowParameter showParam = getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        if (openWay.equals("2")) {
            getView().setVisible(Boolean.FALSE, new String[] {"toolbarap"});
        }
    }

    /**
     * New data gets the user's default display scheme and the current org. In openway "2" the view
     * is refreshed afterwards.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 读取个人定义方案（默认方案）
        String reportFormId = "hsas_salarydetailrpt";
        // 设置默认方案
        DynamicObject defaultSchemeObj = SalaryRptService.queryDefaultScheme(reportFormId);
        // Without a default scheme the scheme field is set to null, so originalVerify later asks
        // the user to choose one.
        this.getModel().setValue(KEY_RPT_SCHEME, Objects.isNull(defaultSchemeObj) ? null : defaultSchemeObj.getLong("id"));
        // 设置默认业务单元
        String createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
        // The org is defaulted only when empty, so an org already in the model is kept.
        if (this.getModel().getValue(KEY_ORG) == null && !SWCStringUtils.isEmpty(createOrg)) {
            this.getModel().setValue(KEY_ORG, Long.valueOf(createOrg));
        }
        FormShowParameter showParam = getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        if (openWay.equals("2")) {
            getView().refresh();
        }
    }

    /**
     * Dispatches dialog results by the callback id given when each dialog was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        switch (event.getActionId()) {
            case KEY_SALARYITEM:
                if (event.getReturnData() != null) {
                    // The salary item dialog returns a map whose "items" entry holds the chosen
                    // ids. Null return data leaves the field as it was, and an empty or missing
                    // list clears it.
                    Map<String, Object> salaryItemMap = (Map<String, Object>)event.getReturnData();
                    List<Long> salaryItemList = (List<Long>)salaryItemMap.get("items");
                    if (salaryItemList != null && salaryItemList.size() != 0) {
                        this.getModel().setValue(KEY_SALARYITEM, salaryItemList.toArray());
                    } else {
                        this.getModel().setValue(KEY_SALARYITEM, null);
                    }
                }
                break;
            case ACTION_SHOWSET:
                Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
                // getBooleanValue yields false when the map is null or lacks "isChange", so
                // closing without returning data does not refresh.
                boolean isChange = MapUtils.getBooleanValue(returnData, "isChange");
                if (isChange) {
                    this.getView().refresh();  // 修改了设置，刷新
                }
                break;
            case KEY_SCHEME_APPLY:
                // The flag is removed before the refresh, so a later close of the scheme form does
                // not refresh again on the same stale flag; without the flag nothing happens.
                SWCPageCache pageCache = new SWCPageCache(getView());
                // 从pageCache中获取方案是否改变
                Boolean isChanged = pageCache.get("isChanged", Boolean.class);
                if (!Objects.isNull(isChanged) && isChanged) {
                    pageCache.remove("isChanged");
                    this.getView().refresh();
                }
                else {
                    return;
                }
                break;
            case "muladminorg":
                closedCallBackAdminOrg(event);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the picker's "showName" as the display text and the chosen org list as JSON in
     * "muladminorgjsonval", which getAdminOrgJsonVal reads back at query time. An empty list also
     * clears "muladminorgval". A JSON failure is only logged, leaving the display text already
     * set.
     */
    private void closedCallBackAdminOrg(ClosedCallBackEvent event) {
        if (event.getReturnData() == null) {
            return;
        }
        Map<String, Object> resultMap = (Map<String, Object>)event.getReturnData();
        this.getModel().setValue("muladminorg", resultMap.get("showName"));
        try {
            List<Map<String, String>> adminOrgList = (List<Map<String, String>>)resultMap.get("adminOrgList");
            this.getModel().setValue("muladminorgjsonval", JSONUtils.toString(adminOrgList));
            if (CollectionUtils.isEmpty(adminOrgList)) {
                setValue("muladminorgval", null);
            }
        } catch (IOException e) {
            LOGGER.error("closedCallBack,JSONUtils.toString error:", e);
        }
    }

    /**
     * Reacts to edits in the filter panel, using the new value from the first change set entry for
     * the period switch and the model's current values for the date checks.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        DynamicObject data = (DynamicObject)this.getModel().getDataEntity();
        switch (propertyName) {
            case KEY_PRERIOD:// 期间类型，要对应字段显示与隐藏
                setDateIsVisible((String)value);
                break;
            case "belongstartdate":
            case "belongenddate":// 按薪资日期筛选
                Date belongstartdate = data.getDate("belongstartdate");
                Date belongenddate = data.getDate("belongenddate");
                // Both dates must be present before they are compared, so entering the first date
                // of a pair never triggers a tip.
                if (belongstartdate != null && belongenddate != null) {
                    // 存在时才校验日期
                    compareDate(propertyName, belongstartdate, belongenddate);
                }
                break;
            case "startperiod":
            case "endperiod":// 按薪资期间筛选
                Date startPeriod = data.getDate("startperiod");
                Date endPeriod = data.getDate("endperiod");
                // Both year-months are moved to the first of their month before comparing, so the
                // same month counts as a valid range whatever the day. Example: a start on the
                // 20th and an end on the 3rd of the same month both become the 1st, and no tip
                // appears.
                if (startPeriod != null && endPeriod != null) {
                    startPeriod = getMonthFirstDay(startPeriod, 0);
                    endPeriod = getMonthFirstDay(endPeriod, 0);
                    compareDate(propertyName, startPeriod, endPeriod);
                }
                break;
            case "periodtype":// 期间类型
                // 将期间值置空
                setValue("calperiod", null);
                break;
            case "muladminorg":
                // Clearing the display text also clears the stored JSON, so getAdminOrgJsonVal
                // returns an empty list and no admin org ids are sent.
                String adminOrg = data.getString("muladminorg");
                if (StringUtils.isEmpty(adminOrg)) {
                    setValue("muladminorgjsonval", null);
                }
                break;
            default:
                break;
        }
    }
    
    // 控件重新变化，校验日期
    private boolean compareDate(String changedKey, Date startDate, Date endDate) {
        // Only shows a tip chosen by which field changed; the entered value stays in the model,
        // and originalVerify blocks the query later.
        if (endDate.before(startDate)) {
            switch (changedKey) {
                case "belongstartdate":// 薪资开始日期
                    getView().showTipNotification(
                        ResManager.loadKDString("薪资开始日期不能晚于薪资结束日期。", "SalarySumFormRpt_29", "swc-hsas-formplugin", new Object[0]));
                    break;
                case "belongenddate":// 薪资结束日期
                    getView().showTipNotification(
                        ResManager.loadKDString("薪资结束日期不能早于薪资开始日期。", "SalarySumFormRpt_28", "swc-hsas-formplugin", new Object[0]));
                    break;
                case "startperiod":// 薪资开始年月
                    getView().showTipNotification(
                        ResManager.loadKDString("薪资开始年月不能晚于薪资结束年月。", "SalarySumFormRpt_9", "swc-hsas-formplugin", new Object[0]));
                    break;
                case "endperiod":// 薪资结束年月
                    getView().showTipNotification(
                        ResManager.loadKDString("薪资结束年月不能早于薪资开始年月。", "SalarySumFormRpt_3", "swc-hsas-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
        }
        return true;
    }
    
    /**
     * Filter panel queries (openway "1") are checked against the panel's FilterInfo. Any other
     * mode is checked and rebuilt from the opener's custom parameters.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FormShowParameter showParam = getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        if(openWay.equals("1")) {
            return originalVerify(queryParam,showParam);
        }else {
            return citeVerify(queryParam,showParam);
        }
    }

    // 引用时的校验
    private boolean citeVerify(ReportQueryParam queryParam,FormShowParameter showParam) {
        // Checks the parameters in a fixed order (scheme, scheme existence, total flag, currency,
        // sum type, filter) and stops with a message at the first missing one.
        Long displaySchemeId = (Long)showParam.getCustomParam(KEY_RPT_SCHEME);
        if (displaySchemeId == null) {
            getView().showMessage(
                ResManager.loadKDString("显示方案不能为空。", "SalarySumFormRpt_22", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        DynamicObject displayScheme = SalaryRptService.queryRptDisplaySchemeObj(displaySchemeId);
        if (displayScheme == null) {
            getView().showMessage(
                ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。", "SalarySumFormRpt_6", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        Boolean isShowTotal = (Boolean)showParam.getCustomParam("isshowtotal");
        if (isShowTotal == null) {
            getView().showMessage(
                    ResManager.loadKDString("是否显示总计不能为空。", "SalarySumFormRpt_23", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // The currency arrives as a Base64-serialized object string and is deserialized before the
        // null check.
        DynamicObject calCurrency =
            (DynamicObject)SerializationUtils.deSerializeFromBase64((String)showParam.getCustomParam(KEY_CALCURRENCY));
        if (calCurrency == null) {
            getView().showMessage(
                    ResManager.loadKDString("核算币别不能为空。", "SalarySumFormRpt_24", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        String sumTypeSign = (String)showParam.getCustomParam("sumtypesign");
        if (StringUtils.isEmpty(sumTypeSign)) {
            getView().showMessage(
                ResManager.loadKDString("小计类型不能为空。", "SalaryDetailFormRpt_4", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // The query condition arrives as a JSON string and is turned back into a QFilter.
        QFilter filter = (QFilter)SerializationUtils
            .fromJsonString((String)showParam.getCustomParam("filter"), QFilter.class);
        if (filter == null) {
            getView().showMessage(
                    ResManager.loadKDString("查询条件不能为空。", "SalarySumFormRpt_25", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // A fresh FilterInfo replaces whatever filter the query carried. "isshowzero" and
        // "isshownull" are copied from the parameters without any check.
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.addFilterItem("openway", showParam.getCustomParam("openway"));
        filterInfo.addFilterItem("displayscheme", displaySchemeId);
        filterInfo.addFilterItem("isshowtotal", isShowTotal);
        filterInfo.addFilterItem("sumtypesign", sumTypeSign);
        filterInfo.addFilterItem(KEY_CALCURRENCY, calCurrency);
        filterInfo.addFilterItem("isshowzero", showParam.getCustomParam("isshowzero"));
        filterInfo.addFilterItem("isshownull", showParam.getCustomParam("isshownull"));
        filterInfo.setQFilters(Lists.newArrayList(filter));
        queryParam.setFilter(filterInfo);
        return true;
    }

    /**
     * Splits the stored admin org entries by their "iscontainlowers" flag: orgs without it are
     * used as they are, and orgs with it are expanded to themselves plus their permitted
     * subordinates. Example: {orgid 10, false} and {orgid 20, true} give 10 plus 20 and its
     * permitted descendants. The union set removes duplicates.
     */
    private List<Long> getAdminOrgListWithLowers() {
        List<Long> idList = new ArrayList<>(10);
        List<Map<String, String>> adminOrgList = getAdminOrgJsonVal();
        if (CollectionUtils.isEmpty(adminOrgList)) {
            return idList;
        }
        // A missing flag parses to false, so such an entry counts as not containing lowers; a
        // missing "orgid" makes Long.parseLong throw.
        Set<Long> notContainlowersList = adminOrgList.stream().filter(item -> !Boolean.parseBoolean(item.get("iscontainlowers")))
                .map(t -> Long.parseLong(t.get("orgid"))).collect(Collectors.toSet());
        Set<Long> containlowerList = adminOrgList.stream().filter(item -> Boolean.parseBoolean(item.get("iscontainlowers")))
                .map(t -> Long.parseLong(t.get("orgid"))).collect(Collectors.toSet());
        Set<Long> subAdminOrgList = getSubAdminOrgList(containlowerList);
        Set<Long> idSet = new HashSet<>(16);
        idSet.addAll(notContainlowersList);
        idSet.addAll(subAdminOrgList);
        idList.addAll(idSet);
        return idList;
    }

    /**
     * An empty JSON string, or one that fails to parse, yields an empty list; a parse failure is
     * logged and the initial empty list is returned.
     */
    private List<Map<String, String>> getAdminOrgJsonVal() {
        String adminOrgListStr = this.getModel().getDataEntity().getString("muladminorgjsonval");
        List<Map<String, String>> adminOrgList = new ArrayList<>(10);
        if (SWCStringUtils.isEmpty(adminOrgListStr)) {
            return adminOrgList;
        }
        try {
            adminOrgList = (List<Map<String, String>>)JSONUtils.cast(adminOrgListStr, List.class);
        } catch (IOException e) {
            LOGGER.error("getAdminOrgListWithLowers,JSONUtils.cast error:", e);
        }
        return adminOrgList;
    }
    
    /**
     * First reads the structure long numbers of the given orgs and returns an empty set when none
     * exist. Each long number then adds an OR condition matching its descendants by the prefix
     * plus "!". For example, "X!Y" matches "X!Y!Z" but not "X!YZ". The combined condition is
     * queried together with the permitted admin org filter, so the result holds the given orgs and
     * their descendants, limited to admin orgs the user may view.
     */
    private Set<Long> getSubAdminOrgList(Set<Long> orgIds) {
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        DynamicObject[] longNumberDys = HRBaseDaoFactory.getInstance("hbos_adminstruct")
            .query("structlongnumber", new QFilter[] {orgIdFilter});
        Set<Long> subOrgIds = new HashSet<>(16);
        if (Objects.isNull(longNumberDys) || longNumberDys.length == 0) {
            return subOrgIds;
        }
        for (DynamicObject longNumberDy : longNumberDys) {
            String longNumber = longNumberDy.getString("structlongnumber");
            if (StringUtils.isNotEmpty(longNumber)) {
                QFilter longNumberFilter = new QFilter("structlongnumber", "like", longNumber + "!" + "%");
                orgIdFilter.or(longNumberFilter);
            }
        }
        // 获取有行政组织查看权限的行政组织
        Set<Long> permAdminOrgIds =
            SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X",
                "hsas_salarydetailrpt");
        QFilter permAdminOrgFilter = new QFilter("adminorg.id", "in", permAdminOrgIds);
        QFilter[] filters = {orgIdFilter, permAdminOrgFilter};
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("hbos_adminstruct")
            .queryColl("adminorg.id adminorg", filters, null);
        int size = dyColl.size();
        for (int i = 0; i < size; i++) {
            // The selected column is aliased "adminorg", which is why each row is read by that
            // name.
            subOrgIds.add(((DynamicObject)dyColl.get(i)).getLong("adminorg"));
        }
        return subOrgIds;
    }

    // 点击过滤面板的查询按钮进行查询的校验规则
    private boolean originalVerify(ReportQueryParam queryParam,FormShowParameter showParam) {
        // Checks run in order (currency, period mode and its dates, org, scheme, scheme existence)
        // and stop at the first failure with a tip. Only a query that passes every check gets the
        // extra filter items at the end.
        FilterInfo filterInfo = queryParam.getFilter();
        // An id of 0 is treated as no currency selected.
        if (filterInfo.getLong("calcurrency") == 0L) {
            // 核算币别不能为空
            getView().showTipNotification(
                    ResManager.loadKDString("请选择核算币别。", "SalarySumFormRpt_4", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        String period = filterInfo.getString("period");
        if (SWCStringUtils.isEmpty(period)) {
            // 未选择薪资期间
            getView().showTipNotification(
                    ResManager.loadKDString("请选择薪资期间。", "SalarySumFormRpt_35", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        switch (period) {
            case "A":
                // 判断薪资结束日期不能早于薪资开始日期
                Date belongStartDate = filterInfo.getDate("belongstartdate");
                Date belongEndDate = filterInfo.getDate("belongenddate");
                if (belongStartDate != null && belongEndDate != null) {
                    // 不为null时，才需要校验起止日期
                    if (belongEndDate.before(belongStartDate)) {
                        getView().showTipNotification(
                                ResManager.loadKDString("薪资结束日期不能早于薪资开始日期。", "SalarySumFormRpt_28", "swc-hsas-formplugin", new Object[0]));
                        return false;
                    }
                } else {
                    // 为null，不能点击查询按钮
                    getView().showTipNotification(
                            ResManager.loadKDString("薪资开始日期和薪资结束日期不能为空。", "SalarySumFormRpt_27", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                break;
            case "B":
                // 判断薪资结束年月不能早于薪资开始年月
                Date starPeriod = filterInfo.getDate("startperiod");
                Date endPeriod = filterInfo.getDate("endperiod");
                if (starPeriod != null && endPeriod != null) {
                    // 对开始月份不为null时，才需要判断起止时间
                    // 设置开始结束月份为 1号，因为是判断月度早晚时，不需要管天数
                    starPeriod = getMonthFirstDay(starPeriod, 0);
                    endPeriod = getMonthFirstDay(endPeriod, 0);
                    if (endPeriod.before(starPeriod)) {
                        getView().showTipNotification(
                                ResManager.loadKDString("薪资结束年月不能早于薪资开始年月。", "SalarySumFormRpt_3", "swc-hsas-formplugin", new Object[0]));
                        return false;
                    }
                } else {
                    // 为null，不能点击查询按钮，什么年月都没有
                    getView().showTipNotification(
                            ResManager.loadKDString("薪资开始年月和薪资结束年月不能为空。", "SalarySumFormRpt_2", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                break;
            case "C":
                String periodType = filterInfo.getString("periodtype");
                String calPeriod = filterInfo.getString("calperiod");
                if (SWCStringUtils.isEmpty(periodType) || SWCStringUtils.isEmpty(calPeriod)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("期间类型和期间不能为空。", "SalarySumFormRpt_32", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                break;
            default:
                break;
        }
        // 薪酬业务单元不能为空
        if (SWCStringUtils.isEmpty(filterInfo.getString(KEY_ORG))) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择薪资业务单元。", "SalarySumFormRpt_1", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // 显示方案不能为空
        if (SWCStringUtils.isEmpty(filterInfo.getString(KEY_RPT_SCHEME))) {
            // The scheme field is also reset and pushed to the client, so the panel shows the
            // empty scheme that caused the tip.
            getView().getModel().setValue(KEY_RPT_SCHEME, null);
            getView().updateView(KEY_RPT_SCHEME);
            getView().showTipNotification(
                ResManager.loadKDString("请选择显示方案。", "SalarySumFormRpt_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // 判断显示方案是否被删除了
        if (!Objects.isNull(filterInfo.getDynamicObject(KEY_RPT_SCHEME))) {
            // 显示方案已选择了
            DynamicObject schemeObj = filterInfo.getDynamicObject(KEY_RPT_SCHEME);
            // A scheme that no longer exists is cleared from the model, so the user has to pick
            // another one before querying again.
            DynamicObject rptDisplaySchemeObj = SalaryRptService.queryRptDisplaySchemeObj(schemeObj.getLong("id"));
            if (rptDisplaySchemeObj == null) {
                getView().getModel().setValue(KEY_RPT_SCHEME, null);
                getView().updateView(KEY_RPT_SCHEME);
                getView().showTipNotification(
                    ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。", "SalarySumFormRpt_6", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
        }
        // Panel queries always ask for zero and null values to be shown, unlike citeVerify, which
        // takes both flags from the opener.
        filterInfo.addFilterItem("openway", showParam.getCustomParam("openway"));
        filterInfo.addFilterItem("isshowzero",Boolean.TRUE);
        filterInfo.addFilterItem("isshownull",Boolean.TRUE);
        return true;
    }
    
    // 获取客户端代理对象
    protected IClientViewProxy getClientService() {
        return this.getView().getService(IClientViewProxy.class);
    }
    
    // 显示对话框
    private void showDialog() {
        // Opens the salary item picker as a modal form; its result is handled in closedCallBack
        // under KEY_SALARYITEM.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_SALARYITEM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("薪酬项目列表", "SalaryDetailFormRpt_2", "swc-hsas-formplugin", new Object[0]));
        CloseCallBack callBack = new CloseCallBack(this, KEY_SALARYITEM);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Only these grid fields can be filtered on. Several of them have F7 restrictions in the
     * filter-grid beforeF7Select, and several have captions in buildNameMap.
     */
    private void setFilterFields(FilterGrid filterGrid) {
        ArrayList<String> filterFileds = new ArrayList<String>();
        filterFileds.add("salaryfile.number");
        filterFileds.add("entrydate");
        filterFileds.add("regulardate");
        filterFileds.add("actualquitdate");
        filterFileds.add("enterprise.name");
        filterFileds.add("position.name");
        filterFileds.add("empposorgrel.isprimary");
        filterFileds.add("empposorgrel.postype.name");
        filterFileds.add("laborrelstatus.name");
        filterFileds.add("caltask.name");
        filterFileds.add("calrule.name");
        filterFileds.add("paysubject.name");
        filterFileds.add("adminorg.name");
        filterFileds.add("taxunit.name");
        filterGrid.setFilterFieldKeys(filterFileds);
    }
    
    /**
     * Each registered control sends its F7 openings to this class. The filter grid goes to the
     * BeforeFilterF7SelectEvent overload, the base data fields to the other one.
     */
    private void setF7SelectListener() {
        BasedataEdit org = this.getControl(KEY_ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit empgroup = this.getControl(KEY_EMPGROUP);
        empgroup.addBeforeF7SelectListener(this);
        BasedataEdit payRollGroup = this.getControl(KEY_PAYROLLGROUP);
        payRollGroup.addBeforeF7SelectListener(this);
        BasedataEdit rptScheme = this.getControl(KEY_RPT_SCHEME);
        rptScheme.addBeforeF7SelectListener(this);
        FilterGrid filterGrid = this.getControl(KEY_FILTERGRIDAP);
        filterGrid.addBeforeF7SelectListener(this);
        BasedataEdit periodType = this.getControl("periodtype");
        periodType.addBeforeF7SelectListener(this);
        BasedataEdit calPeriod = this.getControl("calperiod");
        calPeriod.addBeforeF7SelectListener(this);
    }
    
    /**
     * Moves the date by monthAmount months, then to day 1. With 0, the 17th of a month becomes the
     * 1st of that month; with 1, it becomes the 1st of the following month.
     */
    private Date getMonthFirstDay(Date period, int monthAmount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(period);
        cal.add(Calendar.MONTH, monthAmount);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }
    
    /**
     * Enables the field when the given value is non-null and disables it otherwise.
     */
    private void setPayRollGroupAndSalaryItemStyle(Object value, String key) {
        if (value != null) {
            this.getView().setEnable(Boolean.TRUE, new String[] {key});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {key});
        }
    }
    
    /**
     * Builds the custom report control and copies the client rules of the ReportList already in
     * the root container under the same key. Only top-level items are searched, and if none
     * matches, no rules are copied.
     */
    private SalaryRptList buildCustomerReport() {
        SalaryRptList reportList = new SalaryRptList();
        reportList.setReportType(SalaryRptTypeEnum.SALARYDETAILRPT.getCode());
        reportList.setView(getView());
        reportList.setKey(KEY_REPORT);
        reportList.setReportPluginClassName(RptPluginClassName);
        FormRoot rootControl = (FormRoot)getView().getRootControl();
        List<Control> items = rootControl.getItems();
        for (Control item : items) {
            if (KEY_REPORT.equals(item.getKey())) {
                ReportList oldReport = (ReportList)item;
                reportList.setClientRules(oldReport.getClientRules());
                break;
            }
        }
        return reportList;
    }
    
    /**
     * Rewrites the filter summary shown above the report. The text is split on ';', and the start
     * and end year-month segments are rebuilt as label plus "yyyy/MM" from the filter values. From
     * the period label on, segments are counted, and at most three are shown before the text is
     * cut.
     */
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        String[] formatFilterStr = evt.getFormatedFilterString().split(";");
        int len = formatFilterStr.length;
        FilterInfo filterInfo = evt.getFilter();
        String startPeroidStr = ResManager.loadKDString("薪资开始年月", "SalarySumFormRpt_7", "swc-hsas-formplugin", new Object[0]);
        String endPeroidStr = ResManager.loadKDString("薪资结束年月", "SalarySumFormRpt_8", "swc-hsas-formplugin", new Object[0]);
        String calPeroidStr =
            ResManager.loadKDString("期间", "SalarySumFormRpt_34", "swc-hsas-formplugin", new Object[0]) + "：";
        StringBuilder formatStringBuilder = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
        int calPeroidCount = 0;
        boolean isCount = false;
        for (int i = 0; i < len; i++) {
            String filterStr = formatFilterStr[i];
            if (filterStr.contains(startPeroidStr)) {
                Date startPeroid = filterInfo.getDate("startperiod");
                filterStr = (startPeroidStr + " : " + format.format(startPeroid));
            } else if (filterStr.contains(endPeroidStr)) {
                Date startPeroid = filterInfo.getDate("endperiod");
                filterStr = (endPeroidStr + " : " + format.format(startPeroid));
            } else if (filterStr.contains(calPeroidStr)) {
                // Once the period label has been seen, isCount stays true, so every later segment
                // is counted too, whatever its content.
                isCount = true;
            }
            if (isCount) {
                // 核算期间计算
                calPeroidCount++;
                // Example: segments [org, period:P1, P2, P3, P4]. The period segment counts as 1,
                // P2 as 2 and P3 as 3; at P4 the count reaches 4, the trailing "; " is deleted and
                // " ... " appended, giving "org; period:P1; P2; P3 ... ".
                if (calPeroidCount > 3) {
                    // 如果期间大于三个，则限制只显示三个
                    formatStringBuilder =
                        formatStringBuilder.delete(formatStringBuilder.lastIndexOf("; "), formatStringBuilder.length())
                            .append(" ... ");
                    break;
                }
            }
            formatStringBuilder = formatStringBuilder.append(filterStr).append("; ");
        }
        evt.setFormatedFilterString(formatStringBuilder.toString());
    }

    /**
     * The display label and image open the display scheme form, and "muladminorg" opens the admin
     * org picker. Each dialog reports back through closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case KEY_IMG_DISPLAY:
            case KEY_LBL_DISPLAY:
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("hsas_salaryrptdisplayschm");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The current scheme's id is passed as the primary key so the form opens on that
                // scheme; with no scheme it opens without one.
                DynamicObject schemeObj = (DynamicObject)this.getModel().getValue(KEY_RPT_SCHEME);
                if (!Objects.isNull(schemeObj)) {
                    showParameter.setPkId(schemeObj.getString("id"));
                }
                showParameter.setCustomParam("reportformid", "hsas_salarydetailrpt");
                showParameter.setCustomParam("schmview_hide", "false");
                CloseCallBack closeCallBack = new CloseCallBack(this, KEY_SCHEME_APPLY);
                showParameter.setCloseCallBack(closeCallBack);
                getView().showForm(showParameter);
                break;
            case "muladminorg":
                showSalaryRptAdminOrgF7();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the admin org picker as a modal form; its result is handled by closedCallBackAdminOrg
     * under the callback id "muladminorg".
     */
    private void showSalaryRptAdminOrgF7() {
        FormShowParameter showParameterAdminOrg = new FormShowParameter();
        showParameterAdminOrg.setFormId("hsas_salaryrptadminorgf7");
        showParameterAdminOrg.getOpenStyle().setShowType(ShowType.Modal);
        showParameterAdminOrg
            .setCaption(ResManager.loadKDString("请选择部门", "SalarySumFormRpt_21", "swc-hsas-formplugin", new Object[0]));
        CloseCallBack callBack = new CloseCallBack(this, "muladminorg");
        showParameterAdminOrg.setCloseCallBack(callBack);
        this.getView().showForm(showParameterAdminOrg);
    }
}
