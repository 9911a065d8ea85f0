/*
 * Lets a user review the proration tasks in a calculation task's date range, mark chosen ones as
 * handled or not handled, and then submit them for proration. On binding, the form opens an
 * embedded list page and keeps that page's id and its filter parameters in the page cache. The
 * mark operations change only the cached totalStateMap and refresh the list. Confirming the handle
 * operation runs saveHandleMark and then handleProration inside one transaction: the first writes
 * the marks to calculation-proration relation records, the second calls the remote proration
 * service and opens a progress dialog. Closing the form also closes the embedded list.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

public class CalCheckProrationPlugin extends SWCDataBaseEdit {

    private static final Log logger = LogFactory.getLog(CalCheckProrationPlugin.class);
    /**
     * Operation keys handled in afterDoOperation; OP_HANDLE is also the callback id of the
     * confirmation dialog, which confirmCallBack compares against.
     */
    private static final String OP_MARKHANDLE = "donothing_markhandle";
    private static final String OP_MARKUNHANDLE = "donothing_markunhandle";
    private static final String OP_HANDLE = "donothing_handle";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The cast unboxes the parameter, so isOperable must be passed when the form is shown, or
        // a NullPointerException is thrown; when it is false the mark, unmark and OK buttons are
        // hidden and the list can only be viewed.
        boolean isOperable = (boolean) getView().getFormShowParameter().getCustomParam("isOperable");
        if (!isOperable) {
            getView().setVisible(Boolean.FALSE, "btn_handle", "btn_unhandle", "btnok");
        }

        // Must run on every bind, because it stores listPageId and filterParamMap, which the mark,
        // handle and close paths read from the page cache.
        openProrationList();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String opKey = args.getOperateKey();
        // The mark operations only change cached state, and OP_HANDLE only asks for confirmation;
        // nothing reaches the database until confirmCallBack gets a Yes.
        switch (opKey) {
            case OP_MARKHANDLE:
                markHandle(true);
                break;
            case OP_MARKUNHANDLE:
                markHandle(false);
                break;
            case OP_HANDLE:
                confirmHandleProration();
                break;
            default:
                break;
        }
    }

    /**
     * 标记选中的核算记录为已分摊未分摊
     * 
     * @param isHandle 是否标记为已分摊
     */
    @SuppressWarnings("unchecked")
    private void markHandle(boolean isHandle) {
        // 获取选中行
        IListView listView = (IListView) getView().getView(getPageCache().get("listPageId"));
        // listPageId was stored by openProrationList, so this only works after the embedded list
        // has been opened.
        ListSelectedRowCollection selected = listView.getSelectedRows();
        int[] indexs = selected.getRowKeys();

        // 没有选中记录就提示用户
        if (indexs == null || indexs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行检查分段。",
                "CalCheckProrationPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 需要修改分摊任务的集合
        List<Map<String, Object>> selectedRows = new ArrayList<>(indexs.length);
        // 子列表页面中存储的分摊任务数据
        Map<String, Map<String, Object>> rowMap = null;
        // 页面缓存中存储的分摊任务处理状态
        Map<String, String> totalStateMap = null;
        try {
            // Both entries are JSON strings; a parse failure is only logged, which leaves the map
            // null and ends the method at the checks below.
            rowMap = (Map<String, Map<String, Object>>) JSONUtils.cast(getPageCache().get("listMap"), Map.class);
            totalStateMap = (Map<String, String>) JSONUtils.cast(getPageCache().get("totalStateMap"), Map.class);
        } catch (IOException e) {
            logger.error(e);
        }
        // Without list data or a state map the method returns without telling the user, unlike the
        // empty-selection case above.
        if (rowMap == null || rowMap.size() == 0) {
            return;
        }
        if (totalStateMap == null || totalStateMap.size() == 0) {
            return;
        }

        // 加入到选中行中
        for (int index : indexs) {
            // listMap is keyed one higher than the selected row key as text, so selected key 0
            // reads entry "1" and key 4 reads entry "5"; keys with no entry are dropped.
            Map<String, Object> row = rowMap.get(String.valueOf(index + 1));
            if (row != null) {
                selectedRows.add(row);
            }
        }

        // 没有匹配到选中行时直接返回
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }

        // 遍历分摊任务方案标记分摊结果
        String handleState = "1";
        if (!isHandle) {
            handleState = "0";
        }
        for (Map<String, Object> row : selectedRows) {
            Long taskId = (Long) row.get("id");
            // Keyed by the task id as text, the same form saveHandleMark uses when it looks the
            // state up; marking a task twice keeps only the last state.
            totalStateMap.put(String.valueOf(taskId), handleState);
        }
        try {
            // Saved back to the cache so later marks build on this map; it reaches the database
            // only after the handle operation is confirmed.
            getPageCache().put("totalStateMap", JSONUtils.toString(totalStateMap));
        } catch (IOException e) {
            logger.error(e);
        }

        // 刷新子列表页面
        IListView childListView = (IListView) getView().getView(getPageCache().get("listPageId"));
        // The refresh is queued on the embedded list, and sendFormAction pushes that list's
        // commands to the client in this same response.
        childListView.invokeOperation("refresh");
        childListView.updateView();
        getView().sendFormAction(childListView);
    }

    /**
     * openProrationList:(打开分摊任务列表，用于让用户选择分摊). <br/>
     *
     */
    private void openProrationList() {
        IFormView formView = getView();
        FormShowParameter params = getView().getFormShowParameter();
        // Both values are JSON text; an empty value or a parse failure gives an empty collection,
        // so the page still opens.
        String fileIdSetStr = (String) params.getCustomParam("salaryFileIdSet");
        String calTableIdListStr = (String) params.getCustomParam("calTableListStr");
        Set<Long> fileIdSet = null;
        List<Long> calTableIdList = null;
        try {
            if (StringUtils.isNotEmpty(fileIdSetStr)) {
                fileIdSet = (Set<Long>) JSONUtils.cast(fileIdSetStr, Set.class);
            } else {
                fileIdSet = new HashSet<>(0);
            }
            if (StringUtils.isNotEmpty(calTableIdListStr)) {
                calTableIdList = (List<Long>) JSONUtils.cast(calTableIdListStr, List.class);
            } else {
                calTableIdList = new ArrayList<>(0);
            }
        } catch (Exception e) {
            logger.error(e);
            fileIdSet = new HashSet<>(0);
            calTableIdList = new ArrayList<>(0);
        }
        boolean isAllFlag = (boolean) params.getCustomParam("isAllFlag");
        String startDateStr = (String) params.getCustomParam("startDate");
        // Everything from the first space on is replaced, so the range covers whole days: start at
        // 00:00:00 and end at 23:59:59. Each date string must contain a space, or substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        Date startDate = HandleProrationHelper
            .turnStrToDateTime(startDateStr.substring(0, startDateStr.indexOf(' ')) + " 00:00:00");
        String endDateStr = (String) params.getCustomParam("endDate");
        Date endDate = HandleProrationHelper
            .turnStrToDateTime(endDateStr.substring(0, endDateStr.indexOf(' ')) + " 23:59:59");

        // 加载查询列表界面
        ListShowParameter showParameter = new ListShowParameter();
        // The list is shown inside this form's flexpanelap container, with this page's id passed
        // as windowPageId.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelap");
        showParameter.setFormId("hsas_calrecord_list");
        showParameter.setBillFormId("hsas_queryprorationrecord");
        showParameter.setSendToClient(true);
        showParameter.setStatus(formView.getFormShowParameter().getStatus());
        showParameter.setCustomParam("windowPageId", getView().getPageId());
        formView.showForm(showParameter);

        IPageCache pageCache = getPageCache();
        // The list's page id is only known after showForm, and markHandle, confirmHandleProration
        // and beforeClosed all find the list by it.
        pageCache.put("listPageId", showParameter.getPageId());

        // 子列表页面要使用的参数
        Map<String, Object> filterParamMap = new HashMap<>(5);
        filterParamMap.put("startDate", SWCDateTimeUtils.format(startDate));
        filterParamMap.put("endDate", SWCDateTimeUtils.format(endDate));
        try {
            filterParamMap.put("fileIdSet", JSONUtils.toString(fileIdSet));
            filterParamMap.put("calTableIdList", JSONUtils.toString(calTableIdList));
        } catch (IOException e) {
            logger.error(e);
        }
        filterParamMap.put("isAllFlag", isAllFlag);

        try {
            pageCache.put("filterParamMap", JSONUtils.toString(filterParamMap));
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * confirmHandleProration:(确认核算人员进行分摊). <br/>
     *
     */
    @SuppressWarnings("unchecked")
    private void confirmHandleProration() {
        // 子列表页面中存储的分摊任务数据
        IPageCache pageCache = getPageCache();
        Map<String, Map<String, Object>> rowMap = null;
        try {
            String rowMapStr = pageCache.get("listMap");
            // A missing or unreadable listMap is treated as empty, which takes the close path
            // below.
            if (StringUtils.isNotEmpty(rowMapStr)) {
                rowMap = (Map<String, Map<String, Object>>) JSONUtils.cast(rowMapStr, Map.class);
            } else {
                rowMap = new HashMap<>(0);
            }
        } catch (Exception e) {
            logger.error(e);
            rowMap = new HashMap<>(0);
        }

        // 没有要检查分段的记录时直接关闭表单
        if (rowMap == null || rowMap.size() == 0) {
            IListView childListView = (IListView) getView().getView(pageCache.get("listPageId"));
            if (childListView != null) {
                childListView.close();
            }
            getView().invokeOperation("close");
            getView().updateView();
            return;
        }

        // 存在要检查分摊的分摊记录时，给用户提示
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_HANDLE, this);
        String msg = ResManager.loadKDString("对本次核算任务的核算人员执行分段，是否确定？", "CalCheckProrationPlugin_1",
            "swc-hsas-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only an explicit Yes continues; OK on this OKCancel dialog is assumed to report Yes.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }

        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), OP_HANDLE)) {
            // Marks and the task state flag share one transaction. On any exception the
            // transaction is marked for rollback and the exception is rethrown, so the form stays
            // open; close() on the next lines runs only after both steps succeed.
            TXHandle txHandle = TX.required();
            try {
                saveHandleMark();
                handleProration();
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            } finally {
                txHandle.close();
            }
            getView().close();
        }
    }

    /**
     * handleProration:(将本次核算任务包含的薪资档案选中的分摊任务进行分摊). <br/>
     *
     */
    @SuppressWarnings("unchecked")
    private void handleProration() {
        // 获取薪资档案id集合
        FormShowParameter params = getView().getFormShowParameter();
        // Parsed again from the show parameters rather than from the cache, with the same
        // empty-set fallback as openProrationList.
        String fileIdSetStr = (String) params.getCustomParam("salaryFileIdSet");
        Set<Long> fileIdSet = null;
        try {
            if (StringUtils.isNotEmpty(fileIdSetStr)) {
                fileIdSet = (Set<Long>) JSONUtils.cast(fileIdSetStr, Set.class);
            } else {
                fileIdSet = new HashSet<>(0);
            }
        } catch (Exception e) {
            logger.error(e);
            fileIdSet = new HashSet<>(0);
        }

        // 获取时间范围
        String startDateStr = (String) params.getCustomParam("startDate");
        Date startDate = HandleProrationHelper
            .turnStrToDateTime(startDateStr.substring(0, startDateStr.indexOf(' ')) + " 00:00:00");
        String endDateStr = (String) params.getCustomParam("endDate");
        Date endDate = HandleProrationHelper
            .turnStrToDateTime(endDateStr.substring(0, endDateStr.indexOf(' ')) + " 23:59:59");

        // 移除所有本次核算无分摊任务的薪资档案
        HandleProrationHelper.filterSalaryFileWithoutProration(fileIdSet, startDate, endDate);

        // 没有发现本次核算包含的薪资档案有分摊记录
        if (CollectionUtils.isEmpty(fileIdSet)) {
            return;
        }

        // 根据核算任务id获取核算任务是否具备分摊进行标记
        // 没有任务或任务标记为不处理分摊时直接返回
        Long calTaskId = (Long) params.getCustomParam("calTaskId");
        DynamicObject task = CalPayrollTaskHelper.queryOriginalTaskInfoById(
            "id,name,ishandleproration,isautoprorationtask,startdate,enddate", calTaskId);
        // A missing task, or one whose ishandleproration is "0", leaves the marks saved but
        // submits nothing.
        if (task == null || StringUtils.equals("0", task.getString("ishandleproration"))) {
            return;
        }

        // 把本次核算任务设置为包含分摊
        HandleProrationHelper.updateCalTaskHandleState(calTaskId, "1");

        // 初始化进度条
        int process = 0;
        // Progress starts with nothing done: for 10 files it records 0 successes, 0 failures, 10
        // remaining and progress 0.
        int count = fileIdSet.size();
        int success = 0;
        int fail = 0;
        Date date = new Date();
        // The progress map is written to the SWC_CAL application cache for this calTaskId, with
        // the current time as its start time.
        ISWCAppCache appCache = SWCAppCache.get("SWC_CAL");
        Map<String, Object> handleProcess = new HashMap<>(7);
        handleProcess.put("startDate", HandleProrationHelper.turnDateTimeToStr(date));
        HandleProrationHelper.updateHandleProcess(handleProcess, success, fail, count - success - fail, count, process,
            appCache, calTaskId);

        // 调用分摊接口提交分摊任务
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        try {
            // The set is copied into an ArrayList for the remote call. A failure is logged, the flag
            // is reset and the exception goes on to confirmCallBack, which rolls the marks back and
            // keeps the form open; no progress dialog opens.
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "handleProration",
                new Object[] {calTaskId, userId, new ArrayList<>(fileIdSet)});
        } catch (Exception e) {
            logger.error(e);
            HandleProrationHelper.updateCalTaskHandleState(calTaskId, "0");
            throw e;
        }

        // 启动进度条
        Map<String, Object> platformParams = new HashMap<>();
        platformParams.put("prorationCount", count);
        platformParams.put("calTaskId", calTaskId);
        platformParams.put("taskName", task.getString("name"));
        platformParams.put("parentpageid", getView().getFormShowParameter().getParentPageId());
        HandleProrationHelper.dispatchProrationTask(platformParams, this, params.getParentPageId(),
            params.getRootPageId(), Long.parseLong(RequestContext.get().getUserId()), params.getServiceAppId());
        // The count is cached on this page as text next to opening the progress dialog, which is
        // given the same count and task id.
        getView().getPageCache().put("prorationCount", String.valueOf(count));
        HandleProrationHelper.openProrationHandleProgress(getView(), this, count, calTaskId, true);

        // 将父页面的界面指令发送到客户端
        getView().sendFormAction(getView().getParentView());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // The embedded list is a separate page, so it is closed here whenever this form closes,
        // including the close after a confirmed handle.
        IListView childListView = (IListView) getView().getView(getPageCache().get("listPageId"));
        if (childListView != null) {
            childListView.close();
        }
    }

    /**
     * Writes the cached marks to calculation-proration relation records for the proration tasks in
     * range. Existing relations are updated and missing ones are created, all through the same
     * helper.
     */
    @SuppressWarnings("unchecked")
    private void saveHandleMark() {
        IPageCache pageCache = getPageCache();
        FormShowParameter params = getView().getFormShowParameter();
        Map<String, String> totalStateMap = null;
        try {
            // A parse failure gives an empty map, so every task without a relation is then created
            // as handled.
            totalStateMap = (Map<String, String>) JSONUtils.cast(pageCache.get("totalStateMap"), Map.class);
        } catch (IOException e) {
            totalStateMap = new HashMap<>(0);
            logger.error(e);
        }
        String fileIdSetStr = (String) params.getCustomParam("salaryFileIdSet");
        String calTableIdListStr = (String) params.getCustomParam("calTableListStr");
        Set<Long> fileIdSet = null;
        List<Long> calTableIdList = null;
        try {
            if (StringUtils.isNotEmpty(fileIdSetStr)) {
                fileIdSet = (Set<Long>) JSONUtils.cast(fileIdSetStr, Set.class);
            } else {
                fileIdSet = new HashSet<>(0);
            }
            if (StringUtils.isNotEmpty(calTableIdListStr)) {
                calTableIdList = (List<Long>) JSONUtils.cast(calTableIdListStr, List.class);
            } else {
                calTableIdList = new ArrayList<>(0);
            }
        } catch (Exception e) {
            logger.error(e);
            fileIdSet = new HashSet<>(0);
            calTableIdList = new ArrayList<>(0);
        }
        Long calTaskId = (Long) params.getCustomParam("calTaskId");

        // 获取时间范围
        String startDateStr = (String) params.getCustomParam("startDate");
        Date startDate = HandleProrationHelper
            .turnStrToDateTime(startDateStr.substring(0, startDateStr.indexOf(' ')) + " 00:00:00");
        String endDateStr = (String) params.getCustomParam("endDate");
        Date endDate = HandleProrationHelper
            .turnStrToDateTime(endDateStr.substring(0, endDateStr.indexOf(' ')) + " 23:59:59");

        // 查询分摊任务时所用的过滤条件
        QFilter filter = new QFilter("prorationdate", ">=", startDate);
        filter.and(new QFilter("prorationdate", "<=", endDate));
        if (!CollectionUtils.isEmpty(fileIdSet)) {
            filter.and(new QFilter("salaryfile", "in", fileIdSet));
        }
        filter.and(new QFilter("status", "=", "C"));

        // 把时间，薪资档案id和状态符合的分摊任务查询出来
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationtask");
        DynamicObject[] prorationTasks =
            helper.queryOriginalArray("id,salaryfile.id", new QFilter[] {filter});
        if (prorationTasks == null | prorationTasks.length == 0) {
            return;
        }

        // 提取分摊任务id，方便后面查询核算分摊关联关系
        List<Long> prorationTaskIdsList =
            Arrays.asList(prorationTasks).stream().map(prorationTask -> prorationTask.getLong("id"))
                .collect(Collectors.toList());

        // 查询出已有核算-分摊的关联关系
        helper.setEntityName("hsas_calprorationrel");
        filter = new QFilter("caltableid", "in", calTableIdList);
        filter.and("prorationtask", "in", prorationTaskIdsList);
        DynamicObject[] calRels =
            helper.query("id,prorationtask.id,ishandle,modifier,modifytime", new QFilter[] {filter});
        Map<Long, DynamicObject> calRelMap = null;
        if (calRels == null || calRels.length == 0) {
            calRelMap = new HashMap<>(0);
        } else {
            // Keyed by task id, so each task may have at most one relation across the given
            // tables; a second one makes toMap throw IllegalStateException.
            calRelMap = Arrays.asList(calRels).stream().collect(
                Collectors.toMap(calRel -> calRel.getLong("prorationtask.id"), calRel -> calRel));
        }

        // 根据已有核算-分摊关联更新分摊标记，不存在时新建
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date date = new Date();
        List<Map<String, Object>> newList = new ArrayList<>(totalStateMap.size());
        List<DynamicObject> oldList = new ArrayList<>(prorationTaskIdsList.size());
        // Example: a task with no relation and no cached mark gets a new relation marked "1"; one
        // with a relation and a cached "0" is updated to "0" with the current user and time; one
        // with a relation and no cached mark is left unchanged.
        for (DynamicObject prorationTask : prorationTasks) {
            Long prorationTaskId = prorationTask.getLong("id");
            DynamicObject calRel = calRelMap.get(prorationTaskId);
            String isHandle = totalStateMap.get(String.valueOf(prorationTaskId));
            if (calRel == null) {
                Map<String, Object> paramMap = new HashMap<>(3);
                paramMap.put("id", prorationTaskId);
                paramMap.put("salaryFileId", prorationTask.getLong("salaryfile.id"));
                if (StringUtils.isEmpty(isHandle)) {
                    paramMap.put("isHandle", "1");
                } else {
                    paramMap.put("isHandle", isHandle);
                }
                newList.add(paramMap);
            } else if (StringUtils.isNotEmpty(isHandle)) {
                calRel.set("ishandle", isHandle);
                calRel.set("modifier", userId);
                calRel.set("modifytime", date);
                oldList.add(calRel);
            }
        }

        // 新建不存在的核算-分摊关联关系
        if (CollectionUtils.isNotEmpty(newList)) {
            // New relations are built by the helper from each task id, salary file id and mark,
            // together with the calculation task and user.
            HandleProrationHelper.createAndSaveNewCalRel(newList, helper, calTaskId, userId);
        }

        // 更新已存在的核算-分摊关联关系
        if (CollectionUtils.isNotEmpty(oldList)) {
            // Existing relations were loaded with ishandle, modifier and modifytime, the three
            // fields changed above, and are saved in one batch.
            DynamicObject[] updateCalRels = new DynamicObject[oldList.size()];
            helper.update(oldList.toArray(updateCalRels));
        }
    }
}
