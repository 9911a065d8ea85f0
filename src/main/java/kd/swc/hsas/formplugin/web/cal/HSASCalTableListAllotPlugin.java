/*
 * Runs the cost allocation detail actions of the calculation table list: creating and deleting
 * allocation details, viewing them, and opening the allocation feedback list. beforeDoOperation
 * catches the donothing_* keys and cancels them. It then either starts creation at once or shows a
 * confirm box. The box's callback ID comes back through confirmCallBack to toCreateAllot or
 * toDeleteAllot, which invoke the real operation with the page ID in its option. afterDoOperation
 * reads a result map from the app cache keyed by that page ID, shows a notification or a result
 * form, rebuilds the grid and removes the cache entry.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * List plugin built on the base calculation table list plugin, which supplies the row, task,
 * filter and grid helpers used here.
 */
public class HSASCalTableListAllotPlugin extends AbstractHSASCalTableListBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(HSASCalTableListAllotPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        // The batchop_completed option defaults to "false" when absent; when it is "true", no case
        // below runs and the operation is not cancelled.
        boolean isCompleted = Boolean.parseBoolean(formOperate.getOption().getVariableValue("batchop_completed", String.valueOf(false)));
        if(SWCStringUtils.equals(formOperate.getEntityId(), "hsas_caltablelist") && !isCompleted){
            switch (opKey) {
                case "donothing_createallot": {
                    // Creation for the selected rows starts without a confirm box; cancelling
                    // stops the placeholder operation itself from continuing.
                    toCreateAllot(false);
                    args.setCancel(true);
                    break;
                }
                case "donothing_createallallot": {
                    // Creating for every record first asks for confirmation; the callback ID
                    // equals the operation key, so confirmCallBack calls toCreateAllot(true) on
                    // Yes.
                    this.getView().showConfirm(ResManager.loadKDString("该核算任务的所有核算记录都将生成分摊明细，是否确认？", "HSASCalTableListAllotPlugin_0", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_createallallot"));
                    args.setCancel(true);
                    break;
                }
                case "donothing_delallot": {
                    // Deletion is validated and confirmed in doDeleteAllot before any operation is
                    // invoked.
                    doDeleteAllot(false);
                    args.setCancel(true);
                    break;
                }
                case "donothing_delallallot": {
                    doDeleteAllot(true);
                    args.setCancel(true);
                }
            }
        }
    }
    /**
     * 生成分摊明细
     */
    private void toCreateAllot(boolean isAll) {
        // The pageId variable is the same key that showAllotCreateOpResult later uses to open
        // SWCAppCache, and taskId carries the current calculation task.
        OperateOption option = OperateOption.create();
        option.setVariableValue("pageId", this.getView().getPageId());
        option.setVariableValue("taskId", String.valueOf(this.getCalTaskId()));

        ListSelectedRowCollection rowList = null;
        List<Long> selectedIds = null;
        if(!isAll) {
            selectedIds = this.getSelectRowIds();
        }else{
            selectedIds = this.getAllRowIds();
        }
        // Single and all modes differ only in which IDs are gathered; both go through
        // getSelectMainRows, and an empty result stops with a tip.
        rowList = getSelectMainRows(selectedIds);

        if (rowList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要生成分摊明细的汇总行记录！", "HSASCalTableList_26", "swc-hsas-formplugin", new Object[0]));
            return;
        } else {
            // Both modes invoke donothing_createallot, so afterDoOperation reaches
            // showAllotCreateOpResult through that key.
            invokeOperation("donothing_createallot", rowList, option);
        }
    }

    /**
     * 删除分摊明细
     */
    private void toDeleteAllot(boolean isAll) {
        OperateOption option = OperateOption.create();
        // Unlike creation, only pageId is passed; the task ID is not set for deletion.
        option.setVariableValue("pageId", this.getView().getPageId());

        ListSelectedRowCollection rowList = null;
        List<Long> selectedIds = null;
        if(!isAll) {
            selectedIds = this.getSelectRowIds();
        }else{
            selectedIds = this.getAllRowIds();
        }
        rowList = getSelectMainRows(selectedIds);

        // The rows are gathered again after the confirm box closes, so the empty check from
        // doDeleteAllot is repeated here.
        if(rowList.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择至少一条需要删除分摊明细的汇总记录！", "HSASCalTableList_29", "swc-hsas-formplugin", new Object[0]));
            return;
        }else{
            invokeOperation("donothing_delallot", rowList, option);
        }

    }

    /**
     * 操作结果提示
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        // Keys that the base class check rejects get no result handling at all.
        if (!super.checkTaskOperation(opKey)) {
            return;
        }
        switch (opKey) {
            case "donothing_createallot": {
                showAllotCreateOpResult();
                break;
            }
            case "donothing_createallallot": {
                showAllotCreateOpResult();
                break;
            }
            case "donothing_delallot": {
                showAllotDelOpResult();
                break;
            }
            case "donothing_delallallot": {
                showAllotDelOpResult();
                break;
            }
            // Viewing details and feedback are handled after the operation rather than intercepted
            // in beforeDoOperation.
            case "donothing_viewallotdetail": {
                openAllotDetailList();
                break;
            }
            case "donothing_viewfeedback": {
                openFeedbackList();
                break;
            }
        }
    }

    /**
     * 展示生成分摊明细操作的结果
     */
    private void showAllotCreateOpResult() {
        String pageId = this.getView().getPageId();
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        try {
            // Expected keys are totalCount, failedCount, totalWarningCount and failList; a missing
            // count unboxes null and throws, which the catch block logs.
            Map<String, Object> cacheResult = appCache.get("createAllotResult", Map.class);
            if (cacheResult != null) {
                int totalCount = (int) cacheResult.get("totalCount");
                int failedCount = (int) cacheResult.get("failedCount");
                int warningCount = (int) cacheResult.get("totalWarningCount");
                List<String> failList = (List<String>) cacheResult.get("failList");
                // Success is shown only when there are neither failures nor warnings; any warning
                // leads to the result form.
                if (failedCount == 0 && warningCount == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "HSASCalTableList_27", "swc-hsas-formplugin", new Object[0]));
                } else {
                    // Warned records count as successes: with 10 total, 2 failed and 1 warning the
                    // text reads selected 10, succeeded 8, failed 2, warnings 1.
                    String message = String.format(ResManager.loadKDString("共选择%d条记录，成功%d条，失败%d条，警告%d条。详细信息请查看分摊反馈表",
                        "HSASCalTableList_28", "swc-hsas-formplugin", new Object[0]),
                        totalCount, totalCount - failedCount, failedCount, warningCount);
                    FormShowParameter parameters = AllotDetailHelper.getOperationResultParameter(message, failList, this.getCalTaskId());
                    this.getView().showForm(parameters);
                }
                // The grid is rebuilt only when a result was found in the cache.
                this.rebuildGrid(false, -1);
            }
        } catch (Exception e) {
            LOGGER.error("展示生成分摊明细结果信息失败：" + e.getMessage());
        } finally {
            // Removing the entry in finally, even after an error, keeps a later operation on this
            // page from rereading this result.
            appCache.remove("createAllotResult");
        }
    }

    /**
     * 展示删除分摊明细操作的结果
     */
    private void showAllotDelOpResult() {
        String pageId = this.getView().getPageId();
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        try {
            Map<String, Object> cacheResult = appCache.get("delAllotResult", Map.class);
            if (cacheResult != null) {
                int totalCount = (int) cacheResult.get("totalCount");
                // The key is spelled succeessCount and must match that spelling; the failure count
                // is derived, for example 5 total and 3 succeeded gives 2 failed.
                int succeessCount = (int) cacheResult.get("succeessCount");
                int failedCount = totalCount - succeessCount;
                List<String> failList = (List<String>) cacheResult.get("failList");
                if (failedCount == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功！", "HSASCalTableList_33", "swc-hsas-formplugin", new Object[0]));
                } else if (totalCount == 1) {
                    this.getView().showErrorNotification(failList.get(0));
                } else {
                    String message = String.format(ResManager.loadKDString("共选择%d条记录，成功%d条，失败%d条。",
                        "HSASCalTableList_31", "swc-hsas-formplugin", new Object[0]),
                        totalCount, totalCount - failedCount, failedCount);
                    // Deletion results use the generic result form helper with a fixed title and
                    // no task ID, unlike creation.
                    FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("删除费用分摊明细",
                        "HSASCalTableList_32", "swc-hsas-formplugin", new Object[0]), message, failList);
                    this.getView().showForm(parameters);
                }
                this.rebuildGrid(false, -1);
            }
        } catch (Exception e) {
            LOGGER.error("展示删除分摊明细结果信息失败：" + e.getMessage());
        } finally {
            appCache.remove("delAllotResult");
        }
    }

    /**
     * 消息框关闭回调事件监听
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Each branch proceeds only when the result equals MessageBoxResult.Yes; any other result
        // or unknown callback ID does nothing.
        switch (e.getCallBackId()) {
            case "donothing_delallot": {
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    toDeleteAllot(false);
                }
                break;
            }
            case "donothing_delallallot": {
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    toDeleteAllot(true);
                }
                break;
            }
            case "donothing_createallallot": {
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    toCreateAllot(true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 校验选中的汇总行, 并确认是否删除分摊明细
     */
    private void doDeleteAllot(boolean isAll) {
        List<Long> selectedIds = null;
        if(!isAll) {
            selectedIds = this.getSelectRowIds();
        }else{
            selectedIds = this.getAllRowIds();
        }
        // Rows are checked before confirming, so an empty selection never shows the delete prompt.
        ListSelectedRowCollection rowList = getSelectMainRows(selectedIds);

        if(rowList.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择至少一条需要删除分摊明细的汇总记录！", "HSASCalTableList_29", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // The callback ID chosen from isAll decides whether confirmCallBack deletes the selected
        // rows or all rows.
        this.getView().showConfirm(ResManager.loadKDString("删除的分摊明细将无法恢复，  确定要删除该记录吗？", "HSASCalTableList_30", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, isAll ?
            new ConfirmCallBackListener("donothing_delallallot") : new ConfirmCallBackListener("donothing_delallot"));
    }

    /**
     * 构建查看分摊明细参数, 打开分摊明细列表
     */
    private void openAllotDetailList() {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        List<String> personEmpnumberList = null;
        // With no grid rows selected, personEmpnumberList stays null and the detail list opens
        // filtered only by task number and status.
        if (selectRows != null && selectRows.length != 0) {
            ListSelectedRowCollection rowList = this.checkSelectRow();
            if (rowList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10", "swc-hsas-formplugin", new Object[0]));
                return;
            }

            // calIdMap maps a grid row index, as a string, to a calculation table ID string; every
            // selected index needs an entry, or Long.valueOf throws below.
            Map<String, String> calIdMap = new HSASCalListService().getCalIdMap(this.getView().getPageId());

            // The expected size is scaled by 4/3, so 6 selected rows give a capacity of 8.
            int estimatedSize = selectRows.length * 4 / 3;

            List<Long> idList = Lists.newArrayListWithExpectedSize(estimatedSize);
            String calId = "";
            for (int i = 0; i < selectRows.length; i++) {
                calId = calIdMap.get(selectRows[i] + "");
                idList.add(Long.valueOf(calId));
            }

            SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
            QFilter calTableIdFilter = new QFilter("id", "in", idList);
            // This and() changes calTableIdFilter itself, so the on-hold query below is also
            // limited to calmainid equal to 0.
            calTableIdFilter.and("calmainid", "=", Long.valueOf(0));
            QFilter allotStatusFilter = new QFilter("allotstatus", "=", "B");
            // Counts selected records whose allotstatus is B; this count decides, together with
            // the on-hold details, whether anything can be viewed.
            int count = calTableHelper.count("hsas_caltable", new QFilter[]{calTableIdFilter, allotStatusFilter});

            // 停缓发且未分摊的核算记录, 其分摊明细也计入可查看的记录
            Map<String, String> onHoldDatasMap = new HashMap(selectRows.length);
            // On-hold records are those whose onholdstatus is neither null nor empty.
            QFilter onHoldStatusFilter = QFilter.isNotNull("onholdstatus");

            onHoldStatusFilter.and("onholdstatus", "!=", "");
            QFilter noAllotStatusFilter = new QFilter("allotstatus", "=", "A");
            // The list's own query filters are combined with the ID, on-hold and allotstatus A
            // filters, so only records visible in the list are included.
            QFilter[] queryFilters = this.getQueryFilters();
            List qFilters = new ArrayList(Arrays.asList(queryFilters));
            List filtersList = new ArrayList(10);
            filtersList.addAll(qFilters);
            filtersList.add(calTableIdFilter);
            filtersList.add(onHoldStatusFilter);
            filtersList.add(noAllotStatusFilter);

            buildOnHoldDatasMap(calTableHelper, onHoldDatasMap, filtersList);

            // Details are found by caltableid among the on-hold record IDs gathered into
            // onHoldDatasMap.
            DynamicObject[] allotDetailObjs = getAllotDetailObjs(onHoldDatasMap);

            if (!SWCObjectUtils.isEmpty(allotDetailObjs)) {
                // Each detail row adds one to count, so a record with three details adds 3 rather
                // than 1.
                count += allotDetailObjs.length;
            }

            // Zero means no selected record has details to show, so the list is not opened.
            if (count == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有记录生成分摊明细，不能查看！", "HSASCalTableList_34", "swc-hsas-formplugin", new Object[0]));
                return;
            }

            QFilter[] filterArr = this.getQueryFilters();
            List<QFilter> filterList = new ArrayList(Arrays.asList(filterArr));
            List<QFilter> calTableFilterList = new ArrayList();
            QFilter filter2 = new QFilter("id", "in", idList);
            calTableFilterList.addAll(filterList);
            calTableFilterList.add(filter2);
            HSASCalListService service = new HSASCalListService();
            QFilter[] calTableFilterArr = new QFilter[calTableFilterList.size()];
            // This query uses only the list filters and the IDs, without the calmainid or
            // allotstatus limits, to collect employee numbers for every selected record.
            DynamicObject[] calTableArr = service.queryCalTableForShowDetail(calTableFilterList.toArray(calTableFilterArr));
            personEmpnumberList = Lists.newArrayListWithExpectedSize(calTableArr.length * 4 / 3);
            for (DynamicObject calTable : calTableArr) {
                personEmpnumberList.add(calTable.getString("personv.empnumber"));
            }

            if (null != allotDetailObjs && allotDetailObjs.length > 0) {
                for (DynamicObject allotDetailObj : allotDetailObjs) {
                    // caltableid is read as a string to match the map keys, which were filled from
                    // getString("id").
                    String id = allotDetailObj.getString("caltableid");
                    String empNumber = onHoldDatasMap.get(id);
                    // Employee numbers of on-hold records are appended only when absent, so
                    // duplicates from several detail rows collapse to one entry.
                    if (!personEmpnumberList.contains(empNumber)) {
                        personEmpnumberList.add(empNumber);
                    }
                }
            }
        }
        // The allocation detail list opens in a new main tab and receives the employee numbers,
        // the task number and a fixed status marker as custom parameters.
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_allotdetail");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("personEmpnumber", personEmpnumberList);
        show.setCustomParam("caltaskNumber", this.getCalTaskNumber());
        show.setCustomParam("allotbillStatus", "allotbill");
        this.getView().showForm(show);
    }

    /**
     * Fills the caller's map from calculation table ID to the person's employee number; both are
     * read as strings.
     */
    private void buildOnHoldDatasMap(SWCDataServiceHelper calTableHelper, Map<String, String> onHoldDatasMap, List<QFilter> filtersList) {
        QFilter[] filtersArr = new QFilter[filtersList.size()];
        DynamicObject[] dynamicObjects = calTableHelper.query("id,personv.empnumber", filtersList.toArray(filtersArr));
        for (DynamicObject dyObj : dynamicObjects) {
            onHoldDatasMap.put(dyObj.getString("id"), dyObj.getString("personv.empnumber"));
        }
    }

    /**
     * Returns only the id and caltableid fields of details whose caltableid is among the map's
     * keys.
     */
    private DynamicObject[] getAllotDetailObjs(Map<String, String> onHoldDatasMap) {
        QFilter qFilter = new QFilter("caltableid", "in", onHoldDatasMap.keySet());
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("hsas_allotdetail");
        return allotDetailHelper.query("id,caltableid", new QFilter[]{qFilter});
    }

    /**
     * 打开分摊反馈列表
     */
    private void openFeedbackList() {
        Long calTaskId = this.getCalTaskId();
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_allotfeedback");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = new ArrayList<>();
        // Only feedback of the current calculation task is listed, with the newest feedbacktime
        // first.
        QFilter caltaskFilter = new QFilter("caltask", "=", calTaskId);
        filters.add(caltaskFilter);
        show.setListFilterParameter(new ListFilterParameter(filters, "feedbacktime desc"));
        this.getView().showForm(show);
    }

}
