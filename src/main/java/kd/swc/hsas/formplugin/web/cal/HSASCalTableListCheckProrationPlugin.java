/*
 * Handles the two proration check operations on the calculation table list and reopens this user's
 * running background tasks when the list binds. After a successful check operation, it reads the
 * payroll task's proration switch. It then filters the grid selection, or the whole list, down to
 * summary rows by their calculation state. Finally it opens a modal check page with their ids,
 * distinct salary file ids and two flags. On bind, task records from TaskRecordHelper are matched
 * against their payroll tasks, and each one is either shown again as a job or put into one of two
 * status batches.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.config.client.util.JSONUtils;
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
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 项目分段列表插件
 */
public class HSASCalTableListCheckProrationPlugin extends AbstractHSASCalTableListBasePlugin {

	private static final String CAL_STATE_NEVER = "1";// 从未计算
	private static final String CAL_STATE_FINISH = "2";// 已完成计算

	/**
	 * Operation keys that require the task's proration switch to be on;
	 * donothing_viewitemproration is not listed, so it skips that check. Capacity 3 is ample for
	 * the two entries.
	 */
	private static Set<String> opSet = new HashSet<>(3);

	static {
		// 检查所有分段
		opSet.add("donothing_checkallprorationtask");
		// 检查选中分段
		opSet.add("donothing_checkprorationtask");
	}

	@Override
	public void afterBindData(EventObject e) {
		// The base binding runs first, so the view and its main view exist before background jobs
		// are reattached to them.
		super.afterBindData(e);
		// 还原进行中的任务
		reviveInProgressTasks();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String opKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// A missing or failed result ends here, so the proration switch is never queried for
		// failed operations.
		if (operationResult == null || !operationResult.isSuccess()) {
			return;
		}
		// 检查选中分段||检查所有分段
		if (opSet.contains(opKey) && !checkIsProration()) {
			// Reached only for the two check keys while the switch is off; the switch is read from
			// the database on every click, not cached.
			getView().showTipNotification(ResManager.loadKDString("该核算任务的分段开关已关闭，不可进行分段操作。",
					"HSASCalTableListCheckProrationPlugin_0", "swc-hsas-formplugin", new Object[0]));
			return;
		}

		// Unknown keys fall through to default and do nothing.
		switch (opKey) {
			// 检查所有分段
			case "donothing_checkallprorationtask":
				checkProrationTask(true);
				break;
			// 查看项目分段明细
			case "donothing_viewitemproration":
				viewItemProration();
				break;
			// 检查选中分段
			case "donothing_checkprorationtask":
				checkProrationTask(false);
				break;
			default:
				break;
		}
	}

	/**
	 * 核对核算任务有没有分段开关
	 * 
	 * @return
	 */
	private boolean checkIsProration() {// 业务线分段控制
		// 核算任务Id
		Long calTaskId = getCalTaskId();
		DynamicObject task = CalPayrollTaskHelper.queryOriginalTaskInfoById("id,ishandleproration", calTaskId);
		// A payroll task that cannot be found counts as switch off, which blocks both check
		// operations.
		if (task == null) {
			return false;
		}
		return task.getBoolean("ishandleproration");
	}

	/**
	 * 项目分段明细
	 */
	private void viewItemProration() {
	}

	/**
	 * 检查分段任务
	 * 
	 * @param isAllFlag
	 */
	private void checkProrationTask(boolean isAllFlag) {
		// 核算任务Id
		Long calTaskId = getCalTaskId();
		EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
		int[] selectRows = grid.getSelectRows();
		boolean selectAll = false;
		// With no grid selection, either button works on every summary row that the list's filters
		// return.
		if (selectRows == null || selectRows.length == 0) {// 未选中行时按全部处理
			selectAll = true;
		}
		// 选中核算总行id
		List<Long> calTableIdList = null;
		if (!selectAll) {
			// The service holds, per page, a map from grid row index (as a string) to calculation
			// table id (as a string). Rows missing from it are dropped silently; for example,
			// selected rows {0,3} with map {"0":"101"} give [101].
			Map<String, String> calTableIdMap = new HSASCalListService().getCalIdMap(getView().getPageId());
			if (calTableIdMap == null) {
				calTableIdMap = new HashMap<>(0);
			}
			calTableIdList = new ArrayList<>(selectRows.length);
			Long calTableId = null;
			for (int i = 0; i < selectRows.length; i++) {
				String calTableIdStr = calTableIdMap.get(String.valueOf(selectRows[i]));
				calTableId = calTableIdStr == null ? null : Long.valueOf(calTableIdStr);
				if (calTableId != null) {
					calTableIdList.add(calTableId);
				}
			}
		}

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");

		// Keeps only rows whose calmainid is 0, which the tip messages call summary rows.
		QFilter filter = new QFilter("calmainid", "=", Long.valueOf(0L));
		if (!selectAll) {
			filter.and(new QFilter("id", "in", calTableIdList));
		}

		QFilter[] queryFilters = super.getQueryFilters();

		// The extra condition is and-ed onto the first filter returned by the base class, so the
		// query still respects the list's own filters.
		queryFilters[0].and(filter);
		DynamicObject[] calTables = helper.queryOriginalArray("id,calstate,salaryfile.id", queryFilters);
		// No matching summary row, whether from an empty list or a selection of detail rows only,
		// stops before any page opens.
		if (calTables == null || calTables.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。",
					"HSASCalTableListCheckProrationPlugin_2", "swc-hsas-formplugin", new Object[0]));
			return;
		}
		// 核算总表数据map
		Map<Long, DynamicObject> allCalTableMap = Arrays.asList(calTables).stream()
				.collect(Collectors.toMap(calTale -> calTale.getLong("id"), calTale -> calTale));

		// isOperable only turns false on the check-selected path when a row's calstate is neither
		// 1 nor 2. It changes just the page caption and the isOperable parameter. The id map built
		// above would throw IllegalStateException on a duplicate id.
		boolean isOperable = true;
		if (isAllFlag) {
			// Check-all with nothing selected keeps only rows in state 1 or 2; for example, states
			// [1,3,2] keep the first and third ids.
			if (selectAll) { // 点检查所有分段，而且页面又没有选中行
				calTableIdList = new ArrayList<>(calTables.length);
				// 已计算和未计算数据
				for (DynamicObject calTable : calTables) {
					String calState = calTable.getString("calstate");
					if (StringUtils.equals(CAL_STATE_NEVER, calState) || StringUtils.equals(CAL_STATE_FINISH, calState)) {
						Long calTableId = calTable.getLong("id");
						calTableIdList.add(calTableId);
					}
				}
				if (CollectionUtils.isEmpty(calTableIdList)) {
					getView().showTipNotification(ResManager.loadKDString("当前任务不包含未计算、已计算的数据，不可执行检查分段。", "HSASCalTableListCheckProrationPlugin_5",
							"swc-hsas-formplugin", new Object[0]));
					return;
				}
			} else {// 点检查所有分段，而且页面又有选中行
				// The loop iterates over a copy so that remove(Object) on calTableIdList cannot
				// raise ConcurrentModificationException.
				List<Long> tempList = new ArrayList<>(calTableIdList.size());
				tempList.addAll(calTableIdList);
				for (Long calTableId : tempList) {
					DynamicObject calTable = allCalTableMap.get(calTableId);
					// 查询不到的汇总行从选中列表移除
					if (calTable == null) {
						calTableIdList.remove(calTableId);
					}
				}
				if (CollectionUtils.isEmpty(calTableIdList)) {
					getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。",
							"HSASCalTableListCheckProrationPlugin_2", "swc-hsas-formplugin", new Object[0]));
					return;
				}

				// 同步剩余的汇总行id
				if (calTableIdList.size() != tempList.size()) {
					tempList.clear();
					tempList.addAll(calTableIdList);
				}
				// 已计算和未计算数据
				for (Long calTableId : tempList) {
					DynamicObject calTable = allCalTableMap.get(calTableId);
					// 是否包含已经或者未计算数据
					String calState = calTable.getString("calstate");
					if (!StringUtils.equals(CAL_STATE_NEVER, calState)
							&& !StringUtils.equals(CAL_STATE_FINISH, calState)) {
						calTableIdList.remove(calTableId);
					}
				}
				if (CollectionUtils.isEmpty(calTableIdList)) {
					getView().showTipNotification(ResManager.loadKDString("选中数据不包含未计算、已计算，不可执行检查分段。",
							"HSASCalTableListCheckProrationPlugin_3", "swc-hsas-formplugin", new Object[0]));
					return;
				}
			}
		} else {
			// Check-selected with nothing selected passes every summary row. Any row outside
			// states 1 and 2 makes the page view-only; for example, states [1,3] pass both ids
			// with isOperable false.
			if (selectAll) {// 点检查选定分段，而且页面又没有选中行
				calTableIdList = new ArrayList<>(calTables.length);
				// 已计算和未计算数据
				for (DynamicObject calTable : calTables) {
					String calState = calTable.getString("calstate");
					if (!StringUtils.equals(CAL_STATE_NEVER, calState)
							&& !StringUtils.equals(CAL_STATE_FINISH, calState)) {
						isOperable = false;
					}
				}
				// Ids come from the HashMap key set, so their order is not the query order.
				calTableIdList.addAll(allCalTableMap.keySet());
			} else {// 点检查选定分段，而且页面又有选中行
				List<Long> tempList = new ArrayList<>(calTableIdList.size());
				tempList.addAll(calTableIdList);
				for (Long calTableId : tempList) {
					DynamicObject calTable = allCalTableMap.get(calTableId);
					// 查询不到的汇总行从选中列表移除
					if (calTable == null) {
						calTableIdList.remove(calTableId);
					}
				}
				if (CollectionUtils.isEmpty(calTableIdList)) {
					getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。",
							"HSASCalTableListCheckProrationPlugin_2", "swc-hsas-formplugin", new Object[0]));
					return;
				}

				// 同步剩余的汇总行id
				if (calTableIdList.size() != tempList.size()) {
					tempList.clear();
					tempList.addAll(calTableIdList);
				}
				// 已计算和未计算数据
				for (Long calTableId : tempList) {
					DynamicObject calTable = allCalTableMap.get(calTableId);
					// 是否包含已经或者未计算数据
					String calState = calTable.getString("calstate");
					if (!StringUtils.equals(CAL_STATE_NEVER, calState)
							&& !StringUtils.equals(CAL_STATE_FINISH, calState)) {
						isOperable = false;
					}
				}
			}
		}
		// A set, so two summary rows with the same salary file contribute one id.
		Set<Long> salaryFileIdSet = new HashSet<>(calTableIdList.size());
		for (Long calTableId : calTableIdList) {

			salaryFileIdSet.add(allCalTableMap.get(calTableId).getLong("salaryfile.id"));
		}

		openCheckProrationPage(calTaskId, calTableIdList, salaryFileIdSet, isAllFlag, isOperable);
	}

	private void openCheckProrationPage(Long calTaskId, List<Long> calTableIdList, Set<Long> salaryFileIdSet,
			boolean isAllFlag, boolean isOperable) {

		// The start and end dates come from this list's own show parameters (startdate/enddate)
		// and are passed on as startDate/endDate.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String calTaskStartDate = (String) parameter.getCustomParam("startdate");
		String calTaskEndDate = (String) parameter.getCustomParam("enddate");

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_checkprorationtask");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The close action id is checkProration; closedCallBack below acts only on
		// hsas_prorationprogress.
		showParameter.setCloseCallBack(new CloseCallBack(this, "checkProration"));
		// 核算任务
		showParameter.setCustomParam("calTaskId", calTaskId);

		// The caption is overridden only for the view-only case; otherwise the form's own caption
		// shows.
		if (!isOperable) {
			showParameter.setCaption(ResManager.loadKDString("确认分段任务列表（只支持查看）",
					"HSASCalTableListCheckProrationPlugin_4", "swc-hsas-formplugin", new Object[0]));
		}

		// Both id collections travel as JSON strings. A serialisation IOException is only logged,
		// and the page still opens without the parameter that failed.
		try {
			showParameter.setCustomParam("salaryFileIdSet", JSONUtils.toString(salaryFileIdSet));
			showParameter.setCustomParam("calTableListStr", JSONUtils.toString(calTableIdList));
		} catch (IOException e) {
			logger.error(e);
		}
		showParameter.setCustomParam("startDate", calTaskStartDate);
		showParameter.setCustomParam("endDate", calTaskEndDate);
		showParameter.setCustomParam("isAllFlag", isAllFlag);
		// 可操作的状态
		showParameter.setCustomParam("isOperable", isOperable);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		e.getReturnData();
		// Only the closing of the progress window rebuilds the grid; other actions just reach the
		// base handler.
		if (SWCStringUtils.equals(actionId, "hsas_prorationprogress")) {// 分段进行中窗口关闭
			rebuildGrid(false, -1);
		}
	}

	/**
	 * Runs on every bind for the current user's task records queried with arguments "2" and "5".
	 * Records whose payroll task no longer exists go into the cancel batch. Records whose
	 * handlestate is not "1" go into the finish batch. The rest have their stored job info shown
	 * again.
	 */
	private void reviveInProgressTasks() {
		String userId = RequestContext.get().getUserId();
		// 进行中
		DynamicObjectCollection taskRecords = TaskRecordHelper.queryTaskRecords(userId, "2", "5");
		// With no records, neither batch status update runs.
		if (taskRecords == null || taskRecords.size() <= 0) {
			return;
		}

		// The array is sized to the record count and used as the values of the id "in" filter.
		Long calTaskIds[] = new Long[taskRecords.size()];
		List<Long> tempIdList = taskRecords.stream().map(taskRecord -> taskRecord.getLong("businesstaskid"))
				.collect(Collectors.toList());
		tempIdList.toArray(calTaskIds);

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		// 任务状态
		DynamicObject[] calTasks = helper.query("id,handlestate",
				new QFilter[] { new QFilter("id", "in", calTaskIds) });
		// Tasks are keyed by id; a record whose task was not returned gets null from this map.
		Map<Long, DynamicObject> calTaskMap = Arrays.asList(calTasks).stream()
				.collect(Collectors.toMap(calTask -> calTask.getLong("id"), calTask -> calTask));

		List<Long> cancelIdList = new ArrayList<>(taskRecords.size());
		List<Long> finishIdList = new ArrayList<>(taskRecords.size());

		DynamicObject calTask;

		for (DynamicObject taskRecord : taskRecords) {
			calTask = calTaskMap.get(taskRecord.getLong("businesstaskid"));

			if (calTask == null) {// 核算任务被删除
				cancelIdList.add(taskRecord.getLong("id"));
				continue;
			}
			// Any handlestate other than "1", including null, sends the record to the finish batch
			// instead of reopening it.
			if (!StringUtils.equals("1", calTask.getString("handlestate"))) {
				finishIdList.add(taskRecord.getLong("id"));
				continue;
			}
			String jobFormInfoStr = taskRecord.getString("platforminfo");
			JobFormInfo jobFormInfo = null;
			// A platforminfo string that cannot be parsed is logged. The record is then skipped
			// with its status unchanged, so it is tried again on the next bind.
			try {
				jobFormInfo = (JobFormInfo) SWCJSONUtils.cast(jobFormInfoStr, JobFormInfo.class);
			} catch (IOException e) {
				logger.error(e);
			}
			String platformTaskId = taskRecord.getString("platformtaskid");
			if (jobFormInfo == null) {
				continue;
			}
			// Records skipped for lack of a view or main view also keep their status and are
			// revisited on the next bind.
			if (getView() == null) {
				continue;
			}
			IFormView mainView = getView().getMainView();
			if (mainView == null) {
				continue;
			}
			// The job's root page is set to the main view's page, so the reopened task attaches
			// there rather than to this list.
			jobFormInfo.setRootPageId(getView().getMainView().getPageId());
			TaskRecordHelper.showTask(this.getView(), jobFormInfo, platformTaskId, jobFormInfo.getRootPageId());

		}
		Long[] cancelIds = new Long[cancelIdList.size()];
		Long[] finishIds = new Long[finishIdList.size()];
		// Both updates run whenever records exist, even when an id array is empty.
		TaskRecordHelper.batchUpdateTaskRecordStatus(userId, cancelIdList.toArray(cancelIds), "3");
		TaskRecordHelper.batchUpdateTaskRecordStatus(userId, finishIdList.toArray(finishIds), "1");

	}
}
