/*
 * Drives the calculation-table list form for one payroll calculation task. It builds a paged
 * custom entry grid whose columns come from the task's salary items and a chosen display scheme,
 * adds a filter column for each non-amount item, and limits the organization pickers by
 * permission. Toolbar operations pass through beforeDoOperation, which cancels them while the task
 * is in proration or calculating, or when the task-state check rejects them. Otherwise it turns
 * the audit, unaudit, finish, revoke and delete keys into selection checks, confirmations and
 * batch invocations, and afterDoOperation reports each result and rebuilds the grid. A data mutex
 * taken in beforeBindData is released in pageRelease, together with caches keyed by page ID.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.dto.HSASPager;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.formplugin.web.control.HSASEntryGrid;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 计算详情展示前端插件
 *
 */
public class HSASCalTableList extends AbstractHSASCalTableListBasePlugin implements EntryGridBindDataListener,
                                                                                    FilterContainerInitListener, BeforeFilterF7SelectListener {

    /**
     * Page-cache keys under which showTaskInfo stores the payroll group, calculation rule and pay
     * subject version IDs as strings. The label handlers in click parse them back with
     * Long.parseLong, so those clicks depend on showTaskInfo having stored them first.
     */
    private static final String PAYSUBJECT_VID = "paySubjectVid", CALRULE_VID = "calRuleVid", PAYROLL_GROUP_VID = "payRollGroupVid";
    private static final String EXPENDALL_KEY = "expendall";
    private static final String COLLAPSEALL_KEY = "collapseall";
    /**
     * Callback ID of the notice shown when some records chosen for result cover are not eligible.
     * confirmCallBack opens the cover page when that box closes with Cancel, and uses the eligible
     * IDs that were cached before the notice was shown.
     */
    private static final String CALLBACK_RESULTCOVER_NOTALL = "callBack_resultCover_notAll";
    /**
     * Single grid instance that onGetControl returns for the entryentity key. Because it is one
     * field, the data-bind listener registered on it stays in place across repeated control
     * lookups in this plugin instance.
     */
    protected HSASEntryGrid entryGrid = new HSASEntryGrid();

    /**
     * Registers entryentity as a custom control, the key that onGetControl answers with entryGrid.
     * It then hooks this plugin into the filter container's init and F7-select events; the null
     * check skips those hooks on a form that has no filtercontainerap control.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 工具栏过滤条件监听
        getView().addCustomControls("entryentity");

        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (null != filterContainer) {
            filterContainer.addFilterContainerInitListener(this);
            filterContainer.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Adds click listeners for the header labels, the scheme button, the task image and the expand
     * and collapse buttons that click dispatches on. addSearchListener then makes every filter
     * search rebuild the grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"showset", "calschemeview", "payrollgroupvalue", "calrulevalue", "paysubjectvalue",
                                             "taskimg", EXPENDALL_KEY, COLLAPSEALL_KEY});
        addSearchListener();
    }

    /**
     * Points the filter container at the hsas_caltablevirtual entity and at the plugin's entity
     * type, so filter fields resolve against that type. Each search click rebuilds the grid;
     * unlike the refresh paths, which pass -1, this call passes 1 as the second argument.
     */
    private void addSearchListener() {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setBillFormId("hsas_caltablevirtual");
        filterContainer.setEntityId("hsas_caltablevirtual");
        filterContainer.setEntityType(getEntityType());
        filterContainer.addSearchClickListener(searchClickEvent -> {
            rebuildGrid(true, 1);
        });
    }

    /**
     * Replaces the entity type requested through this event with the plugin's own getEntityType
     * result, the same type that the filter container is given.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        e.setNewEntityType(this.getEntityType());
    }

    /**
     * 绑定数据前回调
     * 
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The filter container gets the same entity setup as in addSearchListener, and here it is
        // applied before any data is bound.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setBillFormId("hsas_caltablevirtual");
        filterContainer.setEntityId("hsas_caltablevirtual");
        filterContainer.setEntityType(getEntityType());

        // 显示新增计算人员进度信息
        CalPersonAddProgressInfo progressMap = SWCAppCache.get("hsas").get(String.format("cache_addperson_key_%s", getCalTaskId()),
            CalPersonAddProgressInfo.class);
        // Add-person progress is read from the hsas app cache under a key built from the task ID;
        // for example, task 42 gives cache_addperson_key_42. Any status other than 2 shows the
        // adding-in-progress notification, and a missing entry shows nothing.
        if (progressMap != null && 2 != progressMap.getStatus()) {
            showIsAddingPersonNotification();
        }
        // 锁定任务数据
        String lockUserid = getDataMutexLockUserId();
        // The page takes the view lock only when no user holds it. Otherwise the holder's user ID
        // is passed to showDataMutexNotification and no lock is taken, which is why
        // releaseDataLock later checks the lock's owner before releasing.
        if (SWCStringUtils.isEmpty(lockUserid)) {
            addDataMutexLock();
        } else {
            showDataMutexNotification(lockUserid);
        }
        // The task status arrives as a custom show parameter. A disused task disables every
        // control once, before any data is bound.
        String taskStatus = (String)this.getView().getFormShowParameter().getCustomParam("taskstatus");
        if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskStatus)) {
            this.setAllEnable(false);
        }
    }

    /**
     * Runs showTaskInfo before the first rebuild, because showTaskInfo fills the page cache with
     * the version IDs that the label click handlers read. The elapsed milliseconds of both steps
     * together are logged.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long st = System.currentTimeMillis();
        showTaskInfo();
        rebuildGrid(false, -1);
        long ed = System.currentTimeMillis();
        logger.info("-----------------------------");
        logger.info("rebuidGrid time:" + (ed - st));
    }

    /**
     * 设置表格内容
     *
     * @param e 事件对象
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Called when the grid binds data. It clears change tracking, loads the display-scheme map
        // for the task's rule, rule version and selected view, and loads the grid item info. It
        // then recomputes paging against the current row count and pushes a single page of rows to
        // the client.
        clearChangeData();
        HSASCalListHelper helper = new HSASCalListHelper();
        Long calTaskId = getCalTaskId();
        
        CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
        Long calRuleId = calViewHelper.getCalRuleId(this.getView());
        Long calRuleVId = calViewHelper.getCalRuleVId(this.getView());
        // viewselectId is the display scheme chosen in the scheme list. viewCurrentCalScheme and
        // setDefault write it back into the custom params before refreshing, so the next bind
        // picks up the new scheme here.
        Long viewselectId = (Long)this.getView().getFormShowParameter().getCustomParam("viewselectId");
        Map<String, DynamicObject> calSchemeViewMap = helper.getCalSchemeViewMap(calRuleId, viewselectId, calRuleVId);
        // Item info comes from the per-task, per-page cache that filterContainerInit,
        // checkItemAllowResultCover, showImportPage and the scheme actions also read, and that
        // pageRelease clears.
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(getCalTaskId(), getView().getPageId());
        // 重新计算分页
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        AbstractGrid.GridState gridState = grid.getEntryState();
        int currentPageIndex = gridState.getCurrentPageIndex();
        int pageRows = gridState.getPageRows();
        if (currentPageIndex <= 0) {
            currentPageIndex = 1;
        }
        // The page count is count divided by page size, rounded up. For example, 45 rows at 20 per
        // page gives 2 full pages plus a remainder, so 3 pages, while exactly 40 rows gives 2.
        // pageRows must be positive for both the modulo and the division.
        int count = this.getDataCount();
        int pageCount = 0;
        if (count % pageRows == 0) {
            pageCount = count / pageRows;
        } else {
            pageCount = count / pageRows + 1;
        }
        // When rows were removed so that the remembered page no longer exists, the index drops to
        // the last page. With zero rows the page count is 0, so the index becomes 0 even after the
        // floor of 1 above, and the pager is built with page 0.
        if (pageCount < currentPageIndex) {
            currentPageIndex = pageCount;
        }
        // 如果当前页大于总页数pageCount，把当前页重置为总页数pageCount
        gridState.setCurrentPageIndex(currentPageIndex);
        // The pager carries the page size and index. getGridPageData combines it with the total
        // and page count to produce the row payload, which is set directly on the client grid's
        // data property.
        HSASPager pager = new HSASPager(pageRows, currentPageIndex);
        // 获得分页后的单据数据
        Map<String, Object> data = this.getGridPageData(pager, count, pageCount, gridItemInfo, calSchemeViewMap);
        IClientViewProxy clientViewProxy = this.getClientService();
        clientViewProxy.setEntryProperty("entryentity", "data", data);
        logger.info("step3-->currency");

        // 设置币别精度
        HSASCalListService service = new HSASCalListService();
        // Currency formatting for this task's grid is pushed through the same client proxy after
        // the rows. doLock then receives the same pager and page data, so it acts on exactly the
        // rows just sent.
        service.setCurrencyFormat(clientViewProxy, calTaskId, "entryentity", this.getView());
        logger.info("step4-->lock");
        // 判断进入数据状态
        doLock(pager, data);
    }

    /**
     * Supplies substitute controls by key: the shared entryGrid for the grid, and two anonymous
     * buttons whose click runs plugin code. Other code can therefore trigger a rebuild or a
     * change-state snapshot by fetching the control and calling click, as closedCallBack does with
     * refresh.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if ("entryentity".equals(key)) {
            // The grid is bound to the current view on every lookup. The listener is added only
            // when none is registered, so repeated lookups do not register this plugin twice.
            entryGrid.setView(getView());
            entryGrid.setEntryKey("entryentity");
            entryGrid.setKey("entryentity");

            if (entryGrid.getBindDataListeners() == null || entryGrid.getBindDataListeners().isEmpty()) {
                entryGrid.addDataBindListener(this);
            }
            e.setControl(this.entryGrid);
        }
        // 根据查询条件重新绑定数据
        if ("refresh".equals(key)) {
            // A refresh button fetched through this key rebuilds with (false, -1), the same call
            // that afterBindData makes.
            e.setControl(new Button() {
                @Override
                public void click() {
                    rebuildGrid(false, -1);
                }
            });
        }
        if ("getDataChanged".equals(key)) {
            // Clicking the getDataChanged control takes a snapshot of the change flag and the
            // change description, and stores them in the page cache under dataChanged and
            // changeDesc.
            Runnable f = () -> {
                SWCPageCache pageCache = new SWCPageCache(getView());
                boolean dataChanged = getDataChanged();
                String changeDesc = getChangeDesc();
                pageCache.put("dataChanged", dataChanged);
                pageCache.put("changeDesc", changeDesc);
            };
            e.setControl(new Button() {
                @Override
                public void click() {
                    f.run();
                }
            });
        }
    }

    /**
     * Builds one scheme filter column per grid salary item and skips amount-type items. Dots in
     * the item key become underscores; for example, an item key a.b yields the column key a_b.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        long taskId = getCalTaskId();
        String pageId = getView().getPageId();
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> itemMap = helper.getGridItemInfo(taskId, pageId);
        // 根据薪酬项目分别生成筛选字段
        for (Map.Entry<String, Map<String, Object>> itemEntry : itemMap.entrySet()) {
            // 金额类型的项目不生成筛选字段
            if (SWCShowType.AMOUNT.getCode().equals(MapUtils.getString(itemEntry.getValue(), "showType"))) {
                continue;
            }
            String columnKey = itemEntry.getKey().replace('.', '_');
            SchemeFilterColumn filterColumn = new SchemeFilterColumn(columnKey);
            event.addFilterColumn(filterColumn);
        }

        // 初筛方案带入员工工号，初始化条件串
        String serachKey = (String)getView().getFormShowParameter().getCustomParam("serachKey");
        // A search key passed in by the opening form becomes the default value of the fast-filter
        // column on salaryfile.number. An empty key leaves all fast filters unchanged.
        if (SWCStringUtils.isNotEmpty(serachKey)) {
            for (FilterColumn fastFilterColumn : event.getFastFilterColumns()) {
                if (SWCStringUtils.equals(fastFilterColumn.getFieldName(), "salaryfile.number")) {
                    fastFilterColumn.setDefaultValue(serachKey);
                }
            }
        }
    }

    /**
     * 人力资源组织、行政组织权限过滤
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // For the HR organization fields the picker is limited to the permitted orgs returned for
        // hsas_caltablelist, and no filter is added when all-org permission is reported. For the
        // admin-org fields a filter is always added from the returned admin-org set. Any other
        // field passes without a filter.
        switch(event.getFieldName()){
            case "org.id": // 人力资源组织
            case "org.name": {
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X",
                        "hsas_caltablelist");
                if (!permOrgResult.hasAllOrgPerm()) {
                    QFilter filter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                    event.addCustomQFilter(filter);
                }
                break;
            }
            case "adminorg.id": // 行政组织
            case "adminorg.name": {
                // Unlike the HR organization case, there is no all-permission shortcut here; the
                // filter is built from whatever set the helper returns.
                Set<Long> adminIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist");
                QFilter filter = new QFilter("id", "in", adminIds);
                event.addCustomQFilter(filter);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Dispatches clicks by control key. The three label keys open the history record for the
     * version ID cached by showTaskInfo, after a permission check against the matching base
     * entity. The task image opens the task record itself, and showset opens the display settings
     * modal, whose close reaches closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // 点击显示设置按钮
        if ("showset".equals(key)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            FormShowParameter showParameter = new FormShowParameter();
            // isChange is set to false in the map returned by getCustomParams before the settings
            // dialog opens. closedCallBack later rebuilds the grid only when the dialog returns
            // isChange as true.
            customParams.put("isChange", Boolean.FALSE);
            showParameter.setFormId("hsas_displaysetting");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "dispalySetting"));
            this.getView().showForm(showParameter);
        } else if ("audit".equals(key)) {
            doAudit(false);
        } else if ("payrollgroupvalue".equals(key)) {
            long pkId = Long.parseLong(this.getPageCache().get(PAYROLL_GROUP_VID));
            viewBaseData("hsas_payrollgrphis", pkId, "hsas_payrollgrp");
        } else if ("calrulevalue".equals(key)) {
            long pkId = Long.parseLong(this.getPageCache().get(CALRULE_VID));
            viewBaseData("hsas_calrulehis", pkId, "hsas_calrule");
        } else if ("paysubjectvalue".equals(key)) {
            long pkId = Long.parseLong(this.getPageCache().get(PAYSUBJECT_VID));
            viewBaseData("hsbs_paysubjecthis", pkId, "hsbs_paysubject");
        } else if ("calschemeview".equals(key)) {
            viewCalScheme();
        } else if ("taskimg".equals(key)) {
            showBaseDataPage("hsas_calpayrolltask", this.getCalTaskId());
        } else if (EXPENDALL_KEY.equals(key)) {
            expendAllEntry();
        } else if (COLLAPSEALL_KEY.equals(key)) {
            collapseAllEntry();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs the base-class checks first, then the three guards described below. It then
        // rewrites nine donothing keys on hsas_caltablelist into plugin handlers, which do their
        // own selection checks and confirmations before starting a new invocation.
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        String opName = formOperate.getOperateName().getLocaleValue();
        // Order matters. The proration check runs first and cancels the listed operations while proration is
        // active. The in-execution check runs next, then the task-state check, so each later check
        // only sees operations that passed the earlier ones.
        if (checkIfProrationHandle(opKey, opName)) {
            args.setCancel(true);
            return;
        }

        if (!validitorOperation(opKey, opName, args)) {
            args.setCancel(true);
            return;
        }
        if (!checkTaskOperation(opKey)) {
            args.setCancel(true);
            return;
        }
        // batchop_completed defaults to false when the option is absent. The keys below are
        // intercepted only while it is false, so an operation that carries the option set to true
        // runs without this interception.
        boolean isCompleted = Boolean.parseBoolean(formOperate.getOption().getVariableValue("batchop_completed", String.valueOf(false)));

        // Only operations on hsas_caltablelist are intercepted; the same keys raised on another
        // entity pass through unchanged.
        if (SWCStringUtils.equals(formOperate.getEntityId(), "hsas_caltablelist") && !isCompleted) {
            // Each case runs the matching handler and cancels the original operation, so what
            // actually executes is the invocation the handler starts. The all variants invoke the
            // single key, for example donothing_audit for all-audit, with the rows that
            // checkSelectRow returns for isAll true.
            switch (opKey) {
                case "donothing_delcalperson":
                    doDelete();
                    args.setCancel(true);
                    break;
                case "donothing_audit":
                    doAudit(false);
                    args.setCancel(true);
                    break;
                case "donothing_unaudit":
                    doUnAudit(false);
                    args.setCancel(true);
                    break;
                case "donothing_allaudit":
                    doAudit(true);
                    args.setCancel(true);
                    break;
                case "donothing_allunaudit":
                    doUnAudit(true);
                    args.setCancel(true);
                    break;
                case "donothing_finish":
                    doFinish(false);
                    args.setCancel(true);
                    break;
                case "donothing_finishall":
                    doFinish(true);
                    args.setCancel(true);
                    break;
                case "donothing_revoke":
                    doRevokeFinish(false);
                    args.setCancel(true);
                    break;
                case "donothing_revokeall":
                    doRevokeFinish(true);
                    args.setCancel(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reports results for the intercepted keys whatever the outcome; the finish keys also offer to
     * close the task once every record is finished. Every other key continues only on success and
     * either opens the matching page or rebuilds the grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        // The framework's own result message is turned off because each branch below shows its own
        // notification or detail dialog.
        operationResult.setShowMessage(false);

        switch (opKey) {
            case "donothing_delcalperson":
                showCalPersonDeleteResult(operationResult);
                return;
            case "donothing_audit": {
                // Each report receives a localized operation name to use as the detail dialog
                // title. Audit and all-audit share one report method and differ only in this name,
                // as do the unaudit, finish and revoke pairs.
                String operateName = ResManager.loadKDString("审核", "HSASCalTableList_80", "swc-hsas-formplugin", new Object[0]);
                showCalTableAuditResult(operationResult, operateName);
            }
                return;
            case "donothing_unaudit": {
                String operateName = ResManager.loadKDString("反审核", "HSASCalTableList_84", "swc-hsas-formplugin", new Object[0]);
                showCalTableUnAuditResult(operationResult, operateName);
            }
                return;
            case "donothing_allaudit": {
                String operateName = ResManager.loadKDString("全部审核", "HSASCalTableList_79", "swc-hsas-formplugin", new Object[0]);
                showCalTableAuditResult(operationResult, operateName);
            }
                return;
            case "donothing_allunaudit": {
                String operateName = ResManager.loadKDString("全部反审核", "HSASCalTableList_83", "swc-hsas-formplugin", new Object[0]);
                showCalTableUnAuditResult(operationResult, operateName);
            }
                return;
            case "donothing_finish": {
                String operateName = ResManager.loadKDString("结束", "HSASCalTableList_19", "swc-hsas-formplugin", new Object[0]);
                showCalTableFinishResult(operationResult, operateName);
                // After a finish, confirmFinishTask counts the task's records. If all are in the
                // settle state it asks whether to close the task, and a Yes reaches
                // confirmCallBack as finishall.
                confirmFinishTask(getCalTaskId());
                return;
            }
            case "donothing_finishall": {
                String operateName = ResManager.loadKDString("全部结束", "HSASCalTableList_18", "swc-hsas-formplugin", new Object[0]);
                showCalTableFinishResult(operationResult, operateName);
                confirmFinishTask(getCalTaskId());
                return;
            }
            case "donothing_revoke": {
                String operateName = ResManager.loadKDString("撤销结束", "HSASCalTableList_11", "swc-hsas-formplugin", new Object[0]);
                showCalTableRevokeResult(operationResult, operateName);
            }
                return;
            case "donothing_revokeall": {
                String operateName = ResManager.loadKDString("全部撤销结束", "HSASCalTableList_9", "swc-hsas-formplugin", new Object[0]);
                showCalTableRevokeResult(operationResult, operateName);
            }
                return;
        }
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }

        switch (opKey) {
            case "donothing_addcalperson":
                showAddcalpersonPage();
                break;
            case "donothing_addcalpersonbyrule":
                showAddcalpersonByRulePage();
                break;
            case "donothing_refresh":
                // viewCurrentCalScheme and setDefault invoke donothing_refresh after storing a new
                // viewselectId, so a scheme switch takes effect through this rebuild.
                rebuildGridShowLoading(true, -1);
                break;
            case "donothing_import":
                showImportPage();
                break;
            case "donothing_importdetails":
                doShowImportDetails();
                break;
            case "donothing_calresultcover":
                showCalResultCover();
                break;
            case "donothing_viewitemoplog":
                showItemOpLog();
                break;
            case "donothing_viewcoverdata":
                showCalResultCoverData();
                break;
            case "donothing_export":
            default:
                break;
        }
    }
    private void showItemOpLog() {
        // Opens the item operation-log list in a new main tab and passes the task ID as the taskId
        // custom parameter.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_calitemoperatelist");
        showParameter.setCaption(ResManager.loadKDString("查看修改日志", "HSASCalTableList_125", "swc-hsas-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("taskId", this.getCalTaskId());
        this.getView().showForm(showParameter);

    }

    /**
     * 校验计算结果覆盖的记录是否有效
     *
     * @param isAllFlag，全部计算结果覆盖标识。true表示计算结果覆盖全部记录。false表示计算结果覆盖选中记录
     * @return
     */
    private List<Long> checkCalResultCover(boolean isAllFlag) {
        // Returns the IDs of records eligible for result cover, or null after showing the reason
        // they cannot be covered. Selected rows are widened to their main and auxiliary records,
        // or in all mode every record matching the current query filters is read. Any ineligible
        // record stops the flow with a notice, after the eligible IDs are cached for the cover
        // page.
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();

        // 全部计算结果覆盖时不需要校验是否已选中记录
        if (!isAllFlag && selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条核算记录。", "HSASCalTableList_90", "swc-hsas-formplugin"));
            return null;
        }

        DynamicObject[] caltableArray = null;
        // 选中记录
        if (!isAllFlag) {
            caltableArray = queryCalTableState(selectRows);
        } else {
            // 全部记录。
            SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
            String fields = "id,calstate,onholdstatus";
            // All mode uses the current query filters, so records filtered out of the grid are
            // left out of both the check and the cover.
            QFilter[] queryFilters = this.getQueryFilters();
            caltableArray = caltableHelper.query(fields, queryFilters);
        }
        // An empty result means the selected or filtered records were removed after the grid was
        // loaded, so the message says the data no longer exists.
        if (caltableArray == null || caltableArray.length == 0) {
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "CalPayrollTaskList_0", "swc-hsas-formplugin");
            this.getView().showTipNotification(errorTips);
            return null;
        }

        // 有效记录
        List<Long> calTableIdList = new ArrayList<>(caltableArray.length);
        // 无效记录
        int unCalResultCoverCount = 0;
        int calState = 0;
        // A record counts as invalid when its state is neither UNCAL nor CALED, or when
        // onholdstatus equals the stop-pay code as a string. For example, with three records in
        // UNCAL, CALED with stop-pay, and APPROVAL, only the first ID is kept and the invalid
        // count is 2.
        for (DynamicObject obj : caltableArray) {
            calState = obj.getInt("calstate");
            String onholdstatus = obj.getString("onholdstatus");
            // 只有核算状态为未计算或已计算，并且不是终止发放的记录才可以进行计算结果覆盖
            if ((CalStateEnum.UNCAL.getCode() != calState && CalStateEnum.CALED.getCode() != calState)
                || String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onholdstatus)) {
                unCalResultCoverCount++;
            } else {
                // 有效记录ID
                calTableIdList.add((Long)obj.getPkValue());
            }
        }

        String msg = null;
        // 全部都是无效的记录
        if (calTableIdList.size() == 0) {
            // When nothing is eligible, the message differs only in whether the whole list or the
            // selection was checked.
            if (isAllFlag) {
                // 全部记录都不是未计算或已计算
                msg = ResManager.loadKDString("全部记录都不是未计算或者已计算，且为终止发放的状态，无法进行计算结果覆盖。", "HSASCalTableList_127", "swc-hsas-formplugin");
            } else {
                // 选中记录都不是未计算或已计算
                msg = ResManager.loadKDString("选中记录都不是未计算或者已计算，且为终止发放的状态，无法进行计算结果覆盖。", "HSASCalTableList_120", "swc-hsas-formplugin");
            }
            this.getView().showTipNotification(msg);
            return null;
        }

        // 计算结果覆盖的记录存在无效记录
        if (unCalResultCoverCount != 0) {
            // 被选中的记录存在至少一条不是未计算状态或者已计算状态
            String pageId = getView().getPageId();
            // The eligible IDs are cached in the hsas app cache under pageId_ids before the
            // notice, because the cover page opens later from confirmCallBack rather than from
            // this call. showCalResultCover writes the same key on the fully eligible path.
            String cacheKey = pageId + "_" + "ids";
            SWCAppCache.get("hsas").put(cacheKey, calTableIdList);
            getView().showConfirm(
                ResManager.loadKDString("只有核算状态为“未计算”或“已计算”时，才能进行计算结果覆盖。", "HSASCalTableList_121", "swc-hsas-formplugin"), MessageBoxOptions.OK,
                new ConfirmCallBackListener(CALLBACK_RESULTCOVER_NOTALL, this));
            return null;
        }

        // 按核算币显示时不允许进行计算结果覆盖
        int currencyType = this.getCurrencyType();
        // The message treats currency type 1 as display in the calculation currency, and cover is
        // allowed only in the original currency. This check runs after the eligibility check, so
        // the ineligible-record notice appears first when both apply.
        if (currencyType == 1) {
            msg = ResManager.loadKDString("当前核算列表数据是按核算币显示，请在原币别下进行计算结果覆盖。", "HSASCalTableList_123", "swc-hsas-formplugin");
            this.getView().showTipNotification(msg);
            return null;
        }

        // 判断当前任务下的薪酬项目中是否有允许计算结果覆盖的项目
        boolean isAllCalResultCover = this.checkItemAllowResultCover();
        if (!isAllCalResultCover) {
            msg = ResManager.loadKDString("当前核算列表中没有可进行计算结果覆盖的薪酬项目。", "HSASCalTableList_122", "swc-hsas-formplugin");
            this.getView().showTipNotification(msg);
            return null;
        }
        return calTableIdList;
    }

    /**
     * 根据以选中的行号获取核算记录，主要校验：当前选中的核算记录是否已被删除，以及核算记录的核算状态，主辅表
     *
     * @param selectRows,当前选中核算列表记录
     */
    private DynamicObject[] queryCalTableState(int[] selectRows) {
        // Maps selected grid row indexes to record IDs through the page's cached maps, then widens
        // the set. A main record brings in all its auxiliary records, and an auxiliary brings in
        // its main record and that main's other auxiliaries. The set removes duplicates, so
        // selecting a main record and one of its auxiliaries yields the main plus each of its
        // auxiliaries once.
        Map<String, String> calIdMap = new HSASCalListService().getCalIdMap(this.getView().getPageId());
        Map<String, String> calIdAndPidMap = new HSASCalListService().getCalIdAndPidMap(this.getView().getPageId());
        Map<String, List<String>> pidAndCalIdsMap = new HSASCalListService().getPidAndCalIdsMap(this.getView().getPageId());
        Set<String> idList = new HashSet<>(16);
        String calId = null;
        List<String> calTableIds = null;

        for (int i = 0; i < selectRows.length; i++) {
            calId = calIdMap.get(String.valueOf(selectRows[i]));
            idList.add(calId);
            calTableIds = pidAndCalIdsMap.get(calId);
            // 主表，添加选中记录的所有核算辅表
            if (calTableIds != null) {
                idList.addAll(pidAndCalIdsMap.get(calId));
            }
            // 辅表，则添加它的主表及主表的所有核算辅表
            String pid = calIdAndPidMap.get(calId);
            // A pid that is empty or 0 marks a main record, so only records with a real parent
            // pull in their parent's group.
            if (!SWCStringUtils.isEmpty(pid) && !SWCStringUtils.equals("0", pid)) {
                idList.add(pid);
                idList.addAll(pidAndCalIdsMap.get(pid));
            }
        }

        QFilter idCondition = new QFilter("id", "in", idList);
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        String fields = "id,calstate,onholdstatus";
        DynamicObject[] caltableArray = caltableHelper.query(fields, new QFilter[] {idCondition});

        return caltableArray;
    }

    /**
     * 当前界面的币别类型
     *
     * @return
     */
    private int getCurrencyType() {
        // Reads currencytype from this task's cached display settings; MapUtils.getIntValue yields
        // 0 when the key is missing. The task-level fallback, read from the parent view, runs only
        // when SWCObjectUtils reports the value as empty.
        HSASCalListService service = new HSASCalListService();
        Long calTaskId = getCalTaskId();
        Map<String, Object> settingMap = service.getDisplaySettingCache(calTaskId, getView());
        int currencyType = MapUtils.getIntValue(settingMap, "currencytype");
        if (SWCObjectUtils.isEmpty(currencyType)) {
            currencyType = service.getCurrencyType(calTaskId, getView().getParentView());
        }
        return currencyType;
    }

    /**
     * 判断薪资任务项中是否存在可计算结果覆盖的薪酬项目
     *
     * @return
     */
    private boolean checkItemAllowResultCover() {
        // Scans the grid items for allowresultcover and stops at the first true value; an empty
        // item map gives false. Each value is unboxed from a Boolean, so every item map must carry
        // that key.
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(getCalTaskId(), getView().getPageId());
        // 判断当前任务下的薪酬项目中是否有计算结果可覆盖的项目
        boolean isAllCalResultCover = false;
        for (Map<String, Object> itemMap : gridItemInfo.values()) {
            boolean allowResultCover = (Boolean)itemMap.get("allowresultcover");
            if (allowResultCover) {
                isAllCalResultCover = true;
                break;
            }
        }
        return isAllCalResultCover;
    }

    /**
     * 跳转页面计算结果覆盖界面
     */
    private void showCalResultCover() {
        // 校验并获取可进行计算结果覆盖的记录
        List<Long> calTableIdList = this.checkCalResultCover(false);
        // checkCalResultCover returns null on every stop path, including the notice path that
        // opens the page later. From here, only a fully eligible selection in original currency
        // with a coverable item reaches the cover page.
        if (CollectionUtils.isEmpty(calTableIdList)) {
            return;
        }

        // 缓存有效的核算记录ID
        String pageId = this.getView().getPageId();
        String cacheKey = pageId + "_" + "ids";
        SWCAppCache.get("hsas").put(cacheKey, calTableIdList);

        showCalResultCoverPage();
    }

    /**
     * 跳转到计算结果覆盖的编辑界面
     */
    private void showCalResultCoverPage() {
        // Opens the cover editor as a modal built from the task's list form. It is editable and
        // unsplit, shows non-covered items, hides most employee, organization and status columns,
        // and leaves only description editable. Both column sets are passed as Base64-serialized
        // sets, and sourcePageId carries this page's ID, the prefix of the pageId_ids key that
        // holds the eligible IDs.
        FormShowParameter showParameter = CalPayrollTaskHelper.getCalTableListForm(getCalTaskId());
        showParameter.setCustomParam("isEdit", Boolean.TRUE);
        showParameter.setCustomParam("isSplitPage", Boolean.FALSE);
        showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);
        Set<String> notShowColumns = new HashSet<>(Arrays.asList("idType", "idNo", "org", "payrollregion", "depcytype", "adminorg", "company",
            "department", "position", "job", "laborreltype", "laborrelstatus", "entrydate", "regulardate", "actualquitdate", "calperiod",
            "paydate", "exratedate", "calstate", "paystate", "allotstatus", "salarystatus"));
        showParameter.setCustomParam("notShowColumns", SerializationUtils.serializeToBase64(notShowColumns));
        Set<String> editColumns = new HashSet<>(16);
        editColumns.add("description");
        showParameter.setCustomParam("editColumns", SerializationUtils.serializeToBase64(editColumns));
        showParameter.setCustomParam("sourcePageId", this.getView().getPageId());
        showParameter.setFormId("hsas_calresultcover");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 跳转到查看计算结果覆盖界面的界面
     */
    private void showCalResultCoverData() {
        // Opens the covered-data view in a new tab from the same list form, with editing off,
        // split pages on, isShowNotCover false and resultCovered true. The hidden-column and
        // editable-column parameters are set to null.
        FormShowParameter showParameter = CalPayrollTaskHelper.getCalTableListForm(getCalTaskId());
        showParameter.setCustomParam("isEdit", Boolean.FALSE);
        showParameter.setCustomParam("isSplitPage", Boolean.TRUE);
        showParameter.setCustomParam("isShowNotCover", Boolean.FALSE);
        showParameter.setCustomParam("resultCovered", Boolean.TRUE);
        showParameter.setCustomParam("notShowColumns", null);
        showParameter.setCustomParam("editColumns", null);
        showParameter.setFormId("hsas_resultcoverdataview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * A Yes whose callback ID contains close closes the view before any other routing, which
     * covers the inquiry from openInquiryWindow. Other Yes IDs run the confirmed action:
     * delcalperson deletes, finishall closes the task, and the unaudit IDs from doUnAudit's
     * warning run toUnAudit.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            if (e.getCallBackId().indexOf("close") >= 0) {
                this.getView().close();
                return;
            }
            switch (e.getCallBackId()) {
                case "delcalperson":
                    confirmYEStoDelete();
                    break;
                case "finishall":
                    finishCalTask();
                    break;
                case "revokeCallBack":
                    updateCalTaskAndTable(false);
                    break;
                case "revokeAllCallBack":
                    updateCalTaskAndTable(true);
                    break;
                case "donothing_refresh":
                    rebuildGrid(true, -1);
                    break;
                case "donothing_allunaudit":
                    toUnAudit(true);
                    break;
                case "donothing_unaudit":
                    toUnAudit(false);
                    break;
                default:
                    break;
            }
        } else if (e.getResult() == MessageBoxResult.Cancel) {
            // A Cancel on the result-cover notice opens the cover page with the eligible IDs
            // cached before the notice was shown.
            switch (e.getCallBackId()) {
                case CALLBACK_RESULTCOVER_NOTALL:
                    showCalResultCoverPage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles child forms closing, by action ID. The add-person flows disable the page while
     * progress runs, then re-enable and refresh it. The scheme list's returned operakey selects a
     * scheme action, and any close that returns isChange as true rebuilds the grid.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actId = e.getActionId();
        // 新增计算人员规则返回
        if (SWCStringUtils.equals(actId, "addcalpersonbyrule")) {
            String msg = (String)e.getReturnData();
            Long payrolltaskId = (Long)getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            String name = (String)getView().getFormShowParameter().getCustomParam("name");
            // Only the openAddProgress reply opens the progress modal. The page stays disabled
            // until that modal closes with the reply refresh.
            if (SWCStringUtils.equals(msg, "openAddProgress")) {
                openAddPersonProgressPage(payrolltaskId, name);
                super.setAllEnable(false);
            }
            return;
        }

        // 新增人员进度页面关闭
        if (SWCStringUtils.equals("addCalPersonProgressBallClosed", actId)) {
            // When the progress ball closes, the page is re-enabled, refreshed through the refresh
            // button that onGetControl supplies, and sendFormAction is called for the parent view.
            super.setAllEnable(true);
            Button btnRefresh = (Button)this.getView().getControl("refresh");
            btnRefresh.click();
            this.getView().sendFormAction(this.getView().getParentView());
            return;
        }
        // 新增人员页面（使用规则）关闭
        if (SWCStringUtils.equals("closeaddpersonprogress", actId)) {
            String msg = (String)e.getReturnData();
            if (SWCStringUtils.equals("refresh", msg)) {
                super.setAllEnable(true);
                Button btnRefresh = (Button)this.getView().getControl("refresh");
                btnRefresh.click();
            }
            return;
        }
        // A null map is acceptable for the check at the end, because MapUtils.getBooleanValue
        // reads a missing isChange, or a null map, as false.
        Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();

        if ("calviewclose".equals(actId)) {
            Long calTaskId = getCalTaskId();
            // Closing the all-schemes list removes the pageId-plus-task-ID key that viewAllScheme
            // writes when it opens that list.
            getPageCache().remove("pageId" + calTaskId);
            return;
        }

        // 当前方案 - 方案参数界面回调
        if (returnData != null && "calschemeviewlistclose".equals(actId)) {
            String operakey = (String)returnData.get("operakey");
            CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
            Long calTaskId = getCalTaskId();
            Long calRuleId = calViewHelper.getCalRuleId(this.getView());
            Long calRuleVId = calViewHelper.getCalRuleVId(this.getView());
            // The scheme list returns the button that closed it as operakey; a switch on a null
            // String throws, so the returned map must carry that key. After the scheme action,
            // execution continues to the isChange check below.
            switch (operakey) {
                case "btn_viewall":
                    viewAllScheme(calTaskId, calRuleId, calRuleVId);
                    break;
                case "btn_setdefault":
                    setDefault(returnData);
                    break;
                case "btn_viewcurrent":
                    viewCurrentCalScheme(returnData);
                    break;
                case "btn_add":
                    addCalScheme(calTaskId, calRuleId, calRuleVId);
                    break;
                case "maintenance":
                    maintenanceCalScheme(returnData);
                    break;
                default:
                    break;
            }
        }

        // Closes with isChange true, such as the display settings dialog, rebuild the grid. Any
        // other close ends here without touching the grid.
        boolean isChange = MapUtils.getBooleanValue(returnData, "isChange");
        if (!isChange) {
            return;
        }
        rebuildGrid(false, -1);

    }

    /**
     * 打开新增人员进度页面(使用规则)
     * 
     * @param payrolltaskId 计算任务Id
     * @param name 计算任务name
     */
    private void openAddPersonProgressPage(Long payrolltaskId, String name) {
        // Opens the rule-based progress modal for the task and passes its start and end dates as
        // strings. Handled, automatic proration shows the proration bar; handled proration that is
        // not automatic shows the proration list page; otherwise neither flag is set. The modal
        // returns through closeaddpersonprogress.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject taskDy =
            helper.queryOne("startdate,ishandleproration,enddate,isautoprorationtask", payrolltaskId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_addpersonprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeaddpersonprogress"));
        showParameter.setCustomParam("taskId", payrolltaskId);
        showParameter.setCustomParam("name", name);
        showParameter.setCustomParam("isUseRule", "1");
        showParameter.setCustomParam("startDate", HandleProrationHelper.turnDateToStr(taskDy.getDate("startdate")));
        showParameter.setCustomParam("endDate", HandleProrationHelper.turnDateToStr(taskDy.getDate("enddate")));
        if (taskDy.getBoolean("ishandleproration") && taskDy.getBoolean("isautoprorationtask")) {
            showParameter.setCustomParam("showProrationbar", "1");
        } else if (taskDy.getBoolean("ishandleproration")) {
            showParameter.setCustomParam("showProrationListPage", "1");
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 释放数据
     */
    private void releaseDataLock() {
        // Releases the view mutex on this task's mutex record only when no lock info exists or the
        // current user holds the lock, so another user's lock is left alone. With a page ID,
        // release also needs the isMutex marker in the page cache, which is removed first so a
        // second call releases nothing. DataMutex is closed by try-with-resources, and an
        // IOException from that block is only logged.
        String groupId = MutexHelper.getMutexGroupId("hsas_caltablemutex", "view");
        try (DataMutex dataMutex = DataMutex.create()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltablemutex");
            QFilter[] filters = this.getLockFilters();
            DynamicObject calMutex = helper.queryOne("id", filters);
            // 存在锁数据
            if (null != calMutex) {
                String calMutexId = calMutex.getString("id");
                Map<String, String> mutex = dataMutex.getLockInfo(calMutexId, groupId, "hsas_caltablemutex");
                // 只释放自己加的锁
                if (null == mutex || mutex.isEmpty() || SWCStringUtils.equals(mutex.get("userid"), RequestContext.get().getUserId())) {
                    // 释放数据锁
                    setAllEnable(true);
                    // Without a page ID, release happens unconditionally, because there is no page
                    // cache to hold the marker.
                    String pageId = this.getView().getPageId();
                    boolean isRelease = false;
                    // pageId 为空时直接释放
                    if (SWCStringUtils.isNotEmpty(pageId)) {
                        SWCPageCache caltableCache = new SWCPageCache(this.getView());
                        Object isMutex = caltableCache.get("isMutex", Object.class);
                        // 存在解锁标识时才释放，防止重复解锁
                        if (isMutex != null) {
                            caltableCache.remove("isMutex");
                            isRelease = true;
                        }
                    } else {
                        isRelease = true;
                    }
                    if (isRelease) {
                        MutexHelper.release("hsas_caltablemutex", "view", calMutexId);
                    }
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

    }

    /**
     * 查看计算方案
     */
    private void viewCalScheme() {
        // Checks the current user's permission on hsas_calschemeview for the given permission item
        // before the scheme list opens. Without permission, a no-permission message naming the
        // display-scheme function is shown instead.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_calschemeview",
            "47150e89000000ac");
        if (!permFlag) {
            String msg = SWCPermissionServiceHelper.getNoPermTips(
                ResManager.loadKDString("核算任务显示方案", "HSASCalTableList_112", "swc-hsas-formplugin", new Object[0]));
            this.getView().showMessage(msg);
            return;
        }
        setListShowParam(userId);
    }

    private void setListShowParam(long userId) {
        // Opens the scheme list as a 960 by 580 pixel modal lookup with multi-select and no title.
        // It passes the task, rule and rule version IDs and filters the list with initQueryFilter.
        // The list returns its chosen operakey through calschemeviewlistclose.
        CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();

        Long calTaskId = getCalTaskId();
        Long calRuleId = calViewHelper.getCalRuleId(this.getView());
        Long calRuleVId = calViewHelper.getCalRuleVId(this.getView());

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("hsas_calschemeviewlist");
        listShowParameter.setBillFormId("hsas_calschemeview");
        listShowParameter.setCaption(
            ResManager.loadKDString("薪资核算任务显示方案", "HSASCalTableList_113", "swc-hsas-formplugin", new Object[0]));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);

        // 传递参数
        listShowParameter.setCustomParam("calTaskId", calTaskId);
        listShowParameter.setCustomParam("calRuleId", calRuleId);
        listShowParameter.setCustomParam("calRuleVId", calRuleVId);

        QFilter filter = initQueryFilter(userId, calRuleId, calRuleVId);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "calschemeviewlistclose"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 初始化过滤条件
     * 
     * @param userId 当前登录人id
     * @param calRuleId 薪酬核算方案
     * @param calRuleVId 薪酬核算方案版本
     * @return
     */
    private QFilter initQueryFilter(long userId, Long calRuleId, Long calRuleVId) {
        // 创建者等于当前用户的需要展示
        QFilter filter = new QFilter("calrule.id", "=", calRuleId);
        // The chained and/or calls build (rule = r and version = v and owner = user) or (rule = r
        // and version = v and issysdefault = 1). The user therefore sees their own schemes plus
        // the system defaults for this rule version.
        filter.and("calrulev.id", "=", calRuleVId);
        filter.and("owner.id", "=", userId);

        // 系统预置的方案需要展示
        QFilter filter11 = new QFilter("calrule.id", "=", calRuleId);
        filter11.and("calrulev.id", "=", calRuleVId);
        filter11.and("issysdefault", "=", "1");
        filter.or(filter11);
        return filter;
    }

    /**
     * 查看基础资料明细界面
     *
     * @param formId 基础资料formId
     * @param pkId 数据Id
     * @param premItemEntity 权限项
     */
    private void viewBaseData(String formId, long pkId, String premItemEntity) {
        // Opens record pkId in formId when checkPermission passes for the view-history operation
        // against the base entity. Otherwise, the no-permission message joins that entity's
        // display name with the operation name.
        String opName = ResManager.loadKDString("查看历史", "HSASCalTableList_101", "swc-hsas-formplugin", new Object[0]);
        if (this.checkPermission("0=KX5+QZ1K6A", opName, premItemEntity)) {
            showBaseDataPage(formId, pkId);
        } else {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(premItemEntity);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SWCPermissionServiceHelper.getNoPermTips(String.format("%s%s", entityName, opName));
            getView().showMessage(msg);
        }
    }

    /**
     * 确认结束任务
     *
     * @param calTaskId
     */
    private void confirmFinishTask(Long calTaskId) {
        // Compares the task's total record count with its count in the settle-accounts state, and
        // equal counts trigger the close-task confirm. With 10 records all settled it asks, and
        // with 9 settled it stays silent. A task with no records gives 0 equal to 0, so it asks
        // then too.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // 获取当前任务下所有的核算记录
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        int countCalTableById = helper.count("hsas_caltable", new QFilter[] {filter});
        // 当前任务下，核算状态是计算结束的核算记录
        QFilter finishFilter =
            new QFilter("calstate", "=", String.valueOf(CalStateEnum.SETTLE_ACCOUNTS.getCode()));
        finishFilter.and(filter);
        // 当前核算任务下，核算状态是计算结束的核算记录
        int countCalTableByIdAndState = helper.count("hsas_caltable", new QFilter[] {finishFilter});
        if (countCalTableByIdAndState == countCalTableById) {
            // 所有记录都已经结束,是否同时关闭核算任务？关闭核算任务后，将无法再添加计薪人员。
            String confirmMessage = 
                ResManager.loadKDString("所有核算记录都已经结束，是否同时关闭核算任务？关闭核算任务后，将无法再添加计薪人员。", "HSASCalTableList_25", "swc-hsas-formplugin");
            getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("finishall"));
        }
    }

    /**
     * 显示删除反馈tips
     *
     * @param operationResult
     */
    private void showCalPersonDeleteResult(OperationResult operationResult) {
        // Full success means isSuccess with no error entries. Otherwise failures are the bill
        // count minus the succeeded IDs; for example, 5 records with 3 successes reports 5, 3 and
        // 2, then the detail from showOperationResult follows. The grid rebuilds in both cases.
        if (operationResult.isSuccess() && operationResult.getAllErrorInfo().size() == 0) { // 全部删除成功的情况
            getView().showSuccessNotification(ResManager.loadKDString("删除成功!", "HSASCalTableList_33", "swc-hsas-formplugin"), 5000);
        } else {
            // 删除失败提示
            String format = ResManager.loadKDString("共删除%d个核算人员，%d个删除成功，%d个删除失败，只可对核算状态为未计算/已计算的核算人员记录操作删除", 
                "HSASCalTableList_93", "swc-hsas-formplugin", new Object[0]);
            int total = operationResult.getBillCount();
            int succeed = operationResult.getSuccessPkIds().size();
            int fail = total - succeed;
            String oprationName = 
                ResManager.loadKDString("删除核算人员", "HSASCalTableList_94", "swc-hsas-formplugin", new Object[0]);
            String title = String.format(format, total, succeed, fail);
            showOperationResult(operationResult, oprationName, title);
        }
        // 刷新列表
        rebuildGrid(true, -1);
    }

    /**
     * 显示审核反馈tips
     *
     * @param operationResult
     * @param operateName 操作名称
     */
    private void showCalTableAuditResult(OperationResult operationResult, String operateName) {
        // Same reporting pattern as the delete report, with a two-second success toast and a
        // rebuild passing false.
        if (operationResult.isSuccess() && operationResult.getAllErrorInfo().size() == 0) {
            getView().showSuccessNotification(
                ResManager.loadKDString("审核成功", "HSASCalTableList_81", "swc-hsas-formplugin"), 2000);
        } else {
            String format = ResManager.loadKDString("共%d条核算记录，%d条审核成功，%d条审核失败", "HSASCalTableList_82", "swc-hsas-formplugin", new Object[0]);
            int total = operationResult.getBillCount();
            int succeed = operationResult.getSuccessPkIds().size();
            int fail = total - succeed;
            String title = String.format(format, total, succeed, fail);
            showOperationResult(operationResult, operateName, title);
        }
        rebuildGrid(false, -1);
    }

    /**
     * 显示反审核反馈tips
     *
     * @param operationResult
     * @param operateName 操作名称
     */
    private void showCalTableUnAuditResult(OperationResult operationResult, String operateName) {
        // Success is judged as in the other reports.
        if (operationResult.isSuccess() && operationResult.getAllErrorInfo().size() == 0) {
            getView().showSuccessNotification(
                ResManager.loadKDString("反审核成功", "HSASCalTableList_85", "swc-hsas-formplugin"), 2000);
        } else {
            String format =
                ResManager.loadKDString("共%d条核算记录，%d条反审核成功，%d条反审核失败", "HSASCalTableList_86", "swc-hsas-formplugin", new Object[0]);
            int succeed = operationResult.getSuccessPkIds().size();
            // Failures here are the error-or-validate count minus the pure error count, and the
            // total is successes plus failures rather than the bill count. For example, 4
            // successes and 3 error-or-validate entries, 1 of them a pure error, give fail 2 and
            // total 6.
            int fail = operationResult.getAllErrorOrValidateInfo().size() - operationResult.getAllErrorInfo().size();
            int total = succeed + fail;
            String title = String.format(format, total, succeed, fail);
            showOperationResult(operationResult, operateName, title);
        }
        rebuildGrid(false, -1);
    }

    /**
     * 显示结束反馈tips
     *
     * @param operationResult
     * @param operateName 操作名称
     */
    private void showCalTableFinishResult(OperationResult operationResult, String operateName) {
        // Success is judged as in the other reports.
        if (operationResult.isSuccess() && operationResult.getAllErrorInfo().size() == 0) {
            getView().showSuccessNotification(ResManager.loadKDString("结束成功", "HSASCalTableList_23", "swc-hsas-formplugin"), 2000);
        } else {
            // A single record with a single error shows that error's message directly instead of
            // the count summary.
            if (operationResult.getAllErrorInfo().size() == 1 && operationResult.getBillCount() == 1) {
                getView().showErrorNotification(((OperateErrorInfo)operationResult.getAllErrorInfo().get(0)).getMessage());
            } else {
                String format = ResManager.loadKDString("共%d条核算记录，%d条结束成功，%d条结束失败", 
                    "HSASCalTableList_24", "swc-hsas-formplugin", new Object[0]);
                int total = operationResult.getBillCount();
                int succeed = operationResult.getSuccessPkIds().size();
                int fail = total - succeed;
                String title = String.format(format, total, succeed, fail);
                showOperationResult(operationResult, operateName, title);
            }
        }
        rebuildGrid(false, -1);
    }

    /**
     * 显示撤销结束反馈tips
     *
     * @param operationResult
     * @param operateName 操作名称
     */
    private void showCalTableRevokeResult(OperationResult operationResult, String operateName) {
        // Same count arithmetic as the audit and finish reports, with revoke wording in the title.
        if (operationResult.isSuccess() && operationResult.getAllErrorInfo().size() == 0) {
            getView().showSuccessNotification(ResManager.loadKDString("撤销结束成功", "HSASCalTableList_14", "swc-hsas-formplugin"), 2000);
        } else {
            String format =
                ResManager.loadKDString("共%d条核算记录，%d条撤销成功，%d条撤销失败", "HSASCalTableList_15", "swc-hsas-formplugin", new Object[0]);
            int total = operationResult.getBillCount();
            int succeed = operationResult.getSuccessPkIds().size();
            int fail = total - succeed;
            String title = String.format(format, total, succeed, fail);
            showOperationResult(operationResult, operateName, title);
        }
        rebuildGrid(false, -1);
    }

    private void doShowImportDetails() {
        // Opens the import log list in a new tab, filtered by a bill-number prefix for this list
        // form. The filter holds no task ID, so logs of every task match.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("bos_importlog");
        QFilter f1 =
            new QFilter("billno", "like", "SWCCALTABLE_IMPORT_hsas_caltablelist%");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(f1);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 撤销结束
     * 
     * @param isAll true: 全部撤销结束 false:撤销结束选中的数据
     */
    private void doRevokeFinish(boolean isAll) {
        // Requires cached rows and a non-empty selection. It then looks up the task of the first
        // selected record and refuses when that task is closed, with that one record standing for
        // the whole selection.
        Map<String, String> calIdMap = new HSASCalListService().getCalIdMap(this.getView().getPageId());
        if (calIdMap == null || calIdMap.isEmpty()) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("核算任务中没有添加计薪人员，没有需要撤销结束的记录。", "HSASCalTableList_8", "swc-hsas-formplugin"));
            return;
        }
        ListSelectedRowCollection rowList = this.checkSelectRow(isAll);
        // 校验是否标记了选择行
        if (rowList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10", "swc-hsas-formplugin"));
            return;
        }

        // One helper serves two entities: its entity name is switched to the task entity between
        // the two queries.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // 取出第一条进行判断
        ListSelectedRow listSelectedRow = rowList.get(0);
        // 选择的数据id
        DynamicObject calTableDy = calTableHelper.queryOne("caltask", listSelectedRow.getPrimaryKeyValue());
        // 查询任务状态
        calTableHelper.setEntityName("hsas_calpayrolltask");
        DynamicObject calTaskDy = calTableHelper.queryOne("taskstatus", calTableDy.getLong("caltask.id"));
        String taskStatus = calTaskDy.getString("taskstatus");
        if (CalPayrollTaskStateEnum.CLOSED.getCode().equals(taskStatus)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("核算任务已经关闭，无法进行撤销结束操作。", "HSASCalTableList_126", "swc-hsas-formplugin"));
            return;
        }

        // Batches hold 500 rows per batch-operation call, the size used by every invocation in
        // this class.
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchop_batchsize", String.valueOf(500));
        this.invokeOperation("donothing_revoke", rowList, option);

    }

    /**
     * 结束
     * 
     * @param isAll true: 全部结束 false:结束当前选中页的数据
     */
    private void doFinish(boolean isAll) {
        // Checks the task status before the row checks, reading it by the page's task ID, unlike
        // doRevokeFinish. A closed task stops with an error. An empty cached row map means no
        // people were added. Otherwise the selection goes to donothing_finish.
        long calTaskId = this.getCalTaskId();
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject taskDyObj = taskHelper.queryOne("taskstatus", calTaskId);
        String taskStatus = taskDyObj.getString("taskstatus");
        if (CalPayrollTaskStateEnum.CLOSED.getCode().equals(taskStatus)) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("该核算任务已关闭，不能对核算记录进行结束操作。", "HSASCalTableList_16", "swc-hsas-formplugin"));
            return;
        }
        Map<String, String> calIdMap = new HSASCalListService().getCalIdMap(this.getView().getPageId());
        if (calIdMap == null || calIdMap.isEmpty()) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("核算任务中没有添加计薪人员，没有需要结束的记录。", "HSASCalTableList_17", "swc-hsas-formplugin"));
            return;
        }
        ListSelectedRowCollection rowList = this.checkSelectRow(isAll);
        // 校验是否标记了选择行
        if (rowList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10", "swc-hsas-formplugin"));
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchop_batchsize", String.valueOf(500));
        this.invokeOperation("donothing_finish", rowList, option);
    }

    /**
     * 跳转批量导入
     */
    private void showImportPage() {
        // Prepares the import wizard. It caches the IDs to import as JSON under importDataIds in
        // the page cache, and passes the task, page, currency display flag, grid item info and
        // task name. The currency type is fixed to the original currency here rather than read
        // from the display settings.
        HSASCalListService service = new HSASCalListService();
        HSASCalListHelper helper = new HSASCalListHelper();
        Long calTaskId = getCalTaskId();
        String pageId = this.getView().getPageId();
        // 界面显示币别
        Boolean isShowCurrency = service.isShowCurrency(calTaskId, this.getView());
        // 显示币别类型，默认为原币别
        int currencyType = SWCCurrencyType.ORICURRENCY.getCode();
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, pageId);

        // The wizard's close returns action importData, which closedCallBack handles only through
        // the generic isChange check.
        List<Long> ids = getImportDataIds();

        this.getPageCache().put("importDataIds", SWCBaseUtils.pojo2Json(ids));
        String pageKey = this.getView().getEntityId();
        String pageName = ResManager.loadKDString("薪资核算列表", "HSASCalTableList_60", "swc-hsas-formplugin", new Object[0]);
        // 跳转导入页面
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_caltableimportstart");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("BillFormId", "hsas_caltablelist");
        formShowParameter.setCustomParam("taskId", calTaskId);
        formShowParameter.setCustomParam("pageId", pageId);
        formShowParameter.setCustomParam("isShowCurrency", isShowCurrency);
        formShowParameter.setCustomParam("currencyType", currencyType);
        formShowParameter.setCustomParam("gridItemInfo", gridItemInfo);
        formShowParameter.setCustomParam("pageKey", pageKey);
        formShowParameter.setCustomParam("pageName", pageName);
        formShowParameter.setCustomParam("taskName", taskInfo.getString("name"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }

    private List<Long> getImportDataIds() {
        // Selected IDs are reduced to main records, each followed by its auxiliaries, and the 0
        // key of pidAndCalIdsMap lists the main IDs. For example, selecting auxiliary 12 and main
        // 10, which has auxiliaries 11 and 12, yields 10, 11 and 12. Selecting only 12 yields
        // nothing and falls back to all rows. Without a main list, the selection is used as it is.
        List<Long> selectIdList = getSelectRowIds();
        if (selectIdList != null && selectIdList.size() > 0) {
            HSASCalListService service = new HSASCalListService();
            Map<String, List<String>> pidAndCalIdsMap = service.getPidAndCalIdsMap(this.getView().getPageId());

            if (null == pidAndCalIdsMap || SWCListUtils.isEmpty(pidAndCalIdsMap.get("0"))) {
                return selectIdList;
            }
            // 排除辅表,只向上匹配
            List<String> pidList = pidAndCalIdsMap.get("0");
            List<Long> selects = new ArrayList<>(selectIdList.size());
            for (Long id : selectIdList) {
                // Main IDs are stored as strings, so each selected Long is compared through
                // toString.
                if (!(pidList.contains(id.toString()))) {
                    continue;
                }
                selects.add(id);
                // 将子集添加进来
                List<String> calIdList = pidAndCalIdsMap.get(id.toString());
                if (calIdList != null) {
                    calIdList.forEach(obj -> {
                        selects.add(Long.valueOf(obj));
                    });
                }
            }
            selectIdList = selects;
        }

        // 没有选择任何行，就默认使用全部
        if (selectIdList == null || selectIdList.size() == 0) {
            selectIdList = this.getAllRowIds();
        }
        return selectIdList;
    }

    /**
     * 删除核算人员
     */
    private void doDelete() {
        // Counts the selected records whose calmainid is 0, the summary rows that the tip refers
        // to, and asks to confirm deleting that many. A selection of only auxiliary rows counts 0
        // and gets the tip instead. A Yes arrives as delcalperson and runs confirmYEStoDelete.
        List<Long> selectIds = this.getSelectRowIds();
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter condition = new QFilter("calmainid", "=", 0L);
        QFilter idFilter = new QFilter("id", "in", selectIds);
        int count = caltableHelper.count(new QFilter[] {idFilter, condition});
        if (count == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10", "swc-hsas-formplugin"));
        } else {
            String message =
                ResManager.loadKDString("删除选中的", "HSASCalTableList_77", "swc-hsas-formplugin")
                    + count + ResManager.loadKDString("条记录后将无法恢复， 确定要删除该记录吗？", "HSASCalTableList_78", "swc-hsas-formplugin");

            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delcalperson", this);
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    /**
     * 审核
     * 
     * @param isAll true: 全部审核 false: 审核当前页
     */
    private void doAudit(boolean isAll) {
        // Single audit and all-audit both invoke donothing_audit; isAll changes only which rows
        // checkSelectRow returns.
        ListSelectedRowCollection rowList = this.checkSelectRow(isAll);
        // 校验是否标记了选择行
        if (rowList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10", "swc-hsas-formplugin"));
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchop_batchsize", String.valueOf(500));
        this.invokeOperation("donothing_audit", rowList, option);
    }

    private void doUnAudit(boolean isAll) {
        // Builds a warning before unaudit: the deletion of generated allotment details, and for
        // released salary the discarding of allotment and payment details. Any warning shows a
        // confirm whose Yes runs toUnAudit through the allunaudit or unaudit callback. With no
        // warning, the operation is invoked at once.
        List<Long> idList = this.getSelectRowIds();
        ListSelectedRowCollection rowList = this.checkSelectRow(isAll);
        // 校验是否标记了选择行
        if (rowList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10", "swc-hsas-formplugin"));
            return;
        }
        // The list is emptied and refilled from the rows checkSelectRow returned, so the service
        // checks cover exactly the rows that will be unaudited, including in all mode.
        idList.clear();
        // 选中记录id
        rowList.forEach(row -> idList.add(Long.parseLong(row.getPrimaryKeyValue().toString())));
        // 当前任务id
        HSASCalListService calService = new HSASCalListService();
        Long taskPkId = getCalTaskId();
        StringBuilder detailMsg = new StringBuilder();
        // 1. 判断已生成的分摊明细是否需要删除
        if (calService.isDeleteAllotDetailConfirm(isAll, idList, taskPkId)) {
            detailMsg.append(ResManager.loadKDString("已生成费用分摊明细将会被删除；", "HSASCalTableList_115", "swc-hsas-formplugin"));
        }
        // 2. 判断解薪及相关状态
        QFilter[] queryFilters = this.getQueryFilters();
        // Both releaseAndAllotDetail and releaseAndPayDetail are unboxed directly, so the service
        // map must contain both keys. The messages are joined with CRLF line breaks in the confirm
        // detail.
        Map<String, Boolean> resultMap = calService.releaseAndRelevantStateConfirm(isAll, idList, taskPkId, queryFilters);
        // 如果分摊明细已经生成
        if (resultMap.get("releaseAndAllotDetail")) {
            if (detailMsg.toString().length() > 0) {
                detailMsg.append("\r\n");
            }
            detailMsg.append(ResManager.loadKDString("解薪且已生成费用分摊明细将会被废弃；", "HSASCalTableList_116", "swc-hsas-formplugin"));
        }
        // 如果发放明细已经生成
        if (resultMap.get("releaseAndPayDetail")) {
            if (detailMsg.toString().length() > 0) {
                detailMsg.append("\r\n");
            }
            detailMsg.append(
                ResManager.loadKDString("解薪且薪资审批单审批通过且生成发放明细将会被废弃。", "HSASCalTableList_117", "swc-hsas-formplugin"));
        }
        if (detailMsg.toString().length() > 0) {
            this.getView().showConfirm(
                ResManager.loadKDString("反审核时，将会自动处理这些记录生成的费用分摊明细，是否确认？", "HSASCalTableList_118", "swc-hsas-formplugin"),
                detailMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                isAll ? new ConfirmCallBackListener("donothing_allunaudit") : new ConfirmCallBackListener("donothing_unaudit"));
        } else {
            // 执行反审核操作
            OperateOption option = OperateOption.create();
            option.setVariableValue("batchop_batchsize", String.valueOf(500));
            this.invokeOperation("donothing_unaudit", rowList, option);
        }

    }

    /**
     * 反审核
     * 
     * @param isAll true: 全部反审核 false: 反审核选中数据
     */
    private void toUnAudit(boolean isAll) {
        // Second half of the unaudit flow, reached after a confirmed warning. The selection is
        // read again and the same donothing_unaudit invocation is made.
        ListSelectedRowCollection rowList = this.checkSelectRow(isAll);
        // 校验是否标记了选择行
        if (rowList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10", "swc-hsas-formplugin"));
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchop_batchsize", String.valueOf(500));
        this.invokeOperation("donothing_unaudit", rowList, option);
    }

    /**
     * (当前方案 - 查看)
     * 
     * @param returnData
     */
    private void viewCurrentCalScheme(Map<String, Object> returnData) {
        // Switching schemes clears change tracking and the cached change description, then stores
        // the chosen viewselectId in this form's custom params, where entryGridBindData reads it
        // on the next bind. donothing_refresh then triggers the rebuild in afterDoOperation.
        clearChangeData();

        this.getPageCache().remove("changeDesc");

        Long viewselectId = (Long)returnData.get("viewselectId");
        this.getView().getFormShowParameter().setCustomParam("viewselectId", viewselectId);
        this.getView().invokeOperation("donothing_refresh");
    }

    /**
     * 设置默认
     * 
     * @param returnData
     */
    private void setDefault(Map<String, Object> returnData) {
        // Does the same as viewCurrentCalScheme and adds a success toast; this method itself
        // writes nothing to the stored schemes.
        clearChangeData();

        this.getPageCache().remove("changeDesc");

        Long viewselectId = (Long)returnData.get("viewselectId");
        this.getView().getFormShowParameter().setCustomParam("viewselectId", viewselectId);
        this.getView().invokeOperation("donothing_refresh");
        this.getView()
            .showSuccessNotification(ResManager.loadKDString("设置为默认方案成功", "HSASCalTableList_114", "swc-hsas-formplugin"));
    }

    /**
     * 维护核算方案界面
     * 
     * @param returnData
     */
    private void maintenanceCalScheme(Map<String, Object> returnData) {
        // Opens the returned scheme in view status in a new tab, with its name as the caption. The
        // ID is cast straight to Long, so the returned map must carry operaresultId as a Long.
        String name = (String)returnData.get("operaresultName");
        Long id = (Long)returnData.get("operaresultId");
        // 传参：核算方案形态，标识，名称
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_calschemeview");
        showParameter.setPkId(id);
        showParameter.setCaption(name);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 新增显示方案
     */
    private void addCalScheme(Long calTaskId, Long calRuleId, Long calRuleVId) {
        // Collects each grid item's number into salaryitemList and passes it, with the item map
        // and the task, rule and version IDs, to a new scheme form in add-new status.
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> salaryitemMap = helper.getGridItemInfo(calTaskId, this.getView().getPageId());
        List<String> salaryitemList = new ArrayList<>(10);
        for (Map<String, Object> item : salaryitemMap.values()) {
            salaryitemList.add(MapUtils.getString(item, "number"));
        }
        // 传参：核算任务Id,薪酬核算方案标识，薪酬核算方案版本ID
        BaseShowParameter show = new BaseShowParameter();
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setFormId("hsas_calschemeview");
        show.setCustomParam("salaryitemMap", salaryitemMap);
        show.setCustomParam("salaryitemList", salaryitemList);
        show.setCustomParam("calRuleId", calRuleId);
        show.setCustomParam("calRuleVId", calRuleVId);
        show.setCustomParam("calTaskId", calTaskId);
        show.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(show);
    }

    /**
     * 查看全部方案按钮
     * 
     * @param calTaskId 当前核算任务Id
     * @param calRuleId 薪酬核算方案标识
     * @param calRuleVId 薪酬核算方案版本ID
     */
    private void viewAllScheme(Long calTaskId, Long calRuleId, Long calRuleVId) {
        // Opens the scheme list in a new tab with the same item data as addCalScheme and the same
        // owner-or-system filter as initQueryFilter.
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> salaryitemMap = helper.getGridItemInfo(calTaskId, this.getView().getPageId());
        List<String> salaryitemList = new ArrayList<>(10);
        for (Map<String, Object> item : salaryitemMap.values()) {
            salaryitemList.add(MapUtils.getString(item, "number"));
        }
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calschemeview");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("salaryitemMap", salaryitemMap);
        show.setCustomParam("salaryitemList", salaryitemList);
        show.setCustomParam("calRuleId", calRuleId);
        show.setCustomParam("calRuleVId", calRuleVId);
        show.setCustomParam("calTaskId", calTaskId);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter filter = initQueryFilter(userId, calRuleId, calRuleVId);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        show.setListFilterParameter(listFilterParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, "calviewclose");
        show.setCloseCallBack(closeCallBack);
        this.getView().showForm(show);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Marks the list as opened under pageId plus the task ID; the calviewclose branch of
        // closedCallBack removes this key.
        pageCache.put("pageId" + calTaskId, "opened");
    }

    /**
     * 撤销计算任务
     * 
     * @param isAll true-全部撤销 false-撤销选中的数据
     */
    private void updateCalTaskAndTable(boolean isAll) {
        // Reopens the task and its records after a confirmed revoke. The task status becomes
        // processing. Each target record becomes approved if the approve-bill helper lists it for
        // this task, and awaiting approval otherwise.
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        int selectLength = selectRows.length;
        Long calTaskIdOne = getCalTaskId();

        // 获取需要置为已审核的核算记录
        List<Long> calTaskIdList = new ArrayList<>(1);
        calTaskIdList.add(calTaskIdOne);
        HSASCalApproveBillHelper approveHelper = new HSASCalApproveBillHelper();
        // Keys of needSetPassMap are record IDs; only containsKey is used below, so its integer
        // values play no part here.
        Map<Long, Integer> needSetPassMap = approveHelper.getMatchCalTableIds(calTaskIdList, "F");

        if (!isAll && selectLength < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条核算记录。", "HSASCalTableList_90", "swc-hsas-formplugin"));
            return;
        }
        // 撤销计算任务
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTask = calTaskHelper.queryOne("taskstatus", getCalTaskId());
        calTask.set("taskstatus", CalPayrollTaskStateEnum.PROCESSING.getCode());
        calTaskHelper.updateOne(calTask);

        // 撤销核算记录
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // All mode reads records by the current query filters rather than the grid selection, so
        // records hidden by the current search are left unchanged.
        if (isAll) {
            // 按当前查询条件获取核算记录
            QFilter[] queryFilters = this.getQueryFilters();
            String selectProperties = "id,caltask.calstate,calstate";
            DynamicObject[] dynamicObjects = calTableHelper.query(selectProperties, queryFilters);
            // 批量更新
            for (DynamicObject dyObject : dynamicObjects) {
                long id = dyObject.getLong("id");
                // 1. 需要置为已审核的核算记录，则置为已审核
                if (needSetPassMap.containsKey(id)) {
                    dyObject.set("calstate", CalStateEnum.APPROVALED.getCode());
                } else {
                    // 2. 否则都置为 待审核
                    dyObject.set("calstate", CalStateEnum.APPROVAL.getCode());
                }
            }
            calTableHelper.update(dynamicObjects);
        } else {
            Map<String, String> calIdMap = new HSASCalListService().getCalIdMap(this.getView().getPageId());
            // The expected size adds a third to the selection, so 6 selected rows give 8;
            // Lists.newArrayListWithExpectedSize uses it only as a sizing hint.
            int estimatedSize = selectLength * 4 / 3;
            List<Long> idList = Lists.newArrayListWithExpectedSize(estimatedSize);
            for (int i = 0; i < selectLength; i++) {
                String calTaskId = calIdMap.get(String.valueOf(selectRows[i]));
                idList.add(Long.valueOf(calTaskId));
            }
            DynamicObject[] calTableDyObjs = calTableHelper.query(idList.toArray());
            // 批量更新
            for (DynamicObject dyObject : calTableDyObjs) {
                long id = dyObject.getLong("id");
                // 1. 需要置为已审核的核算记录，则置为已审核
                if (needSetPassMap.containsKey(id)) {
                    dyObject.set("calstate", CalStateEnum.APPROVALED.getCode());
                } else {
                    // 2. 否则都置为 待审核
                    dyObject.set("calstate", CalStateEnum.APPROVAL.getCode());
                }
            }
            calTableHelper.update(calTableDyObjs);
        }

        // 更新成功
        this.getView().showSuccessNotification(ResManager.loadKDString("核算记录和任务撤销成功。", "HSASCalTableList_91", "swc-hsas-formplugin"), 2000);
        // 刷新列表
        rebuildGrid(true, -1);
    }

    /**
     * 结束任务
     */
    private void finishCalTask() {
        // Runs on a Yes to the all-finished confirm. It refuses when no rows are cached and
        // otherwise sets the task status to closed; the records themselves are not changed here.
        Map<String, String> calIdMap = new HSASCalListService().getCalIdMap(this.getView().getPageId());
        if (calIdMap == null || calIdMap.isEmpty()) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("核算任务中没有添加计薪人员，没有需要结束的记录。", "HSASCalTableList_17", "swc-hsas-formplugin"));
            return;
        }

        // 修改计算任务
        Long calTaskId = getCalTaskId();
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTask = calTaskHelper.queryOne("taskstatus", calTaskId);
        calTask.set("taskstatus", CalPayrollTaskStateEnum.CLOSED.getCode());
        calTaskHelper.updateOne(calTask);

        // 结束成功
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "HSASCalTableList_27", "swc-hsas-formplugin"));
    }

    /**
     * 设置计算任务信息
     */
    private void showTaskInfo() {
        // Fills the header labels from getCalMessage, and an empty map returns early, leaving the
        // labels and cached version IDs unset. MapUtils.getLong returns a Long that is unboxed
        // into long, so all three version IDs must be present whenever the map is not empty.
        Long calTaskId = getCalTaskId();
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Object> calMessage = helper.getCalMessage(calTaskId);
        if (calMessage.size() == 0) {
            return;
        }
        String taskName = MapUtils.getString(calMessage, "taskName");
        String payGroupName = MapUtils.getString(calMessage, "payRollGroupName");
        long payRollGroupVid = MapUtils.getLong(calMessage, "payRollGroupVid");
        String calRuleName = MapUtils.getString(calMessage, "calRuleName");
        long calRuleVid = MapUtils.getLong(calMessage, "calRuleVid");
        String paySubject = MapUtils.getString(calMessage, "paySubjectName");
        long paySubjectVid = MapUtils.getLong(calMessage, "paySubjectVid");
        String periodInfo = MapUtils.getString(calMessage, "periodInfo");
        String aftercal = MapUtils.getString(calMessage, "aftercal");
        String periodCategory = MapUtils.getString(calMessage, "periodCategory");
        String payRollDateStr = MapUtils.getString(calMessage, "payRollDateStr");
        Image image = (Image)this.getView().getControl("taskimg");

        Label taskLabel = this.getControl("caltaskvalue");
        Label periodInfoLabel = this.getControl("periodinfo");
        Label periodInfoValueLabel = this.getControl("periodinfovalue");
        Label payrollgroupLabel = this.getControl("payrollgroupvalue");
        Label calruleLabel = this.getControl("calrulevalue");
        Label paysubjectLabel = this.getControl("paysubjectvalue");

        // Period category 1 replaces the period caption with the period-and-count wording.
        if ("1".equals(periodCategory)) {
            periodInfoLabel
                .setText(ResManager.loadKDString("薪资期间/次数：", "HSASCalListHelper_44", "swc-hsas-business", new Object[0]));
        }
        image.setTips(aftercal);
        taskLabel.setText(taskName);
        periodInfoValueLabel.setText(periodInfo);
        payrollgroupLabel.setText(payGroupName);
        calruleLabel.setText(calRuleName);
        paysubjectLabel.setText(paySubject);
        this.getPageCache().put(PAYROLL_GROUP_VID, String.valueOf(payRollGroupVid));
        this.getPageCache().put(CALRULE_VID, String.valueOf(calRuleVid));
        this.getPageCache().put(PAYSUBJECT_VID, String.valueOf(paySubjectVid));
        this.getPageCache().put("payRollDateStr", payRollDateStr);
    }

    /**
     * 确认删除核算人员
     */
    private void confirmYEStoDelete() {
        // Deletes main rows only, through dealSelectedRows. The task ID is passed as an operation
        // option, and the begin and end log lines record the task ID around the call.
        logger.info(String.format("delete person begin,caltaskid=%s", this.getCalTaskId()));
        OperateOption option = OperateOption.create();
        option.setVariableValue("calTaskId", String.valueOf(this.getCalTaskId()));
        option.setVariableValue("batchop_batchsize", String.valueOf(500));
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        this.invokeOperation("donothing_delcalperson", this.dealSelectedRows(selectedRows), option);
        logger.info(String.format("delete person end,caltaskid=%s", this.getCalTaskId()));
    }

    private ListSelectedRowCollection dealSelectedRows(ListSelectedRowCollection selectedRows) {
        // Keeps only the selected rows whose primary key appears in the main list under key 0. For
        // example, rows 10, 11 and 12 with a main list containing only 10 keep row 10. Without a
        // main list, all rows pass unfiltered.
        HSASCalListService service = new HSASCalListService();
        Map<String, List<String>> pidAndCalIdsMap = service.getPidAndCalIdsMap(this.getView().getPageId());
        if (null == pidAndCalIdsMap || SWCListUtils.isEmpty(pidAndCalIdsMap.get("0"))) {
            return selectedRows;
        }
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        List<String> pidList = pidAndCalIdsMap.get("0");
        selectedRows.forEach(row -> {
            if (pidList.contains(row.getPrimaryKeyValue().toString())) {
                result.add(row);
            }
        });
        return result;
    }

    /**
     * 打开新增计算人员页面
     */
    private void showAddcalpersonPage() {
        // Opens the person picker in a new tab, copying the task ID, org and date range from this
        // form's own custom params and setting a fixed permission item. Its close returns action
        // addcalperson, which closedCallBack handles only through the generic isChange check.
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("hsas_calpersonf7");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("payrolltaskdataid", payrolltaskId);

        String orgStr = (String)this.getView().getFormShowParameter().getCustomParam("org");
        listShowParameter.setCustomParam("org", orgStr);
        String startDate = (String)this.getView().getFormShowParameter().getCustomParam("startdate");
        String endDate = (String)this.getView().getFormShowParameter().getCustomParam("enddate");
        listShowParameter.setCustomParam("startdate", startDate);
        listShowParameter.setCustomParam("enddate", endDate);

        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addcalperson"));
        listShowParameter.setPermissionItemId("0=KX5+RHU1BC");
        this.getView().showForm(listShowParameter);
    }

    /**
     * 打开新增计算人员页面(使用规则)
     */
    private void showAddcalpersonByRulePage() {

        // Lists the add-person rules usable for this task: rules with status C, enabled, scene 1
        // and the task's HR org. These are narrowed to one history version per rule whose
        // effective range overlaps the task period.
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        String name = (String)this.getView().getFormShowParameter().getCustomParam("name");
        DynamicObject task = CalPayrollTaskHelper.queryOriginalTaskInfoById("id,startdate,enddate,org.id", payrolltaskId);
        // 跳转到计算人员创建方案列表
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_calpersonaddrulef7", false);
        form.setCloseCallBack(new CloseCallBack(this, "addcalpersonbyrule"));
        form.setFormId("hsas_calpersonaddcfglist");
        List<QFilter> qFilters = form.getListFilterParameter().getQFilters();
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sceneFilter = new QFilter("scene", "=", "1");
        QFilter orgFilter = new QFilter("org", "=", task.getLong("org.id"));
        SWCDataServiceHelper ruleHisHelper = new SWCDataServiceHelper("hsas_calperaddcfghis");
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_calperaddcfg");
        // 查询当前人力资源组织下可用的规则，获取规则主键ID
        DynamicObject[] rules =
            ruleHelper.query("id", new QFilter[] {statusFilter, enableFilter, sceneFilter, orgFilter});
        List<Long> ids = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            ids.add(Long.valueOf(rule.getLong("id")));
        }
        // 查询规则主键下的历史，根据选取的时间取历史版本ID
        QFilter boFilter = new QFilter("bo", "in", ids);
        // The two date filters select versions that overlap the task period: bsled after the task
        // start and bsed on or before the task end. Sorting by bo ascending, then bsed descending,
        // puts each rule's latest-starting version first.
        QFilter brledFilter = new QFilter("bsled", ">", task.getDate("startdate"));
        QFilter bredFilter = new QFilter("bsed", "<=", task.getDate("enddate"));
        QFilter datastatusFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        DynamicObject[] hisRules =
            ruleHisHelper.query("bo,id", new QFilter[] {brledFilter, bredFilter, datastatusFilter, boFilter}, "bo asc,bsed desc");
        // 查找每个规则主键下的最新的版本信息id
        Set<Long> bos = new HashSet<>(16);
        List<Long> pks = new ArrayList<>(10);
        // The set add succeeds only the first time a bo is seen, so only that latest version is
        // kept. For example, rows (bo 5, id 51), (bo 5, id 50) and (bo 7, id 70) yield pks 51 and
        // 70.
        for (DynamicObject rule : hisRules) {
            if (bos.add(rule.getLong("bo"))) {
                pks.add(Long.valueOf(rule.getLong("id")));
            }
        }
        form.setCustomParam("taskId", payrolltaskId);
        form.setCustomParam("name", name);
        // 填入界面查询
        qFilters.add(new QFilter("id", "in", pks));
        this.getView().showForm(form);
    }

    /**
     * 页面释放时回调
     * 
     * @param e 事件对象
     */
    @Override
    public void pageRelease(EventObject e) {
        // On page release, clears the per-page row, currency, info and proration caches and the
        // task's grid item cache, all keyed by this page ID, and then releases the view lock taken
        // in beforeBindData.
        super.pageRelease(e);
        String pageId = this.getView().getPageId();
        HSASCalListService calListService = new HSASCalListService();
        calListService.clearCalIdMap(pageId);
        calListService.clearCurrencyList(pageId);
        calListService.clearCalInfoMap(pageId);
        calListService.clearItemProrMap(pageId);
        HSASCalListHelper helper = new HSASCalListHelper();
        helper.clearPageGridItemCache(getCalTaskId(), this.getView().getPageId());
        releaseDataLock();
    }

    /**
     * 校验操作是否合法
     *
     * @param opKey
     * @param opName
     * @param args
     * @return true-合法 false-不合法
     */
    private boolean validitorOperation(String opKey, String opName, BeforeDoOperationEventArgs args) {
        // Returns false for the listed keys while the task is calculating, and shows an error
        // naming the operation. Close instead opens the inquiry, which cancels the close until the
        // user confirms, and still returns true. Other keys, and any key on an idle task, pass.
        boolean isExecute = true;
        Long calTaskId = getCalTaskId();
        if (CalTableCalHelper.validatorCalTaskIsInExecution(calTaskId, opName)) {
            switch (opKey) {
                case "close": {
                    // 询问是否继续浏览
                    openInquiryWindow(args);
                    break;
                }
                case "donothing_addcalperson":
                case "donothing_addcalpersonbyrule":
                case "donothing_delcalperson":
                case "donothing_calresultcover":
                case "donothing_import":
                case "donothing_export":
                case "donothing_importdetails":
                case "donothing_cal":
                case "donothing_calall":
                case "donothing_viewallotdetail":
                case "donothing_allaudit":
                case "donothing_allunaudit":
                case "donothing_unaudit":
                case "donothing_audit":
                case "approve":
                case "approveall":
                case "disapprove":
                case "disapproveall":
                case "createpay":
                case "createpayall":
                case "donothing_finish":
                case "donothing_finishall":
                case "donothing_revoke":
                case "donothing_revokeall":
                case "donothing_createallot":
                case "donothing_createallallot":
                case "createsalary":
                case "createsalarysall":
                case "donothing_delallot":
                case "donothing_delallallot":
                case "donothing_deldetail":
                case "donothing_deldetailall":
                case "createapprove":
                case "createapproveall":
                case "showapprovedetail":
                case "donothing_checkprorationtask":
                case "donothing_checkallprorationtask":
                case "donothing_viewitemproration":
                {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前核算任务正在计算中，请在计算完成后再【%s】",
                        "HSASCalTableListCalPlugin_9", "swc-hsas-formplugin", new Object[0]), opName));
                    isExecute = false;
                    break;
                }
                default:
                    break;
            }
        }
        return isExecute;
    }

    /**
     * 询问是否继续浏览
     * 
     * @param args
     */
    private void openInquiryWindow(BeforeDoOperationEventArgs args) {
        // Shows the continue-or-cancel confirm with custom button captions and cancels the close
        // unless the operation option already carries isClose. A Yes then reaches confirmCallBack
        // with ID close, which closes the view directly.
        FormOperate operate = (FormOperate)args.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        if (!operate.getOption().tryGetVariableValue("isClose", afterConfirm)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "CalProgressPlugin_6", "swc-hsas-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("继续", "CalProgressPlugin_7", "swc-hsas-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager
                .loadKDString("当前核算任务正在计算中，退出当前界面将会在后台继续计算，是否继续？", "HSASCalTableListCalPlugin_8", "swc-hsas-formplugin", new Object[0]);
            String changeDesc = ResManager.loadKDString("操作确认", "CalProgressPlugin_8", "swc-hsas-formplugin", new Object[0]);
            this.getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            args.setCancel(true);
        }
    }

    /**
     * 汇总行-折叠全部
     * */
    private void collapseAllEntry() {
        // Casts the grid control to a tree grid, so these buttons require entryentity to be a tree
        // entry grid; true collapses every summary row.
        TreeEntryGrid grid = (TreeEntryGrid)this.getView().getControl("entryentity");
        grid.setCollapse(true);
    }

    /**
     * 汇总行-展开全部
     * */
    private void expendAllEntry() {
        // false expands every summary row of the same tree grid.
        TreeEntryGrid grid = (TreeEntryGrid)this.getView().getControl("entryentity");
        grid.setCollapse(false);
    }

    /**
     * 判断计算任务是否在分段处理
     * @param opKey
     * @param opName
     * @return
     */
    private boolean checkIfProrationHandle(String opKey, String opName) {
        // Once the task is in proration, this method returns true for the listed keys, which also
        // show the "in proration" message, so beforeDoOperation cancels them. Close and unlisted
        // keys return false and pass.
        Long calTaskId = getCalTaskId();
        if (!HandleProrationHelper.validatorCalTskIsInProration(calTaskId)) {
            return false;
        }

        // This is the same set of keys that validitorOperation blocks during calculation, so an
        // operation added to one guard needs adding to the other.
        switch (opKey) {
            case "donothing_addcalperson":
            case "donothing_addcalpersonbyrule":
            case "donothing_delcalperson":
            case "donothing_calresultcover":
            case "donothing_import":
            case "donothing_export":
            case "donothing_importdetails":
            case "donothing_cal":
            case "donothing_calall":
            case "donothing_viewallotdetail":
            case "donothing_allaudit":
            case "donothing_allunaudit":
            case "donothing_unaudit":
            case "donothing_audit":
            case "approve":
            case "approveall":
            case "disapprove":
            case "disapproveall":
            case "createpay":
            case "createpayall":
            case "donothing_finish":
            case "donothing_finishall":
            case "donothing_revoke":
            case "donothing_revokeall":
            case "donothing_createallot":
            case "donothing_createallallot":
            case "createsalary":
            case "createsalarysall":
            case "donothing_delallot":
            case "donothing_delallallot":
            case "donothing_deldetail":
            case "donothing_deldetailall":
            case "createapprove":
            case "createapproveall":
            case "showapprovedetail":
            case "donothing_checkprorationtask":
            case "donothing_checkallprorationtask":
            case "donothing_viewitemproration": {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前核算任务正在进行分段处理中，请在处理完成后再【%s】",
                    "HSASCalTableListCalPlugin_12", "swc-hsas-formplugin", new Object[0]), opName));
                break;
            }
            case "close":
            default:
                return false;
        }
        return true;
    }

}
