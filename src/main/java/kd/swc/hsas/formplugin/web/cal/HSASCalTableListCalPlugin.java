/*
 * Handles the summary rows listed under one payroll calculation task. After a successful calculate
 * or calculate-all operation, it queries the summary rows and keeps those that can be calculated.
 * It also checks that the task's calculation rule has salary items. It then caches the kept ids in
 * the page cache and opens a modal confirm form. Data returned by that form opens a modal progress
 * form, and closing either form rebuilds the grid. After data binding, it re-shows progress bars
 * for the current user's background task records.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任务下汇总表列表，计算
 * 
 */
public class HSASCalTableListCalPlugin extends AbstractHSASCalTableListBasePlugin {
    /**
     * These are the two calstate values that let a summary row be calculated; any other value is
     * counted in unCalCount.
     */
    private static final int CALSTATE_1=1;
    private static final int CALSTATE_2=2;
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String opKey = args.getOperateKey();
        final OperationResult operationResult = args.getOperationResult();
        // 校验当前任务状态是否允许该操作
        if (!super.checkTaskOperation(opKey)) {
            return;
        }
        // A null operation result is treated like a failed one, so no dialog or tab is opened.
        if (operationResult !=null && operationResult.isSuccess()) {
            switch (opKey) {
                case "donothing_cal":
                    // false means only the grid's selected rows are used; true means every row
                    // matched by the list's query filter.
                    this.checkCalRecordState(false);
                    break;
                case "donothing_calall":
                    this.checkCalRecordState(true);
                    break;
                case "donothing_viewcalreporthis":
                    openCalreportHis();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * 检查选择的记录是否都满足计算条件
     */
    private void checkCalRecordState(boolean isAllFlag) {
        // 1.获取选择的单据行
        Long calTaskId = getCalTaskId();
        final EntryGrid grid = getControl("entryentity");
        // These are grid row indexes, not ids; they are mapped to summary row ids through the
        // page's cal id map.
        final int[] selectRows = grid.getSelectRows();
        // 未选择任何记录时给出提示
        if(!isAllFlag&&selectRows.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行计算", "HSASCalTableListCalPlugin_0", 
                "swc-hsas-formplugin", new Object[0]));          
            return;
        }
        // 2.选择的单据行中包括状态为未计算或者已计算的记录且不为终止发放状态
        final SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] caltableArray = null;
        final String fields = "id,calstate,onholdstatus";
        // Both branches add this filter, so only summary rows whose calmainid is 0 are loaded.
        QFilter condition = new QFilter("calmainid","=",0L);
        if(!isAllFlag){
            // The map is keyed by the row index as a string. For example, selected rows [0, 3]
            // look up keys "0" and "3", and each value is parsed as a Long id. Every selected
            // index needs an entry here.
            final Map<String, String> calIdMap = new HSASCalListService().getCalIdMap(this.getView().getPageId());
            final List<Long> idList = new ArrayList<>(selectRows.length);
            String calId=null;
            for (int i = 0; i < selectRows.length; i++) {
                calId = calIdMap.get(String.valueOf(selectRows[i]));
                idList.add(Long.valueOf(calId));
            }
            QFilter idCondition = new QFilter("id","in",idList);
            caltableArray = caltableHelper.query(fields, new QFilter[] {idCondition,condition});
        }else{
            QFilter[] queryFilters = getQueryFilters();
            // Only the first filter from getQueryFilters is combined with the calmainid condition.
            QFilter[] filters = new QFilter[] {queryFilters[0],condition};
            caltableArray = caltableHelper.query(fields, filters);
        }
        
        // This is reached when no row passes the filters, for example when every selected row has
        // a non-zero calmainid.
        if(caltableArray==null||caltableArray.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行记录进行计算", "HSASCalTableListCalPlugin_13", 
                "swc-hsas-formplugin", new Object[0]));      
            return;    
        }
          final List<Long> calTableIdList = new ArrayList<>(caltableArray.length);
          int unCalRecordCount=0;
          int calState =0;
          for (DynamicObject obj : caltableArray) {
            calState = obj.getInt("calstate");
            String onholdstatus = obj.getString("onholdstatus");
            // A row qualifies when calstate is 1 or 2 and onholdstatus differs from the stop-pay
            // code compared as a string. For example, calstate 2 with the stop-pay status counts
            // as uncalculable, and so does calstate 0.
            if ((CALSTATE_1 == calState || CALSTATE_2 == calState)
                    && !String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onholdstatus)) {
                calTableIdList.add((Long) obj.getPkValue());
            } else {
                // 不满足计算的记录数
                unCalRecordCount++;
            }
        }
        String msg = null;
        // If no row qualifies, the tip wording depends on whether all rows or only the selected
        // rows were checked.
        if (calTableIdList.size() == 0) {
            if(isAllFlag){
                msg =  ResManager.loadKDString("全部记录都不是未计算或者已计算，且为终止发放的状态，无法进行计算。",
                    "HSASCalTableListCalPlugin_1", "swc-hsas-formplugin", new Object[0]);
            }else{
                msg =  ResManager.loadKDString("选中记录都不是未计算或者已计算，且为终止发放的状态，无法进行计算。",
                    "HSASCalTableListCalPlugin_2", "swc-hsas-formplugin", new Object[0]);     
            }
            this.getView().showTipNotification(msg);
            return;
        }

        // The task supplies the rule version, pay subject version, proration flag and date range.
        // The rule version is reloaded from hsas_calrulehis by its primary key so that its item
        // entries can be read.
        final DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        Long paySubjectHisId = task.getLong("paysubjectv.id");
        Boolean isHandleProration = task.getBoolean("ishandleproration");
        final SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrulehis");
        DynamicObject calRuleHis = calRuleHisHelper.queryOne(calRuleHisObj.getPkValue());
        // 3.计算规则中的薪酬项目≥ 1
        final DynamicObjectCollection entryList = calRuleHis.getDynamicObjectCollection("calruleitementry");
        // A null or empty entry collection stops the flow; the rule's name is filled into the %s
        // of the message through String.format.
        if (entryList ==null||entryList.size() ==0) {
            msg = ResManager.loadKDString("计算规则[%s]没有维护薪酬项目", "HSASCalTableListCalPlugin_7", "swc-hsas-formplugin",
                new Object[0]);
            this.getView().showTipNotification(String.format(msg, calRuleHis.getString("name")));
            return;
        }
        
        String calTaskStartDate = SWCDateTimeUtils.format(task.getDate("startdate"),"yyyy-MM-dd");
        String calTaskEndDate = SWCDateTimeUtils.format(task.getDate("enddate"),"yyyy-MM-dd");
        final SWCPageCache page = new SWCPageCache(this.getView());
        // The ids themselves go into this view's page cache under the key calTableIdList, while
        // the confirm form receives only the counts as parameters.
        page.put("calTableIdList", calTableIdList);
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calconfirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置回调
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calconfirm"));
        showParameter.setCustomParam("calTaskId", calTaskId);
        // Every queried row lands in exactly one bucket, so totalCount equals calCount plus
        // unCalCount; for example, 10 rows with 7 qualifying give 10, 7 and 3.
        showParameter.setCustomParam("totalCount", caltableArray.length);
        showParameter.setCustomParam("unCalCount",unCalRecordCount);
        showParameter.setCustomParam("calCount", calTableIdList.size());
        showParameter.setCustomParam("salaryItemCount", entryList.size());// 薪酬项目个数
        showParameter.setCustomParam("calRuleHisId", calRuleHisObj.getLong("id"));
        showParameter.setCustomParam("paySubjectHisId", paySubjectHisId);
        showParameter.setCustomParam("startdate", calTaskStartDate);
        showParameter.setCustomParam("enddate", calTaskEndDate);
        showParameter.setCustomParam("ishandleproration", isHandleProration);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String actionId = e.getActionId();
        final Object data = e.getReturnData();
        // Non-null return data is cast to a parameter map and opens the progress page; a null
        // result, meaning the form closed with nothing returned, only rebuilds the grid.
        if (SWCStringUtils.equals(actionId, "hsas_calconfirm")) {
            if (data != null) {
                this.openCalProcessPage((Map<String, Object>) data);
            }else{
                this.rebuildGrid(false, -1);     
            }
        }

        // Closing the progress page always rebuilds the grid so that the new calculation states
        // are shown.
        if (SWCStringUtils.equals(actionId, "hsas_calprogress")) {
            this.rebuildGrid(false, -1);
        }
    }
    
    private void openCalProcessPage(Map<String, Object> param) {
        Long calTaskId = this.getCalTaskId();
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calprogress"));      
        // The confirm form's returned entries are copied first, so calTimes, calTaskId and
        // calTaskName set afterwards replace any same-named keys. calTimes and the task name are
        // read from this view's own show parameters.
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            showParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        showParameter.setCustomParam("calTimes",this.getView().getFormShowParameter().getCustomParam("calTimes"));
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("calTaskName", this.getView().getFormShowParameter().getCustomParam("name"));
        this.getView().showForm(showParameter);
    }

    private void openCalreportHis() {
        Long calTaskId= this.getCalTaskId();
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calrecord");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The history list shows only calculation records of this task, newest starttime first, in
        // a new main tab page.
        QFilter filter = new QFilter("caltask.id","=",calTaskId);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        show.setListFilterParameter(new ListFilterParameter(filters,"starttime desc"));
        this.getView().showForm(show);
    }
    
    @Override
    public void afterBindData(EventObject e) {

        // 恢复正在进行中的任务
        this.reviveInProgressTasks();
        // 若为加人任务,还原进度条
        this.reviveAddPersonTasks();

    }
    
    /**
     * 给用户之前开启的任务重新定位
     */
    private void reviveInProgressTasks() {
        String userId = RequestContext.get().getUserId();
        // This loads the current user's task records queried with the arguments "2" and "1", each
        // carrying a businesstaskid that points to a calculation record.
        DynamicObjectCollection taskRecords = TaskRecordHelper.queryTaskRecords(userId, "2", "1");
        if (taskRecords == null || taskRecords.size() <= 0) {
            return;
        }
        Long[] calRecordIds = new Long[taskRecords.size()];
        List<Long> calRecordList = taskRecords.stream().map(taskRecord -> taskRecord.getLong("businesstaskid"))
                .collect(Collectors.toList());
        calRecordList.toArray(calRecordIds);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        // The calculation records are loaded by those ids and mapped by id, so each task record
        // can find its own calculation record.
        DynamicObject[] calRecords = helper.query(calRecordIds);
        Map<Long, DynamicObject> calRecordMap = Arrays.asList(calRecords).stream()
                .collect(Collectors.toMap(record -> record.getLong("id"), record -> record));
        List<Long> cancelIdList = new ArrayList<>(taskRecords.size());
        List<Long> finishIdList = new ArrayList<>(taskRecords.size());
        for (DynamicObject taskRecord : taskRecords) {
            DynamicObject calRecord = calRecordMap.get(taskRecord.getLong("businesstaskid"));
            // A task record whose calculation record is missing is later set to status "3", and
            // one whose calstatus is "2" is set to status "1"; neither is shown again.
            if (calRecord == null) {
                cancelIdList.add(taskRecord.getLong("id"));
                continue;
            } else if ("2".equals(calRecord.getString("calstatus"))) {
                finishIdList.add(taskRecord.getLong("id"));
                continue;
            }

            String jobFormInfoStr = taskRecord.getString("platforminfo");
            JobFormInfo jobFormInfo = null;
            // If platforminfo cannot be parsed, the error is logged and the record is skipped
            // without being added to either status list, so its status stays unchanged.
            try {
                jobFormInfo = SWCJSONUtils.cast(jobFormInfoStr, JobFormInfo.class);
            } catch (IOException e) {
                logger.error(e);
            }
            String platformTaskId = taskRecord.getString("platformtaskid");
            if (jobFormInfo == null) {
                continue;
            }
            // Progress is re-shown only when both this view and its main view exist; the root page
            // id is set to the main view's page id so that the progress is attached there.
            IFormView view = this.getView();
            if (view == null) {
                continue;
            }
            view = view.getMainView();
            if (view == null) {
                continue;
            }
            jobFormInfo.setRootPageId(getView().getMainView().getPageId());
            TaskRecordHelper.showTask(this.getView(), jobFormInfo, platformTaskId, jobFormInfo.getRootPageId());
        }

        Long[] cancelIds = new Long[cancelIdList.size()];
        Long[] finishIds = new Long[finishIdList.size()];
        // Both batch updates run even when a list is empty; each passes the current user id with
        // the collected task record ids.
        TaskRecordHelper.batchUpdateTaskRecordStatus(userId, cancelIdList.toArray(cancelIds), "3");
        TaskRecordHelper.batchUpdateTaskRecordStatus(userId, finishIdList.toArray(finishIds), "1");
    }
    
    /**
	 * 恢复加人、导入任务并显示进度条
	 */
    private void reviveAddPersonTasks() {

		final String userId = RequestContext.get().getUserId();

		//增量导入/加人
		final DynamicObjectCollection addPersonTaskRecords = TaskRecordHelper.queryTaskRecords(userId, "2", "4");
		if (addPersonTaskRecords != null && addPersonTaskRecords.size() > 0) {
			for (DynamicObject taskRecord : addPersonTaskRecords) {

		        String jobFormInfoStr = taskRecord.getString("platforminfo");
		        JobFormInfo jobFormInfo = null;
		        try {
		            jobFormInfo = SWCJSONUtils.cast(jobFormInfoStr, JobFormInfo.class);
		        } catch (IOException e) {
		            logger.error(e);
		        }
		        if (jobFormInfo == null) {
		            continue;
		        }
		        IFormView view = this.getView();
		        if (view == null) {
		            continue;
		        }
		        view = view.getMainView();
		        if (view == null) {
		            continue;
		        }
		        jobFormInfo.setRootPageId(getView().getMainView().getPageId());
		        // Unlike the previous method, the platform task id is taken from the parsed job
		        // info rather than from the record's platformtaskid field.
		        TaskRecordHelper.showTask(this.getView(), jobFormInfo, jobFormInfo.getJobInfo().getTaskId(),
		        		this.getView().getMainView().getPageId());
			}
		}
	}
    
}
