/*
 * Opens item proration details from the calculation table list in two ways: the isproration
 * hyperlink on a single row, or the view operation for the selected rows. The hyperlink path reads
 * the row's table id and proration status from page-scoped maps held by HSASCalListService, and
 * ignores status "0". When there are unsaved edits, it first shows a confirm box and defers the
 * opening to confirmCallBack, carrying both ids in the confirm's custom value. The operation path
 * checks the task's proration switch and narrows the selection to summary rows before opening a
 * view-only overview form.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 项目分段列表插件
 */
public class HSASCalTableProrationPlugin extends AbstractHSASCalTableListBasePlugin
		implements HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(HSASCalTableProrationPlugin.class);
	/**
	 * The callback id shared by showConfirm in checkDataChange and by the switch in
	 * confirmCallBack; the two must stay equal.
	 */
	private final static String CALLBACK_VIEWITEMPRORATION = "viewItemProration";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// Without this registration, hyperLinkClick never receives clicks from the entry grid.
		entryGrid.addHyperClickListener(this);
	}

	/**
	 * 主列表点击
	 * 
	 * @param event
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// 核算任务Id
		Long calTaskId = getCalTaskId();

		String fieldName = event.getFieldName();
		// Clicks on any other column are ignored.
		if ("isproration".equals(fieldName)) {
			int index = event.getRowIndex();
			// 核算表key:行index,value:id,获取选中这行的核算总id
			HSASCalListService calService = new HSASCalListService();
			Map<String, String> calIdMap = calService.getCalIdMap(this.getView().getPageId());
			// Maps the clicked row index, as a string, to that row's calculation table id.
			String calTableId = calIdMap.get(String.valueOf(index));// 核算总id

			Map<String, String> prorationStatusMap = calService.getProrationStatusMap(this.getView().getPageId());
			// 该核算总行的分段状态
			String prorationStatus = prorationStatusMap.get(calTableId);

			logger.info("calTaskId=" + calTaskId + ",calTableId=" + calTableId + ",isproration = " + prorationStatus);

			// Status "0" ends the click silently; every other status goes on to the change check.
			if (SWCStringUtils.equals("0", prorationStatus)) {
				return;
			}
			// When there are unsaved edits, the confirm box has already been shown, and the
			// opening happens later in confirmCallBack.
			if (checkDataChange(calTaskId, Long.parseLong(calTableId))) {
				return;
			}
			viewItemProration(calTaskId, Long.parseLong(calTableId));
		}
	}

	/**
	 * 进入项目分段明细页面
	 * 
	 * @param calTaskId
	 * @param calTableId
	 */
	private void viewItemProration(Long calTaskId, Long calTableId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_itemproration");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("id", calTableId);// 核算总表
		showParameter.setCustomParam("calTaskId", calTaskId);

		// Editing is allowed only when this list belongs to the hsas_calresultcover entity; every
		// other host opens the form in VIEW status.
		if ("hsas_calresultcover".equals(getView().getEntityId())) {
			showParameter.setCustomParam("isEdit", Boolean.TRUE);
		} else {
			showParameter.setStatus(OperationStatus.VIEW);
		}
		// hsas_itemproration
		showParameter.setCloseCallBack(new CloseCallBack(this, (String) showParameter.getFormId()));
		this.getView().showForm(showParameter);
	}

	/**
	 * 数据编辑检测（调用前端）
	 * 
	 * @param calTaskId
	 * @param calTableId
	 * @return
	 */
	private boolean checkDataChange(Long calTaskId, Long calTableId) {
		// Returns the flag unchanged, so true means the caller must stop and wait for the confirm
		// callback.
		boolean isChange = getDataChanged();
		if (isChange) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_VIEWITEMPRORATION, this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "HSASCalTableList_0", "swc-hsas-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续前往",
					"HSASCalTableProrationPlugin_2", "swc-hsas-formplugin", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString(
					"检测到您有更改内容，是否不保存继续前往项目分段详情页面？\r\n若继续前往，将丢失已更改内容。", "HSASCalTableProrationPlugin_1",
					"swc-hsas-formplugin", new Object[0]);
			// Packs both ids into one string; for example, task 1001 and table 2002 give
			// "1001_2002", which confirmCallBack splits back apart.
			String customValue = calTaskId + "_" + calTableId;
			// 有未保存的更改时先确认
			getView().showConfirm(msg, getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps,
					customValue);
		}
		return isChange;
	}

	/**
	 * 弹出窗口回调
	 * 
	 * @param event
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		MessageBoxResult result = event.getResult();
		String customValue = event.getCustomVaule();

		switch (callBackId) {
		case CALLBACK_VIEWITEMPRORATION:
			// Cancel is the button labelled to return to editing; any other result discards and
			// continues.
			if (MessageBoxResult.Cancel.equals(result)) {
				return;
			}
			// The grid is rebuilt before the detail form opens, using the same arguments the check
			// plugin uses after its progress window closes.
			rebuildGrid(false, -1);
			// "1001_2002" splits into ["1001","2002"], which become the task id and the table id.
			String[] customValueArr = customValue.split("_");
			viewItemProration(Long.parseLong(customValueArr[0]), Long.parseLong(customValueArr[1]));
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
		if (task == null) {
			return false;
		}
		return task.getBoolean("ishandleproration");
	}

	/**
	 * 操作执行后
	 *
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// The base handler runs first, for every operation key.
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		// 核算任务Id
		Long calTaskId = getCalTaskId();
		// Only this key is handled here, and it is gated by the proration switch, unlike the
		// hyperlink path.
		if (SWCStringUtils.equals(opKey, "donothing_viewitemproration")) {
			if (!checkIsProration()) {
				getView().showTipNotification(ResManager.loadKDString("该核算任务的分段开关已关闭，不可进行分段操作。","HSASCalTableListCheckProrationPlugin_0"
						, "swc-hsas-formplugin", new Object[0]));
				return;
			}
			// 选中行核算总id
			List<Long> ids = getSelectRowIds();
			// The helper narrows the selected row ids to summary calculation table ids; an empty
			// result stops with a tip.
			List<Long> selectIds = HandleProrationHelper.getSummaryCaltableIdList(ids);

			if (selectIds.size() <= 0) {
				getView().showTipNotification(ResManager.loadKDString("请至少选择一条汇总行数据进行操作。", "HSASCalTableList_10",
						"swc-hsas-formplugin", new Object[0]));
				return;
			}

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("hsas_itemprorationview");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("selectRows", selectIds);
			showParameter.setCustomParam("calTaskId", calTaskId);
			// The close action id matches the form id; no closedCallBack in this class reacts to
			// it.
			showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_itemprorationview"));
			getView().showForm(showParameter);
		}
	}

}
