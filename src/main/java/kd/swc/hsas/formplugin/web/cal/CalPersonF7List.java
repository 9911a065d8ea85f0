/*
 * Lets a user pick salary file records to add to a payroll calculation task, then drives the
 * follow-up steps. `setFilter` narrows the list to the task's payroll group and period. It also
 * drops files already in the task and applies the user's org, admin-org and employee-group
 * permissions, while the two filter hooks limit the filter-panel choices the same way. The
 * `addcalperson` operation is cancelled and replaced by a remote add call, an app-cache progress
 * entry and a modal progress form. Closing forms feeds `closedCallBack`, which chains
 * `checkProration`, the confirm box, `openCheckProrationPage` and a proration progress form. The
 * page-cache keys `selectRowIds`, `startDate` and `endDate` carry state between these steps, so
 * `beforeDoOperation` must run before `checkProration`, and `checkProration` before
 * `openCheckProrationPage`.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalPersonF7List extends AbstractListPlugin implements ItemClickListener {
    private static final Log logger = LogFactory.getLog(CalPersonF7List.class);

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String PAYROLLGROUP_ID = "payrollgroup.id";
    /**
     * Operate key that `beforeDoOperation` intercepts; the platform never runs this operation
     * itself.
     */
    private static final String ADDCALPERSON = "addcalperson";

    /**
     * Adds permission filters to the F7 pickers of the filter panel, chosen by field name. The org
     * branch is skipped when the user has all-org permission, and the other three branches are
     * skipped for super users. Unlisted fields get no extra filter.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "org.id":
            case "org.name": {
                List<QFilter> orgFilters = args.getQfilters();
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper
                        .getPermOrgs("/UHMBBGZQ65X", "hsas_caltablelist","0=KX5+RHU1BC");
                if (permOrgResult.hasAllOrgPerm()) {
                    break;
                }
                // Unlike `getPermFilter`, this does not check `getHasPermOrgs()` for null before
                // building the filter.
                QFilter orgFilter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                orgFilters.add(orgFilter);
                break;
            }
            case "adminorg.id":
            case "adminorg.name": {
                if (SWCPermissionServiceHelper.isSuperUser()) {
                    break;
                }
                List<QFilter> adminOrgFilters = args.getQfilters();
                Set<Long> adminOrgIds = SWCPermissionServiceHelper
                        .getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist","0=KX5+RHU1BC", Boolean.TRUE);
                QFilter adminOrgFilter = new QFilter("id", "in", adminOrgIds);
                adminOrgFilters.add(adminOrgFilter);
                break;
            }
            case "empposinfo.company.id":
            case "empposinfo.company.name": {
                if (SWCPermissionServiceHelper.isSuperUser()) {
                    break;
                }
                List<QFilter> companyFilters = args.getQfilters();
                Set<Long> companyIds = SWCPermissionServiceHelper
                        .getAllCompanyByDpt("/UHMBBGZQ65X", "hsas_caltablelist","0=KX5+RHU1BC", true);
                QFilter companyFilter = new QFilter("id", "in", companyIds);
                companyFilters.add(companyFilter);
                break;
            }
            case "empgroup.id":
            case "empgroup.name": {
                if (SWCPermissionServiceHelper.isSuperUser()) {
                    break;
                }
                List<QFilter> empGroupFilters = args.getQfilters();
                // A group must be both permitted for the user and belong to the `hsas` app. For
                // example, permitted {1,2,3} and app {2,3,4} leave {2,3}.
                Set<Long> empgrpIds = SWCPermissionServiceHelper
                        .getEmpgrpSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist","0=KX5+RHU1BC");
                List<Long> empgrpIdsByAppNumber = SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas");
                QFilter empGroupFilter = new QFilter("id", "in", empgrpIds);
                empGroupFilter.and("id", "in", empgrpIdsByAppNumber);
                empGroupFilters.add(empGroupFilter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies the same employee-group intersection to the column filter of `empgroup.name`. Unlike
     * the F7 hook, there is no super-user bypass here.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "empgroup.name": {
                List<QFilter> empGroupFilters = args.getQFilters();
                Set<Long> empgrpIds = SWCPermissionServiceHelper
                        .getEmpgrpSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist","0=KX5+RHU1BC");
                List<Long> empgrpIdsByAppNumber = SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas");
                QFilter empGroupFilter = new QFilter("id", "in", empgrpIds);
                empGroupFilter.and("id", "in", empgrpIdsByAppNumber);
                empGroupFilters.add(empGroupFilter);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The opener must pass `payrolltaskdataid` as a `Long`, or the cast fails.
        Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        DynamicObject task = CalPayrollTaskHelper
                .queryOriginalTaskInfoById("id,startdate,enddate,payrollgroup.id", payrolltaskId);
        // A missing task throws, which aborts loading the list rather than showing an unfiltered
        // one.
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "当前核算任务可能被删除,请检查。",
                    "CalPersonF7List_1",
                    "swc-hsas-formplugin",
                    new Object[0]));
        }
        Date startDate = task.getDate(STARTDATE);
        Date endDate = task.getDate(ENDDATE);
        Long payrollGroupId = task.getLong(PAYROLLGROUP_ID);
        QFilter groupFilter = new QFilter("payrollgroup", "=", payrollGroupId);
        QFilter paystatusFilter = new QFilter("paystatus", "=", "1");
        // A separate copy of the user's current filters is used only for the date-range id lookup.
        // Permission, pay status and group conditions are added to this copy, not to the list's
        // own filters.
        List<QFilter> qFilterList = new ArrayList<>(10);

        for (QFilter qFilter : e.getQFilters()) {
            qFilterList.add(qFilter);
        }

        // 权限过滤
        QFilter[] permFilter = getPermFilter();
        if (permFilter != null) {
            for (QFilter qFilter : permFilter) {
                qFilterList.add(qFilter);
            }
        }

        qFilterList.add(paystatusFilter);
        qFilterList.add(groupFilter);
        // 获取核算期间存在的人员ID
        Set<Long> dateRangeIds = CalPayrollTaskHelper.getBoIdByDateRange(startDate, endDate, qFilterList);
        Set<Long> salaryFileIds = CalPayrollTaskHelper.getSalaryFileIds(payrolltaskId);
        dateRangeIds.removeAll(salaryFileIds);
        // This is the event's own list, so the two filters added below constrain the rows actually
        // shown.
        List<QFilter> list = e.getQFilters();
        QFilter dateRangeFilter = new QFilter("id", "in", dateRangeIds);
        QFilter statusFilter = new QFilter("status", "=", "C");
        list.add(dateRangeFilter);
        list.add(statusFilter);
    }

    /**
     * 添加公共查询权限过滤条件
     */
    private QFilter[] getPermFilter() {
        // Returns null for super users, so callers must null-check, as `setFilter` does. Otherwise
        // it returns the org filter, added only when permitted orgs is non-null, plus the
        // admin-org and employee-group filters, which are always added. These filter the listed
        // entity's `org`, `adminorg` and `empgroup` fields, not `id` as in the F7 hook.
        boolean superuser = SWCPermissionServiceHelper.isSuperUser();
        // 用户有可能是管理员角色,那就不需要过滤
        if (superuser) {
            return null;
        }
        List<QFilter> filters = Lists.newArrayList();
        HasPermOrgResult permOrgResult =
                SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X",
                        "hsas_caltablelist","0=KX5+RHU1BC");
        QFilter orgFilter = null;
        if (permOrgResult.getHasPermOrgs() != null) {
            orgFilter = new QFilter("org", "in", permOrgResult.getHasPermOrgs());
            filters.add(orgFilter);
        }

        Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X",
                "hsas_caltablelist","0=KX5+RHU1BC", Boolean.TRUE);
        QFilter adminOrgFilter = new QFilter("adminorg", "in", adminOrgIds);
        filters.add(adminOrgFilter);

        Set<Long> empgrpIds = SWCPermissionServiceHelper
                .getEmpgrpSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist","0=KX5+RHU1BC");
        QFilter empgrpFilter = new QFilter("empgroup", "in", empgrpIds);
        filters.add(empgrpFilter);

        QFilter[] pfilter = new QFilter[filters.size()];
        return filters.toArray(pfilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fo = (FormOperate) args.getSource();
        String operateKey = fo.getOperateKey();
        if (ADDCALPERSON.equals(operateKey)) {
            // Cancelling first keeps the platform from running the operation, whichever return
            // path follows.
            args.setCancel(true);
            Long payrolltaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            DynamicObject taskDy = CalPayrollTaskHelper.queryTaskInfoById(payrolltaskId);
            // A deleted or closed task stops the add with a notification and leaves the selection
            // untouched.
            if (taskDy == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。",
                        "CalPersonF7List_1", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (CalPayrollTaskStateEnum.CLOSED.getCode().equals(taskDy.getString("taskstatus"))) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("当前核算任务已经关闭，不能再添加核算人员！", "CalPersonF7List_2", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            logger.info("添加核算人员开始时间:" + SWCDateTimeUtils.format(new Date()));
            ListSelectedRowCollection rows = this.getSelectedRows();
            // Primary keys of the selected rows are taken as `Long` values.
            List<Long> ids = rows.stream().map(row -> (Long) row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            try {
                // The ids are cached as JSON for `checkProration` and `openCheckProrationPage`
                // after the progress form closes. A serialization failure is only logged, and
                // those later steps then find no ids and return.
                this.getPageCache().put("selectRowIds", JSONUtils.toString(ids));
            } catch (IOException e) {
                logger.error("所选行ID缓存失败");
            }
            // Seeds the progress entry with the selected count as total and status 0. It goes in
            // the `hsas` app cache under a key holding the task id, so task 1001 uses
            // `cache_addperson_key_1001`.
            CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
            progress.setTotal(ids.size());
            progress.setStartDate(new Date());
            progress.setStatus(0);
            SWCAppCache.get("hsas")
                    .put(String.format("cache_addperson_key_%s", payrolltaskId), progress);
            // Calls `addCalPerson` on the `IHSCSService` of the `hscs` app with the task id and
            // the selected ids.
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "addCalPerson",
                    new Object[]{payrolltaskId, ids});
            showAddPersonProgress(payrolltaskId, taskDy);

            // Disables the parent's `KEYARRAY_LOCK` controls and pushes the change to the parent
            // client. `closedCallBack` re-enables them unless the progress form returns
            // `lockCalTableListButton`.
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.setEnable(Boolean.FALSE, AbstractHSASCalTableListBasePlugin.KEYARRAY_LOCK);
                this.getView().sendFormAction(parentView);
            }
        }

    }

    /**
     * Opens the add-person progress form modally, with `closeaddpersonprogress` as its close
     * callback. A task with both proration flags gets `showProrationbar`, and one with only
     * `ishandleproration` gets `showProrationListPage`. A task with neither flag gets no proration
     * parameter.
     */
    private void showAddPersonProgress(Long payrolltaskId, DynamicObject taskDy) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_addpersonprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeaddpersonprogress"));
        showParameter.setCustomParam("taskId", payrolltaskId);
        showParameter.setCustomParam("name", taskDy.getString("name"));
        showParameter.setCustomParam("startDate", HandleProrationHelper.turnDateToStr(taskDy.getDate(STARTDATE)));
        showParameter.setCustomParam("endDate", HandleProrationHelper.turnDateToStr(taskDy.getDate(ENDDATE)));
        if (taskDy.getBoolean("ishandleproration") && taskDy.getBoolean("isautoprorationtask")) {
            showParameter.setCustomParam("showProrationbar", "1");
        } else if (taskDy.getBoolean("ishandleproration")) {
            showParameter.setCustomParam("showProrationListPage", "1");
        }
        this.getView().showForm(showParameter);
    }

    private void refreshPage() {
        asyncRefreshPage();
    }

    /**
     * Runs two refreshes on pool threads that carry the request context. The first clears the
     * selection and refreshes this list, and the second clicks the parent's refresh button and
     * pushes that action. Each task counts the latch down in `finally`, so an exception still
     * releases the wait.
     */
    public boolean asyncRefreshPage() {
        CountDownLatch latch = new CountDownLatch(2);
        ThreadPools.executeOnceIncludeRequestContext("refreshPage1", () -> {
            try {
                IListView view = (IListView) this.getView();
                view.clearSelection();
                this.getView().showLoading(new LocaleString(""));
                ((IListView) this.getView()).refresh();
                this.getView().hideLoading();
            } finally {
                latch.countDown();
            }
        });
        ThreadPools.executeOnceIncludeRequestContext("refreshPage2", () -> {
            try {
                // Without a parent view, this task does nothing but count down.
                if (this.getView().getParentView() != null) {
                    this.getView().getParentView().showLoading(new LocaleString(""));
                    Button btnRefresh = (Button) this.getView().getParentView().getControl("refresh");
                    btnRefresh.click();
                    this.getView().sendFormAction(this.getView().getParentView());
                    this.getView().getParentView().hideLoading();
                }
            } finally {
                latch.countDown();
            }
        });
        // `await` returns false if both tasks have not finished within one minute. If the wait is
        // interrupted, the error is logged and the initial true is returned.
        boolean flag = true;
        try {
            flag = latch.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            logger.error(e);
        }
        return flag;
    }


    /**
     * 确认框关闭回调事件
     *
     * @param messageBoxClosedEvent 回调对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        String callBackId = messageBoxClosedEvent.getCallBackId();

        if (SWCStringUtils.equals("listProrationTask", callBackId)) {
            if (!MessageBoxResult.Yes.equals(result)) {
                return;
            }
            openCheckProrationPage();
        }
    }

    /**
     * 校验分段任务， 非自动生成的分段任务需要弹窗确认
     */
    private void checkProration() {
        // Runs after the progress form returns `openConfirmProrationPage`. It returns silently if
        // the task is missing or does not handle proration, or if no selected ids were cached.
        FormShowParameter params = this.getView().getFormShowParameter();
        Long payrolltaskId = (Long) params.getCustomParam("payrolltaskdataid");

        DynamicObject task = CalPayrollTaskHelper
                .queryOriginalTaskInfoById("id,name,ishandleproration,isautoprorationtask,startdate,enddate", payrolltaskId);
        if (task == null || !task.getBoolean("ishandleproration")) {
            return;
        }
        Long[] ids = null;
        try {
            ids = JSONUtils.cast(this.getPageCache().get("selectRowIds"), Long[].class);
        } catch (IOException e) {
            logger.error("所选行ID反序列化失败");
        }

        if (ids == null || ids.length == 0) {
            return;
        }
        // The period is widened to whole days, from 00:00:00 on the start day to 23:59:59 on the
        // end day.
        String startDateStr = HandleProrationHelper.turnDateToStr(task.getDate(STARTDATE));
        Date startDate = HandleProrationHelper.turnStrToDateTime(startDateStr + " 00:00:00");
        String endDateStr = HandleProrationHelper.turnDateToStr(task.getDate(ENDDATE));
        Date endDate = HandleProrationHelper.turnStrToDateTime(endDateStr + " 23:59:59");

        List<Long> fileIdList = Arrays.asList(ids);
        Set<Long> fileIdSet = new HashSet<>(fileIdList);
        // The result is read back from the same set, so the helper is relied on to remove files
        // from it in place. If no file is left, nothing is shown.
        HandleProrationHelper.filterSalaryFileWithoutProration(fileIdSet, startDate, endDate);
        fileIdList = new ArrayList<>(fileIdSet);
        if (CollectionUtils.isEmpty(fileIdList)) {
            return;
        }

        // Auto-proration tasks skip the confirm box. Otherwise the day-bound date strings are
        // cached for `openCheckProrationPage` before asking.
        if (!task.getBoolean("isautoprorationtask")) {
            getPageCache().put("startDate", startDateStr + " 00:00:00");
            getPageCache().put("endDate", endDateStr + " 23:59:59");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("listProrationTask", this);
            String msg = ResManager.loadKDString("本次添加人员检查到有匹配的分段任务，请前往确认分段任务？", "CalPersonF7List_7",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 打开检查分段任务页面
     */
    private void openCheckProrationPage() {
        // Reads the ids cached by `beforeDoOperation`, finds the task's calculation tables for
        // those files, and opens the proration check form modally. That form closes back to
        // `checkProration`.
        Long[] ids = null;
        try {
            ids = JSONUtils.cast(this.getPageCache().get("selectRowIds"), Long[].class);
        } catch (IOException e) {
            logger.error(e);
        }
        if (ids == null) {
            return;
        }
        List<Long> fileIdList = Arrays.asList(ids);
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        DynamicObject[] calTables = HandleProrationHelper.queryCalTableIdList(calTaskId, fileIdList);

        // No matching calculation table shows a tip and opens nothing.
        if (calTables == null || calTables.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行检查分段",
                    "HSASCalTableListCheckProrationPlugin_1",
                    "swc-hsas-formplugin",new Object[0]));
            return;
        }
        List<Long> calTableIdList = Arrays.asList(calTables).stream()
                .map(calTable -> calTable.getLong("id")).collect(Collectors.toList());
        // 开始结束日期
        String calTaskStartDate = getPageCache().get("startDate");
        String calTaskEndDate = getPageCache().get("endDate");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_checkprorationtask");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "checkProration"));
        showParameter.setCustomParam("calTaskId", calTaskId);
        try {
            // Ids are sent as JSON strings, and the file ids are deduplicated through a set first.
            // A serialization failure is logged and the form still opens without that parameter.
            showParameter.setCustomParam("salaryFileIdSet", JSONUtils.toString(new HashSet(fileIdList)));
            showParameter.setCustomParam("calTableListStr", JSONUtils.toString(calTableIdList));
        } catch (IOException e) {
            logger.error(e);
        }
        // These are the strings cached by `checkProration`. If that step did not cache them, they
        // are null here.
        showParameter.setCustomParam("startDate", calTaskStartDate);
        showParameter.setCustomParam("endDate", calTaskEndDate);
        showParameter.setCustomParam("isAllFlag", Boolean.TRUE);
        showParameter.setCustomParam("isOperable", Boolean.TRUE);
        getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object data = e.getReturnData();

        if (SWCStringUtils.equals(actionId, "checkProration")) {
            if (data != null) {
                Map<String, Object> returnMap = (Map<String, Object>) data;
                Integer count = (Integer) returnMap.get("count");
                Long calTaskId = (Long) returnMap.get("calTask");
                HandleProrationHelper.openProrationHandleProgress(getView(), this, count, calTaskId, true);
            }
        } else if (SWCStringUtils.equals(actionId, "hsas_prorationprogress")) {
            this.refreshPage();

        } else if (SWCStringUtils.equals(actionId, "closeaddpersonprogress")) {
            // The add-person progress form returns a string. `openConfirmProrationPage` starts the
            // proration check, any other value except `lockCalTableListButton` re-enables the
            // parent's locked controls, and the pages are refreshed in every case.
            String msg = (String) e.getReturnData();
            if (SWCStringUtils.equals("openConfirmProrationPage", msg)) {
                checkProration();
            }

            if (!SWCStringUtils.equals("lockCalTableListButton", msg) && this.getView().getParentView() != null) {
                this.getView().getParentView().setEnable(Boolean.TRUE, AbstractHSASCalTableListBasePlugin.KEYARRAY_LOCK);
            }
            this.refreshPage();
        }
    }
}
