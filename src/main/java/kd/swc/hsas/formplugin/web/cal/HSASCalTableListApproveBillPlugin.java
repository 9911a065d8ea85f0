/*
 * Drives creating and viewing approval bills from a payroll calculation list page, by hooking list
 * operations and the close callbacks of popup dialogs. Creating bills for selected rows runs the
 * createapprove operation twice. The first pass carries the confirm flag but no second-confirm
 * flag; it only collects the records that succeed and opens the approval-bill view dialog. Once
 * that dialog returns a template, a second pass with secondConfirmFlag set runs, and its result is
 * summarized in a dialog that finally links to the approval-bill list. Creating for all rows first
 * counts the qualifying records and asks for confirmation in a separate dialog, then joins the
 * same view-and-create path. Counts pass between these steps through the page cache, and the
 * approveBillNo and allCalTableIdList app-cache keys are cleared at several points and on page
 * release.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;

/**
 * List plugin that adds approval-bill operations on top of the calculation-table list behaviour it
 * inherits.
 */
public class HSASCalTableListApproveBillPlugin extends AbstractHSASCalTableListBasePlugin {
	private static final Log LOGGER = LogFactory.getLog(HSASCalTableListApproveBillPlugin.class);
	
	/**
	 * Handles the unconfirmed first call of each approval-bill operation key locally. Calls that
	 * carry confirm=true, as this class builds when it re-invokes createapprove, pass through to
	 * the operation unchanged.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		boolean dataChanged = getDataChanged();
		// 界面数据已修改时不做处理
    	if (dataChanged) {
    		return;
    	}
		FormOperate formOperate = (FormOperate) args.getSource();
    	String opKey = formOperate.getOperateKey();
    	// The confirm option defaults to false when absent, so only calls without that variable
    	// are intercepted here.
    	boolean idConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        if (!idConfirm) {
        	switch(opKey) {
        	case "createapprove":
        		dealCreateApproveInfo(false, args);
        		args.setCancel(true);
        		break;
        	case "createapproveall":
        		dealCreateApproveInfo(true, args);
        		args.setCancel(true);
        		break;
        	case "showapprovedetail":
        		showApproveDetail();
        		args.setCancel(true);
        		break;
        	// This case does not cancel, so the to_apvtpl operation itself still proceeds after
        	// the template list opens.
        	case "to_apvtpl":
    			// 打开审批单模板设置界面
    			ListShowParameter showParameter = new ListShowParameter();
    			showParameter.setBillFormId("hsas_approvebilltpl");
    			showParameter.getOpenStyle().setShowType(ShowType.Modal);
    			getView().showForm(showParameter);
    			break;
    		default:
    			break;
    		}
        }
	}

	/**
	 * 生成审批单操作处理方法
	 * 
	 * @param isAll
	 * @param args
	 */
	protected void dealCreateApproveInfo(boolean isAll, BeforeDoOperationEventArgs args) {
		// 判断操作权限
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// On a missing permission the method returns early with only a notification; the caller in
		// beforeDoOperation still cancels the operation afterwards.
		boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_approvebill", "0VYYHBJP2B9U");
		if (!permFlag) {
			getView().showErrorNotification(ResManager.loadKDString("生成审批单", "HSASCalTableListApproveBillPlugin_12", "swc-hsas-formplugin", new Object[0]));
			return;
		}
		//判断核算任务是否关闭
		if (!checkCalTaskStatus()) {
			return;
		}
		ListSelectedRowCollection selectedRows = null;
		List<Long> selectedIds = null;
		// The all path takes every row id and defers to a confirmation dialog. The selected path
		// cancels the user's call and re-invokes createapprove at once, with confirm=true and
		// isCreateApproveFlag=false. afterDoOperation treats that call as the first pass because
		// secondConfirmFlag is absent.
		if (isAll) {
			selectedIds = getAllRowIds();
			selectedRows = getSelectMainRows(selectedIds);
			if (selectedRows.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。",
						"HSASCalTableListApproveBillPlugin_2", "swc-hsas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			openCreateApproveAllBill(selectedRows);
			args.setCancel(true);
		} else {
			selectedIds = getSelectRowIds();
			selectedRows = getSelectMainRows(selectedIds);
			if (selectedRows.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。",
						"HSASCalTableListApproveBillPlugin_2", "swc-hsas-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			args.setCancel(true);
			OperateOption option = OperateOption.create();
			option.setVariableValue("confirm", "true");
			option.setVariableValue("isCreateApproveFlag", "false");
			option.setVariableValue("isAll", String.valueOf(isAll));
			invokeOperation("createapprove", selectedRows, option);
			// Stores the selected-row count so showCreatePayDetailResult can compute failures on
			// the second pass. For example, 8 selected rows and 6 summary successes give 2
			// failures.
			SWCPageCache pageCache = new SWCPageCache(this.getView());
			pageCache.put("totalSize", selectedRows.size());
		}
	}
	
	protected void openCreateApproveAllBill(ListSelectedRowCollection selectedRows) {
		Long calTaskId = getCalTaskId();
		// 生成审批单-弹出生成成功数和总数弹框
		QFilter filter = new QFilter("caltask.id", "=", calTaskId);
		filter.and("calstate", "=", CalStateEnum.AUDIT.getCode());
		filter.and("calmainid", "=", 0L);
		filter.and("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
		QFilter orFilter = new QFilter("caltask.id", "=", calTaskId);
		orFilter.and("calstate", "=", CalStateEnum.APPROVALED_NOT_PASS.getCode());
		orFilter.and("calmainid", "=", 0L);
		orFilter.and("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
		filter.or(orFilter);
		SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
		int successSize = calTableHelper.count("hsas_caltable", new QFilter[] { filter });
		int totalSize = selectedRows.size();
		// Example: 10 rows and 7 matching records give notMatchSize 3. When no record matches,
		// notMatchSize equals totalSize, and the error is shown instead of the dialog.
		int notMatchSize = totalSize - successSize;
		if (totalSize == notMatchSize) {
			getView().showErrorNotification(ResManager.loadKDString("只可对核算状态为审批不通过或已审核，且停缓发状态不为终止发放的核算记录操作生成审批单。",
					"HSASCalTableListApproveBillPlugin_4", "swc-hsas-formplugin", new Object[0]));
			return;
		}
		FormShowParameter para = new FormShowParameter();
		para.setFormId("hsas_createapproveallbill");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setShowTitle(false);
		para.setCustomParam("totalSize", totalSize);
		para.setCustomParam("matchSize", successSize);
		para.setCustomParam("notMatchSize", notMatchSize);
		// The dialog's return data carries operakey; closedCallBack opens the approval view only
		// when it is btnyes.
		CloseCallBack closeCallBack = new CloseCallBack(this, "createapprovebillallresult");
		para.setCloseCallBack(closeCallBack);
		this.getView().showForm(para);
		
		
		// Both counts are cached for showCreatePayDetailResult, which reads successSize from here
		// when isAll is true rather than from the operation result.
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		pageCache.put("successSize", successSize);
		pageCache.put("totalSize", totalSize);
	}
	
	/**
	 * 判断核算任务是否关闭或废弃，关闭或废弃时不能生成审批单
	 * 
	 * @return
	 */
	private boolean checkCalTaskStatus() {
		// Reads only the taskstatus field of the current task. A missing task record is treated as
		// open and yields true.
		SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		DynamicObject dynamicObject = calTaskHelper.queryOriginalOne("taskstatus", getCalTaskId());
		if (dynamicObject != null) {
			String taskstatus = dynamicObject.getString("taskstatus");
			if (CalPayrollTaskStateEnum.CLOSED.getCode().equals(taskstatus)) {
				getView().showErrorNotification(ResManager.loadKDString("核算任务已经关闭，不能再做生成审批单操作。",
						"HSASCalTableListApproveBillPlugin_10", "swc-hsas-formplugin", new Object[0]));
				return false;
			}
			if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskstatus)) {
				getView().showErrorNotification(ResManager.loadKDString("核算任务已经已废弃，不能再做生成审批单操作。",
						"HSASCalTableListApproveBillPlugin_14", "swc-hsas-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Opens the approval-bill view dialog, forwarding the current task and the org parameters this
	 * page was opened with. Its close action calapproveviewclose leads to createApproveBill.
	 * successList is null on the all path.
	 */
	private void openApproveView(boolean isAll, List<Long> successList) {
		FormShowParameter show = new FormShowParameter();
		show.setFormId("hsas_calviewapprovebill");
		show.getOpenStyle().setShowType(ShowType.Modal);
		show.setShowTitle(false);
		// 数据To新窗口弹框
		show.setCustomParam("isAll", isAll);
		show.setCustomParam("successList", successList);
		show.setCustomParam("calTaskId", getCalTaskId());
		show.setCustomParam("adminorgId", getView().getFormShowParameter().getCustomParam("adminorgId"));
		show.setCustomParam("adminorgName", getView().getFormShowParameter().getCustomParam("adminorgName"));
		show.setCustomParam("orgName", getView().getFormShowParameter().getCustomParam("orgName"));
		// The page's org parameter is forwarded under the different key orgId.
		show.setCustomParam("orgId", getView().getFormShowParameter().getCustomParam("org"));
		show.setCustomParam("calRuleVid", this.getView().getPageCache().get("calRuleVid"));//传核算规则版本id到审批单视图界面
		CloseCallBack closeCallBack = new CloseCallBack(this, "calapproveviewclose");
		show.setCloseCallBack(closeCallBack);
		this.getView().showForm(show);
	}
	
	/**
	 * Builds (rule, version, owner = user) OR (rule, version, issysdefault = 1), so rows either
	 * owned by the user or marked as system default match.
	 */
	private QFilter initQueryFilter(long userId, Long calRuleId, Long calRuleVId) {
		// 过滤出当前核算规则版本下当前用户的或系统预置的数据
		QFilter filter = new QFilter("calrule.id", "=", calRuleId);
		filter.and("calrulev.id", "=", calRuleVId);
		filter.and("owner.id", "=", userId);
		QFilter orFilter = new QFilter("calrule.id", "=", calRuleId);
		orFilter.and("calrulev.id", "=", calRuleVId);
		orFilter.and("issysdefault", "=", "1");
		filter.or(orFilter);
		return filter;
	}
	
	/**
	 * Checks the view-approval right. With no grid selection, the full approval-bill list opens in
	 * a new tab, seeded with the task id and the default task number.
	 */
	protected void showApproveDetail() {
		// 判断操作权限
		long userId = Long.parseLong(RequestContext.get().getUserId());
		boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_approvebill", "0VYYLFGYBR=D");
		if (!permFlag) {
			this.getView().showErrorNotification(ResManager.loadKDString("查看审批单", "HSASCalTableListApproveBillPlugin_13", "swc-hsas-formplugin", new Object[0]));
			return;
		}
		Long calTaskId = getCalTaskId();
		ListShowParameter show = new ListShowParameter();
		show.setBillFormId("hsas_approvebill");
		show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		String defaultTaskNumber = getCalTaskNumber();
		EntryGrid grid = this.getView().getControl("entryentity");
		int[] selectRows = grid.getSelectRows();
		if (selectRows == null || selectRows.length < 1) {
			show.setCustomParam("calTaskId", calTaskId);
			show.setCustomParam("defaultTaskNumber", defaultTaskNumber);
			this.getView().showForm(show);
			return;
		}
		ListSelectedRowCollection rowList = this.checkSelectRow();
		if (rowList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。",
					"HSASCalTableList_10", "swc-hsas-formplugin", new Object[0]));
			return;
		}
		List<QFilter> filterList = new ArrayList<QFilter>();
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		// With a selection, the list is limited to the approval bills linked to the selected rows;
		// an empty set means none of them has a bill yet.
		Set<Long> calApproveIdSet = getApproveIdSet(calTaskId);
		if (calApproveIdSet.isEmpty()) {
			getView().showErrorNotification(ResManager.loadKDString("所选记录未生成审批单，无对应可查询数据",
					"HSASCalTableListApproveBillPlugin_6", "swc-hsas-formplugin", new Object[0]));
			return;
		}
		QFilter calApproveIDfilter = new QFilter("id", "in", calApproveIdSet);
		filterList.add(calApproveIDfilter);
		listFilterParameter.setQFilters(filterList);
		show.setListFilterParameter(listFilterParameter);
		CloseCallBack closeCallBack = new CloseCallBack(this, "calapproveclose");
		show.setCloseCallBack(closeCallBack);
		this.getView().showForm(show);
	}
	
	/**
	 * Appends the user's org and admin-org permission filters; jumpApproveBillDetail uses them to
	 * restrict the approval-bill list it opens.
	 */
	protected void addPermFilters(List<QFilter> filterList) {
		HSASCalListService service = new HSASCalListService();
		QFilter orgPermFilter = service.getUserPermOrgsFilter();
		QFilter adminPermFilter = service.getUserAdminPermFilter();
		filterList.add(orgPermFilter);
		filterList.add(adminPermFilter);
	}

	/**
	 * Maps each selected row's primary key to its approval-bill id through the task-wide map from
	 * the helper. Rows with a null key or no map entry are skipped, and rows sharing a bill
	 * collapse into one id. For example, keys 11, 12 and 13 mapping to 500, 500 and nothing give
	 * {500}.
	 */
	protected Set<Long> getApproveIdSet(Long calTaskId) {
		HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
		Map<Long, Long> approveBillIdMap = helper.getApproveBillIdMap(calTaskId);

		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		Set<Long> calApproveIdSet = new HashSet<>();
		for (ListSelectedRow selectedRow : selectedRows) {
			Object primaryKeyValueObj = selectedRow.getPrimaryKeyValue();
			if (primaryKeyValueObj == null) {
				continue;
			}
			// Goes through the string form, so both Long and String keys parse; a non-numeric key
			// throws NumberFormatException.
			Long primaryKeyValue = Long.valueOf(String.valueOf(primaryKeyValueObj));
			Long calApproveId = approveBillIdMap.get(primaryKeyValue);
			if (calApproveId != null) {
				calApproveIdSet.add(calApproveId);
			}
		}
		return calApproveIdSet;
	}
	
	/**
	 * Adds an id-equality filter to the passed list and opens the list form with it, changing both
	 * the passed filter list and the filter parameter.
	 */
	protected void openApproveBillById(ListShowParameter show, List<QFilter> filterList,
			ListFilterParameter listFilterParameter, Long approveBillId) {
		QFilter idFilter = new QFilter("id", "=", approveBillId);
		filterList.add(idFilter);
		listFilterParameter.setQFilters(filterList);
		show.setListFilterParameter(listFilterParameter);
		this.getView().showForm(show);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// A dialog closed without return data triggers nothing, so dismissing any of the three
		// popups ends the flow there.
		Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
		if (returnData == null) {
			return;
		}
		String actId = closedCallBackEvent.getActionId();
		
		// Routes each dialog close to the next step: the view dialog leads to the second
		// createapprove pass, the result dialog to the approval-bill list, and the all-rows
		// confirmation to the view dialog for all rows.
		switch (actId) {
		case "calapproveviewclose":
			createApproveBill(returnData);
			break;
		case "createapproveresultclose":
			jumpApproveBillDetail();
			break;
		case "createapprovebillallresult":
			String operakey = (String) returnData.get("operakey");
			if ("btnyes".equals(operakey)) {
				openApproveView(true, null);
			}
			break;
		default:
			break;
		}
	}
	
	protected void jumpApproveBillDetail() {
		// Opens the approval-bill list in a new tab, restricted by the user's permission filters
		// and seeded with the task number and the approveBillNo value found in the page-scoped app
		// cache.
		ISWCAppCache appCache = SWCAppCache.get(getView().getPageId());
		String approveBillNo = appCache.get("approveBillNo", String.class);
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("hsas_approvebill");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ListFilterParameter listFilterParameter = new ListFilterParameter();
	    List<QFilter> filterList = new ArrayList<>();
	    addPermFilters(filterList);
	    listFilterParameter.setQFilters(filterList);
	    parameter.setListFilterParameter(listFilterParameter);
	    String defaultTaskNumber = getCalTaskNumber();
	    parameter.setCustomParam("defaultTaskNumber", defaultTaskNumber);
	    parameter.setCustomParam("defaultApproveBillNo", approveBillNo);
	    getView().showForm(parameter);
	}
	
	protected void createApproveBill(Map<String, Object> returnData) {
		// isAll comes back from the view dialog and chooses between all rows and the current
		// selection. The value is unboxed directly, so the dialog must return a Boolean under this
		// key.
		boolean isAll = (Boolean) returnData.get("isAll");
		ListSelectedRowCollection selectedRows = null;
		if (isAll) {
			selectedRows = getAllRows();
		} else {
			selectedRows = this.getSelectedRows();
		}
		//清除缓存的审批单号和核算记录id
		IAppCache appCache = AppCache.get(this.getView().getPageId());
		appCache.remove("approveBillNo");
		appCache.remove("allCalTableIdList");
		Long approveBillTplId = (Long) returnData.get("approveBillTplId");//选择的单据模板
		SWCDataServiceHelper approveBillTplHisHelper = new SWCDataServiceHelper("hsas_approvebilltplhis");
		// Picks the history row of the chosen template flagged islastversion = 1, and passes its
		// id alongside the template id.
		QFilter approveBillTplHisFilter = new QFilter("bo", "=", approveBillTplId);
		approveBillTplHisFilter.and(new QFilter("islastversion", "=", 1));
		DynamicObject approveBillTplHisDy = approveBillTplHisHelper.queryOne("id", new QFilter[]{approveBillTplHisFilter});
		String approveBillTplHisId = approveBillTplHisDy.getString("id");//选择单据模板最新版本的id
		OperateOption option = OperateOption.create();
		option.setVariableValue("pageId", this.getView().getPageId());
		option.setVariableValue("taskId", String.valueOf(getCalTaskId()));
		option.setVariableValue("approveBillTplId", String.valueOf(approveBillTplId));//选择的审批单模板ID
		option.setVariableValue("approveBillTplHisId", approveBillTplHisId);//选择的审批单模板最新版本的ID
		option.setVariableValue("orgId", (String) this.getView().getFormShowParameter().getCustomParam("org"));
		option.setVariableValue("adminorgId", (String) this.getView().getFormShowParameter().getCustomParam("adminorgId"));
		option.setVariableValue("adminorgName", (String) this.getView().getFormShowParameter().getCustomParam("adminorgName"));
		option.setVariableValue("orgName", (String) this.getView().getFormShowParameter().getCustomParam("orgName"));
		// confirm lets beforeDoOperation pass this call through. secondConfirmFlag makes
		// afterDoOperation show the result dialog instead of reopening the view dialog.
		option.setVariableValue("confirm", "true");
		option.setVariableValue("isCreateApproveFlag", "true");
		option.setVariableValue("secondConfirmFlag", "true");
		option.setVariableValue("isCheckApproveFlag", "true");
		option.setVariableValue("isAll", String.valueOf(isAll));
		invokeOperation("createapprove", selectedRows, option);
	}
	
	/**
	 * Ignores operations with no result. The option variables set when createapprove was invoked
	 * tell the two passes apart; other operation keys fall through untouched.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String opKey = args.getOperateKey();
    	
    	OperationResult operationResult = args.getOperationResult();
    	if (operationResult == null) {
    		return;
    	}
    	
    	FormOperate formOperate = (FormOperate) args.getSource();
		OperateOption option = formOperate.getOption();
		Map<String, String> variables = option.getVariables();
		// isAll stays a string and is only compared against "true" later.
		String isAll = variables.get("isAll");
		
		String secondConfirmFlag = variables.get("secondConfirmFlag");
		if ("createapprove".equals(opKey)) {
			if ("true".equals(secondConfirmFlag)) {
				// Hides the platform's default operation message so the custom result dialog is
				// the only feedback.
				operationResult.setShowMessage(false);
				if ("createapprove".equals(opKey)
						|| "createapproveall".equals(opKey)) {
					String operateName = ResManager.loadKDString("生成审批单", "HSASCalTableListApproveBillPlugin_7",
							"swc-hsas-formplugin", new Object[0]);
					// 弹框显示生成结果
					showCreatePayDetailResult(operationResult, operateName, isAll);
				}
			} else {
				List<Object> successPkIdsObj = operationResult.getSuccessPkIds();// 成功的明细记录
				List<Long> successList = new ArrayList<Long>(10);
				for (Object idObj : successPkIdsObj) {
					long id = Long.parseLong(String.valueOf(idObj));
					successList.add(id);
				}
				//把成功结果转换为汇总核算记录id
				List<Long> sumSuccessPkIds = HandleProrationHelper.getSummaryCaltableIdList(successList);
				// When no summary record succeeded, the view dialog is not opened. The view dialog
				// still receives the raw detail ids in successList, not the summary ids.
				int successSize = sumSuccessPkIds.size();
				if (successSize == 0) {
					getView().showErrorNotification(ResManager.loadKDString("只可对核算状态为审批不通过或已审核，且停缓发状态不为终止发放的核算记录操作生成审批单。",
							"HSASCalTableListApproveBillPlugin_4", "swc-hsas-formplugin", new Object[0]));
	                return;
	            }
				
				openApproveView(false, successList);
				// Clears the cached record ids and bill number before the template is chosen, so
				// the later steps do not see values left from an earlier run on this page.
				IAppCache appCache = AppCache.get(this.getView().getPageId());
		    	appCache.remove("allCalTableIdList");
		    	appCache.remove("approveBillNo");
			}
		}
	}
	
	/**
	 * Builds the total / success / fail summary line. total always comes from the page cache;
	 * success comes from the cache on the all path and otherwise from the summary ids of the
	 * operation result. For example, total 10 and success 7 give fail 3 and the longer message
	 * that states the eligibility rule.
	 */
	private void showCreatePayDetailResult(OperationResult operationResult, String operateName, String isAll) {
		String format = "";
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		int total = (Integer) pageCache.get("totalSize", int.class);
		int successSize = 0;
		if ("true".equals(isAll)) {
			successSize = (Integer) pageCache.get("successSize", int.class);
		} else {
			List<Object> successPkIdsObj = operationResult.getSuccessPkIds();
			List<Long> successList = new ArrayList<Long>(10);
			for (Object idObj : successPkIdsObj) {
				long id = Long.parseLong(String.valueOf(idObj));
				successList.add(id);
			}
			List<Long> sumSuccessPkIds = HandleProrationHelper.getSummaryCaltableIdList(successList);
			successSize = sumSuccessPkIds.size();
		}
		int fail = total - successSize;
		if (fail == 0) {
			format = ResManager.loadKDString("共%d条核算记录，%d条成功生成审批单，%d条失败",
					"HSASCalTableListApproveBillPlugin_11", "swc-hsas-formplugin", new Object[0]);
		} else {
			format = ResManager.loadKDString(
					"共%d条核算记录，%d条成功生成审批单，%d条失败，只可对核算状态为审批不通过或已审核,且不为终止发放状态的核算记录操作生成审批单",
					"HSASCalTableListApproveBillPlugin_9", "swc-hsas-formplugin", new Object[0]);
		}

		// The three %d placeholders are filled in order: total, successSize, fail.
		String title = String.format(format, total, successSize, fail);

		this.showOperationResult(operationResult, operateName, title);
		rebuildGrid(false, -1);
	}
	
	/**
	 * 自定义弹框显示操作的结果信息
	 * @param operationResult
	 * @param operateName
	 * @param title
	 */
	@Override
	protected void showOperationResult(OperationResult operationResult,
			String operateName, String title) {
		// Collects every error or validation message from the result. Closing the dialog with data
		// leads to jumpApproveBillDetail through createapproveresultclose.
		List<String> failList = new ArrayList<>(10);
		List<IOperateInfo> validateErrorList = operationResult.getAllErrorOrValidateInfo();
		for (IOperateInfo operateInfo : validateErrorList) {
			failList.add(operateInfo.getMessage());
		}
		// 弹框显示结果信息
		FormShowParameter parameters = getCreatApproveOperationResult(operateName, title, failList);
		parameters.setCloseCallBack(new CloseCallBack(this, "createapproveresultclose"));
		this.getView().showForm(parameters);
	}
	
	/**
	 * 生成批量审批单信息
	 * @param operateName
	 * @param title
	 * @param failList
	 * @return
	 */
	public final FormShowParameter getCreatApproveOperationResult(String operateName, String title, List<String> failList) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_creatapproveresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        parameters.setCustomParam("title", title);
        // Only the first five failure messages go into the errorMsg HTML block; hasMore flags that
        // more exist, and failList carries them all. For example, 7 failures give 5 lines and
        // hasMore true.
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = failList.size();
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(failList.get(i)).append("<br/>");
        }
        parameters.setCustomParam("hasMore", failList.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", failList);
        return parameters;
    }
	
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
		appCache.remove("approveBillNo");
		appCache.remove("allCalTableIdList");
	}
}
