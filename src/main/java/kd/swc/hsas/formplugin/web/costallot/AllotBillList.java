/*
 * Customizes the allocation bill list. It swaps in AllotBillProvider to fill the amount-sum and
 * finance-status columns, and it routes unsubmit, voucher deletion and detail viewing through the
 * operation events. Unsubmit is checked in beforeDoOperation: if any selected entry has a voucher,
 * the unsubmit is cancelled and "deletevoucher" is invoked instead. That operation's after-handler
 * deletes the vouchers, updates finance status and reports the results. The row helpers all read
 * the current list selection, keyed by each row's primary key as a string, and the filter hooks
 * limit company choices to the inherited org tree.
 */
package kd.swc.hsas.formplugin.web.costallot;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.HSASAllotBillService;
import kd.swc.hsas.business.costallot.AllotBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

/**
 * 分摊单列表页面插件
 */
public class AllotBillList extends SWCAdminOrgPermList {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// 使用自定义数据源填充金额合计列和财务状态列
		args.setListDataProvider(new AllotBillProvider());
	}

	/**
	 * For "donothing_unsubmit", the view's cached voucher map is cleared before the lookup, the
	 * same way delVoucher clears it when it finishes. Only the emptiness of the result matters
	 * here: a single selected entry with a voucher cancels the whole unsubmit and replaces it with
	 * "deletevoucher".
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("donothing_unsubmit".equals(operateKey)) {
			List<String> entryPkList = getEntrySelectRowIds();
			HSASAllotBillService allotBillService = new HSASAllotBillService();
			allotBillService.clearVouncherIdMap(this.getView());
			// 已生成凭证时改为调用删除凭证操作，不再进行后面的撤销提交操作
			Map<String, String> allotIdRefVoucherIdMap = allotBillService.getVoucherIdRefAllotIdMap(entryPkList,
					this.getView());
			if (!allotIdRefVoucherIdMap.isEmpty()) {
				args.setCancel(true);
				this.getView().invokeOperation("deletevoucher");
			}

		}

	}

	/**
	 * Detail viewing opens the detail list for the selected bill numbers. "deletevoucher" runs the
	 * voucher cleanup and status update. "donothing_unsubmit" updates finance status for the bills
	 * it succeeded on.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final String CHECKALLOTDETAIL = "donothing_checkallotdetail";//查看明细
		final String DELETEVOUCHER = "deletevoucher";
		String key = args.getOperateKey();
		switch (key) {

			case CHECKALLOTDETAIL:
			    List<String> billNoList = getBillNoList();
			    AllotBillHelper.showAllotDetailList(billNoList,getView());
			    break;
			case DELETEVOUCHER:
				delVoucher(args);
				break;
			case "donothing_unsubmit":
				unSubmitAllotBill(args);
				break;
		}
	}

	/**
	 * 分配单撤销提交后更新财务状态
	 * @param args
	 */
	private void unSubmitAllotBill(AfterDoOperationEventArgs args) {
		// Only the primary keys reported as successful get their finance status updated. The
		// refresh then reloads the rows so the provider recomputes the finance-status column.
		OperationResult unsubmitOperateRersult = args.getOperationResult();
		List<Object> unsubmitSuccessPkIds = unsubmitOperateRersult.getSuccessPkIds();
		AllotBillHelper.updateFinancingStatus(unsubmitSuccessPkIds);
		this.getView().invokeOperation("refresh");

	}

	/**
	 * 删除凭证
	 * @param args
	 */
	private void delVoucher(final AfterDoOperationEventArgs args) {

		// The voucher map is keyed by voucher id, with the entry id as its value. That is why its
		// values are removed from the selection and why successful pks are looked up as keys. The
		// selection splits into three groups. Entries with vouchers are added back only if their
		// voucher was deleted. Entries not submitted to finance become errors. The rest are
		// updated directly.
		List<String> entryPkList = getEntrySelectRowIds();
		// 根据分录id获取对应的凭证id
		HSASAllotBillService allotBillService = new HSASAllotBillService();
		Map<String, String> billNoRelMap = getBillNoRel();
		final Map<String, String> vouncherIdMap = allotBillService.getVoucherIdRefAllotIdMap(entryPkList, getView());

		// 先移除已生成凭证的分配单，凭证删除成功的分配单后续再加回
		entryPkList.removeAll(vouncherIdMap.values());
		// 过滤出未提交财务的分配单信息
		List<String> unSubmitFinancePkIdList = AllotBillHelper.getUnSubmitFinancePkIds(entryPkList);
		entryPkList.removeAll(unSubmitFinancePkIdList);
		
		// The capacity is the error count times 4/3 in integer arithmetic, so 3 ids give 4.
		// Validation failures appended later can grow the list past it.
		int errorMsgListSize = (unSubmitFinancePkIdList.size() * 4) / 3;
		List<String> errorMsgList = Lists.newArrayListWithExpectedSize(errorMsgListSize);
		for (String unSubmitFinancePkId : unSubmitFinancePkIdList) {
			String errorMsg = String.format(ResManager.loadKDString("%s：分配单未提交财务，不能撤销", "AllotBillList_3",
					"swc-hsas-formplugin", new Object[0]), billNoRelMap.get(unSubmitFinancePkId));
			errorMsgList.add(errorMsg);
			
		}

		// The successful pk ids of the delete operation are voucher ids, which the voucher map
		// translates back to entry ids.
		OperationResult delVoucherOperateRersult = args.getOperationResult();
		List<Object> delVoucheSuccessPkIds = delVoucherOperateRersult.getSuccessPkIds();
		// 获得删除财务凭证成功的分配单PKid
		int delVoucheSuccessPkIdsSize = delVoucheSuccessPkIds.size();
		if (delVoucheSuccessPkIdsSize > 0) {
			List<String> allotBillPkIds = new ArrayList<>(10);
			for (Object obj : delVoucheSuccessPkIds) {
				allotBillPkIds.add(vouncherIdMap.get(String.valueOf(obj)));
			}
			// 将删除财务凭证成功的分配单PKid添加到本次更新财务凭证的集合中
			entryPkList.addAll(allotBillPkIds);
		}

		packageErrorMsgList(billNoRelMap, vouncherIdMap, errorMsgList, delVoucherOperateRersult);
		// The platform's own result message is hidden because this method shows one combined
		// message, which also covers bills rejected before any deletion.
		delVoucherOperateRersult.setShowMessage(false);
		// 更新分配单分录状态
		AllotBillHelper.updateFinancingStatus(entryPkList);
		// 清除服务缓存
		allotBillService.clearVouncherIdMap(this.getView());
		// total counts updated entries plus error messages. For example, 2 updated entries and 1
		// unsubmitted bill give "3 selected, 2 succeeded, 1 failed". A lone failing item shows
		// just its own message, and with no errors only the refresh happens.
		int errorSize = errorMsgList.size();
		int successSize = entryPkList.size();
		int total = successSize + errorSize;

		if (errorSize > 0) {
			if (total == 1) {
				this.getView().showErrorNotification(errorMsgList.get(0));
			} else {
				String message = String.format(ResManager.loadKDString("共选择%d条记录，成功%d条，失败%d条。", "AllotBillList_1",
						"swc-hsas-formplugin", new Object[0]), total, successSize, errorSize);

				FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
						ResManager.loadKDString("撤销提交", "AllotBillList_2", "swc-hsas-formplugin", new Object[0]), message,
						errorMsgList);
				this.getView().showForm(parameters);

			}

		}
		this.getView().invokeOperation("refresh");

	}

	/**
	 * 包装删除凭证失败的错误信息
	 * @param billNoRelMap
	 * @param vouncherIdMap
	 * @param errorMsgList
	 * @param delVoucherOperateRersult
	 */
	private void packageErrorMsgList(Map<String, String> billNoRelMap, Map<String, String> vouncherIdMap,
			List<String> errorMsgList, OperationResult delVoucherOperateRersult) {
		// Each error's pk value is a voucher id. It is mapped to an entry id and then to a bill
		// number so the message can be prefixed with "billNo：". When the bill number is empty, the
		// bare message is used.
		List<ValidateResult> validateErrors = delVoucherOperateRersult.getValidateResult().getValidateErrors();
		for (ValidateResult validateResult : validateErrors) {

			List<OperateErrorInfo> errorInfoList = validateResult.getAllErrorInfo();
			for (OperateErrorInfo errorInfo : errorInfoList) {
				String errorMsg = errorInfo.getMessage();
				String voucherId = String.valueOf(errorInfo.getPkValue());
				String allotBillId = vouncherIdMap.get(voucherId);
				String allotBillNo = billNoRelMap.get(allotBillId);
				if (StringUtils.isNotEmpty(allotBillNo)) {
					errorMsgList.add(String.format("%s：", allotBillNo) + errorMsg);
				} else {
					errorMsgList.add(errorMsg);
				}

			}
		}
	}

	/**
	 * 获取当前选中行的单据编号
	 */
	private List<String> getBillNoList() {
		List<String> billNoList = new ArrayList<>();
		IListView view = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = view.getSelectedRows();
		for (ListSelectedRow selectedRow : selectedRows) {
			billNoList.add(selectedRow.getBillNo());
		}
		return billNoList;

	}

	/**
	 * Returns the selected rows' primary keys as strings. A new list is built on every call
	 * because delVoucher removes items from and adds items to the list it receives.
	 */
	private List<String> getEntrySelectRowIds() {
		List<String> entryPkList = new ArrayList<>();
		IListView view = (IListView) this.getView();
		ListSelectedRowCollection selectedRowColl = view.getSelectedRows();

		for (ListSelectedRow selectedRow : selectedRowColl) {
			entryPkList.add(String.valueOf(selectedRow.getPrimaryKeyValue()));

		}
		return entryPkList;

	}

	/**
	 * Maps each selected row's primary key string to its bill number; delVoucher uses this map to
	 * prefix error messages.
	 */
	private Map<String, String> getBillNoRel() {
		IListView view = (IListView) this.getView();
		Map<String, String> billNoRelMap = new HashMap<>();
		ListSelectedRowCollection selectedRowColl = view.getSelectedRows();

		for (ListSelectedRow selectedRow : selectedRowColl) {
			billNoRelMap.put(String.valueOf(selectedRow.getPrimaryKeyValue()), String.valueOf(selectedRow.getBillNo()));
		}
		return billNoRelMap;

	}

	/**
	 * 把参数中指定的分配单编号设为快速过滤栏的默认值
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
		if (fastFilterColumnsList == null || fastFilterColumnsList.isEmpty()) {
			return;
		}
		ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

		// Only the "billno" fast filter is prefilled, and only when the opener passed a non-empty
		// "allotBillNo" custom parameter.
		for (FilterColumn fastFilterColumn : fastFilterColumnsList) {
			String fieldName = fastFilterColumn.getFieldName();
			if ("billno".equals(fieldName)) {
				List<Object> allotBillNoList = (List<Object>) formShowParameter.getCustomParam("allotBillNo");
				if (allotBillNoList != null && !allotBillNoList.isEmpty()) {
					fastFilterColumn.setDefaultValues(allotBillNoList);
				}
			}

		}
	}

	/**
	 * 只允许选择所有组织树节点的下属组织
	 */
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		// For "headcompany.name", three conditions are joined with "and": id within
		// getAllTreeOrgIds(), admin org type number other than "1040_S", and enable equal to "1"
		// or "0". Other fields get only the superclass filters.
		super.filterColumnSetFilter(args);
		String fieldName = args.getFieldName();
		switch (fieldName) {
			case "headcompany.name" :
				List<QFilter> companyFilters = args.getQFilters();
				// 只允许选择所有组织树节点的下属组织
				QFilter companyFilter = new QFilter("id", "in", getAllTreeOrgIds());
				// 排除组织类型编码为1040_S的组织
				companyFilter.and("adminorgtype.adminorgtypest.number", "!=", "1040_S");
				// 选择启用、禁用的组织
				companyFilter.and("enable", "in", new String[] {"1", "0"});
				companyFilters.add(companyFilter);
				break;
		}
	}

	/**
	 * 只允许选择所有组织树节点的下属组织
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// The F7 picker for both the company id and the company name fields gets the same org-tree
		// and type restriction, but without the enable condition.
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		switch (fieldName) {
			case "headcompany.id" :
			case "headcompany.name" :
				List<QFilter> companyFilters = args.getQfilters();
				// 只允许选择所有组织树节点的下属组织
				QFilter companyFilter = new QFilter("id", "in", getAllTreeOrgIds());
				// 排除组织类型编码为1040_S的组织
				companyFilter.and("adminorgtype.adminorgtypest.number", "!=", "1040_S");
				companyFilters.add(companyFilter);
				break;
		}
	}

}
