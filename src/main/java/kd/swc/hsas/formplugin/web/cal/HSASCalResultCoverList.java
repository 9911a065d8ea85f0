/*
 * Drives an editable grid of top-level rows (parent id "0") and detail rows grouped under a
 * summary row, and lets the user edit, blank, delete and save cell values. Per-page maps from
 * HSASCalListService link grid row index, record id and parent id. The page cache holds pending
 * edits under "changeData" (record id to field key to value) and the touched field keys under
 * "changeColumn". Each edit or clear updates the client cell, stores the change, and then
 * recomputes the parent summary cell from all its details. Saving sends the pending edits to the
 * service and reports per-cell errors, while deleting re-indexes the maps and the displayed row
 * numbers.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.cal.vo.CalTableSaveResultInfo;
import kd.swc.hsas.formplugin.web.control.HSASEntryGrid;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class HSASCalResultCoverList extends AbstractHSASCalTableListBasePlugin{
	protected HSASEntryGrid entryGrid = new HSASEntryGrid();
	@Override
	public void initialize() {
		super.initialize();
		HSASCalListHelper helper = new HSASCalListHelper();
		// The page must be opened with an "isEdit" custom parameter, because the cast unboxes it
		// and a missing value would throw. The flag is stored per calculation task and page, and
		// pageRelease clears it again.
		boolean isEdit = (boolean) this.getCustomParam("isEdit");
		helper.setListEditFlag(this.getCalTaskId(), this.getView().getPageId(), isEdit);
		this.getView().addCustomControls(new String[] {"entryentity"});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addSearchListener();
	}
	
	private void addSearchListener() {
		FilterContainer filterContainer = getControl("filtercontainerap");
		filterContainer.setBillFormId("hsas_caltablevirtual_cove");
		filterContainer.setEntityId("hsas_caltablevirtual_cove");
		filterContainer.setEntityType(this.getEntityType());
		filterContainer.setTitle(new LocaleString());
		// A search rebuilds the grid and discards unsaved edits, so the user is asked first when
		// changes are pending. The "searchfilter" callback id is handled in confirmCallBack, which
		// rebuilds the grid on Yes. Without pending changes the grid is rebuilt at once.
		filterContainer.addSearchClickListener(searchClickEvent -> {
			if(this.getDataChanged()) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("searchfilter");
				Map<Integer, String> btnNameMaps = new HashMap<>();
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "HSASCalTableList_0", "swc-hsas-formplugin"));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(),
						ResManager.loadKDString("继续过滤查询", "HSASCalTableList_1", "swc-hsas-formplugin"));
				MessageBoxOptions options = MessageBoxOptions.OKCancel;
				String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存进行过滤查询？\r\n"
						+ "若不保存，将丢失这些更改。", "HSASCalTableList_2", "swc-hsas-formplugin");
				this.getView().showConfirm(msg, getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			}else {
				this.rebuildGrid(true, 1);
			}
		});
	}

	/**
	 * Hands the plugin's own entity type to the model when the model asks for one.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		e.setNewEntityType(getEntityType());
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		// Points the filter container at the virtual entity with an empty title on every data
		// bind, matching the setup done when listeners are registered.
		FilterContainer filterContainer = getControl("filtercontainerap");
		filterContainer.setBillFormId("hsas_caltablevirtual_cove");
		filterContainer.setEntityId("hsas_caltablevirtual_cove");
		filterContainer.setEntityType(this.getEntityType());
		filterContainer.setTitle(new LocaleString());
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The grid is rebuilt only after the base binding has run, and the elapsed milliseconds
		// are logged.
		long st = System.currentTimeMillis();
		this.rebuildGrid(false, -1);
		long ed = System.currentTimeMillis();
		logger.info("-----------------------------");
		logger.info("rebuidGrid time:"+(ed - st));
	}

	/**
	 * Builds a cell editor for each grid item key, bound to the entryentity grid. Date items get a
	 * date editor, amount items an amount editor, number and integer items a decimal editor, and
	 * anything else a plain field editor. The description column is added as a text item so that
	 * it gets an editor as well. The "refresh" key gets a button whose click rebuilds the grid.
	 */
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		HSASCalListHelper helper = new HSASCalListHelper();
		Map<String, Map<String, Object>> editableItem = helper.getGridItemInfo(this.getCalTaskId(), this.getView().getPageId());
		Map<String, Object> descMap = new HashMap<>(1);
		descMap.put("showType", SWCShowType.TEXT.getCode());
		editableItem.put("description", descMap);
		
		Map<String, Object> itemMap = editableItem.get(key);
		// Keys with no grid item info get no editor from this branch.
		if(itemMap != null && !itemMap.isEmpty()) {
			Object control = null;
			if(SWCShowType.DATE.getCode().equals(itemMap.get("showType"))) {
				control = new DateEdit();
			}else if(SWCShowType.AMOUNT.getCode().equals(itemMap.get("showType"))) {
				control = new AmountEdit();
			}else if(SWCShowType.NUM.getCode().equals(itemMap.get("showType"))) {
				control = new DecimalEdit();
			}else if(SWCShowType.INT.getCode().equals(itemMap.get("showType"))) {
				control = new DecimalEdit();
			}else {
				control = new FieldEdit();
			}
			((FieldEdit)control).setFieldKey(key);
			((FieldEdit)control).setEntryKey("entryentity");
			((FieldEdit)control).setView(this.getView());
			((FieldEdit)control).setKey(key);
			e.setControl((Control)control);
		}
		if("refresh".equals(key)) {
			e.setControl(new Button() {
				@Override
				public void click() {
					rebuildGrid(false, -1);
				}
			});
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Closing is cancelled only when there are unsaved changes and the event asks for a change
		// check. The "continue_close" callback id contains "close", and confirmCallBack treats
		// that on Yes as discard-and-close.
		boolean isChange = getDataChanged();
		if(isChange && e.isCheckDataChange()) {
			e.setCancel(true);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close",this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put( MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "HSASCalTableList_0", "swc-hsas-formplugin") );
			btnNameMaps.put( MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("直接退出", "HSASCalTableList_88", "swc-hsas-formplugin") );
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString( "检测到您有更改内容，是否不保存直接退出？\r\n"
					+ "若不保存，将丢失这些更改。", "HSASCalTableList_89", "swc-hsas-formplugin" );
			this.getView().showConfirm(msg, getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Stores the latest change description in the page cache whenever an edit leaves the page
		// dirty; nothing is written when there are no changes.
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		boolean dataChanged = this.getDataChanged();
		if(dataChanged){
			String changeDesc = getChangeDesc();
			pageCache.put("changeDesc", changeDesc);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String opKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// Without a result nothing happens. Otherwise the platform's own message is suppressed,
		// and the donothing_* work below runs only when the operation succeeded.
		if(operationResult == null) { return;}
		operationResult.setShowMessage(false);
		if (operationResult != null && operationResult.isSuccess()) {
			switch (opKey) {
				case "donothing_save":
					this.doSave();
					break;
				case "donothing_refresh":
					this.rebuildGridShowLoading(true, -1);
					break;
				case "donothing_clear":
					this.clearCalResultCover();
					break;
				case "donothing_delete":
					this.deleteCalResultCover();
					break;
					default:
						break;
			}
		}
	}
	
	/**
	 * Blanks every selected row, and a selected summary row also blanks all of its detail rows.
	 * For each selection the details are first removed from the working list and re-added at its
	 * end, then the row's own id is appended, so details are cleared before their summary row.
	 * Example: selecting summary A with details a1 and a2 gives [a1, a2, A].
	 */
	private void clearCalResultCover() {
		EntryGrid grid = getView().getControl("entryentity");
		int[] selectRows = grid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"请至少选择一个发薪档案。", "HSASCalTableList_119", "swc-hsas-formplugin"));
			return;
		}
		HSASCalListService calListService = new HSASCalListService();
		Map<String, List<String>> pidAndCalIdsMap = calListService.getPidAndCalIdsMap(this.getView().getPageId());
		Map<String, String> calIdMap = calListService.getCalIdMap(this.getView().getPageId());
		List<String> idList = new ArrayList<>(10);
		List<String> calTableIds = null;
		for (int rowIndex : selectRows) {
			String calId = calIdMap.get(String.valueOf(rowIndex));
			calTableIds = pidAndCalIdsMap.get(calId);
			if (calTableIds != null) {
				idList.removeAll(calTableIds);
				idList.addAll(calTableIds);
			}
			idList.add(calId);
		}
		for(String calId : idList) {
			clearCalResultCoverOne(calId);
		}
	}

	/**
	 * Blanks one row's description and every grid item in the client and records each blank as a
	 * pending change. Because value starts as null, NUM, AMOUNT, INT and BOOL items become "" (for
	 * NUM and AMOUNT the BigDecimal parse of "" fails and falls back to ""), and other types stay
	 * null. For a detail row, the same column of its summary row is recomputed after each blank.
	 */
	private void clearCalResultCoverOne(String calId) {
		HSASCalListService calListService = new HSASCalListService();
		String pageId = this.getView().getPageId();
		Long calTaskId = this.getCalTaskId();
		HSASCalListHelper helper = new HSASCalListHelper();
		Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, pageId);
		Map<String, String> calIdMap = calListService.getCalIdMap(pageId);
		Map<String, String> calIdAndIndexMap = calListService.getCalIdAndIndexMap(pageId);
		Map<String, String> calIdAndPidMap = calListService.getCalIdAndPidMap(pageId);
		Map<String, List<String>> pidAndCalIdsMap = calListService.getPidAndCalIdsMap(pageId);
		// Either cache entry may be absent, and empty ones are created below in that case.
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		Map<String, Map<String, Object>> changeData = (Map<String, Map<String, Object>>) pageCache.get("changeData", Map.class);// 单元格变化的数据
		Set<String> changeColumn = (Set<String>) pageCache.get("changeColumn", Set.class);
		String pid = calIdAndPidMap.get(calId);
		List<String> calTableIds = null;
		// A parent id of "0" marks a top-level row, which has nothing to summarise. For a detail
		// row, calTableIds holds every row under the same parent, including this one.
		if(!SWCStringUtils.equals("0", pid)) {
			calTableIds = pidAndCalIdsMap.get(pid);
		}
		Integer summaryIndex = null;
		// summaryIndex is the parent's grid row, looked up through the parent's own id.
		if(calIdAndIndexMap.get(pid) != null) {
			summaryIndex = Integer.parseInt(calIdAndIndexMap.get(pid));
		}
		Map<String, Object> rowMap = null;
		if (changeData == null) {
			changeData = Maps.newHashMapWithExpectedSize(16);
		} else {
			rowMap = changeData.get(calId);
		}
		if (rowMap == null) {
			rowMap = Maps.newHashMapWithExpectedSize(16);
		}
		if (changeColumn == null) {
			changeColumn = new HashSet<>(16);
		}
		IClientViewProxy clientViewProxy = this.getClientService();
		EntryGrid grid = getView().getControl("entryentity");
		changeColumn.add("description");
		rowMap.put("description", null);
		clientViewProxy.setEntryFieldValue(grid,"description",Integer.parseInt(calIdAndIndexMap.get(calId)), null);
		for(Map.Entry<String, Map<String, Object>> entry : gridItemInfo.entrySet()) {
			String fieldKey = entry.getKey();
			Map<String, Object> itemInfo = entry.getValue();
			Object value = null;
			changeColumn.add(fieldKey);
			String showType = String.valueOf(itemInfo.get("showType"));
			if ((SWCShowType.NUM.getCode().equals(showType) 
					|| SWCShowType.AMOUNT.getCode().equals(showType)
					|| SWCShowType.INT.getCode().equals(showType)
					|| SWCShowType.BOOL.getCode().equals(showType))
					&& value == null) {
				value = "";
			}
			if ((SWCShowType.NUM.getCode().equals(showType) 
					|| SWCShowType.AMOUNT.getCode().equals(showType)) 
					&& (value instanceof String)) {	
				try {
					value = new BigDecimal((String) value);
				} catch (NumberFormatException e1) {
					value = "";
				}	
			}
			clientViewProxy.setEntryFieldValue(grid, fieldKey, Integer.parseInt(calIdAndIndexMap.get(calId)), value);
			rowMap.put(fieldKey, value);
			// The row's change is stored before the summary is computed, so calSummaryItemValue
			// reads the blanked value rather than the stored one.
			changeData.put(calId, rowMap);
			if(!"description".equals(fieldKey) && !SWCObjectUtils.isEmpty(calTableIds)) {
				Object summaryValue = calSummaryItemValue(fieldKey, changeData, gridItemInfo, calTableIds, calIdMap, calIdAndIndexMap);
				// The summary row's pending change is kept under the id at the parent's grid
				// index, and a new entry is started when it has none.
				Map<String, Object> summaryRowMap = changeData.getOrDefault(calIdMap.get(summaryIndex + ""), new HashMap<>(16));
				summaryRowMap.put(fieldKey, summaryValue);
				changeData.put(calIdMap.get(summaryIndex + ""), summaryRowMap);
				clientViewProxy.setEntryFieldValue(grid, fieldKey, summaryIndex ,summaryValue);
			}
		}
		// Both cache entries are written back once, after every field has been processed.
		pageCache.put("changeColumn", changeColumn);
		pageCache.put("changeData", changeData);
	}

	/**
	 * Deletes the selected rows from the client grid. A detail row can only go together with its
	 * summary row: if any selected detail's parent is not also selected, nothing is deleted.
	 * Selected summary rows are widened to include their details. Their pending changes are
	 * dropped, the client rows are removed, and then the index maps and row numbers are rebuilt.
	 */
	private void deleteCalResultCover() {
		EntryGrid grid = getView().getControl("entryentity");
		int[] selectRows = grid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"请至少选择一个发薪档案。", "HSASCalTableList_119", "swc-hsas-formplugin"));
			return;
		}
		HSASCalListService calListService = new HSASCalListService();
		Map<String, String> calIdMap = calListService.getCalIdMap(this.getView().getPageId());
		Map<String, String> calIdAndPidMap = calListService.getCalIdAndPidMap(this.getView().getPageId());
		Map<String, String> calIdAndIndexMap = new HSASCalListService().getCalIdAndIndexMap(this.getView().getPageId());
		Map<String, List<String>> pidAndCalIdsMap = new HSASCalListService().getPidAndCalIdsMap(this.getView().getPageId());
		boolean isExistsOnlyDetail = checkExistsOnlyDetail(selectRows, calIdMap, calIdAndPidMap);
		if (isExistsOnlyDetail) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择汇总行进行删除。",
					"HSASCalTableList_124", "swc-hsas-formplugin"));
			return;
		}
		// Row indices are resolved and pending changes removed while calIdMap still reflects the
		// old layout. resetCalIdMap re-indexes the surviving rows only afterwards.
		selectRows = getWaitDeleteRows(selectRows, calIdAndIndexMap, calIdMap, pidAndCalIdsMap);
		removeChangeData(selectRows, calIdMap);
		IClientViewProxy clientViewProxy = getClientService();
		clientViewProxy.deleteRows("entryentity", selectRows, selectRows.length);
		resetCalIdMap(selectRows, calIdAndPidMap, calIdMap, calListService, pidAndCalIdsMap);
	}
	
	/**
	 * Turns the selection into the ids to delete, expanding each summary row to its details and
	 * skipping duplicates, then maps each id back to its current grid index. Example: selecting
	 * summary row 0 whose details sit at rows 1 and 2 yields ids [a1, a2, A] and indices [1, 2,
	 * 0].
	 */
	private int[] getWaitDeleteRows(int[] selectRows, Map<String, String> calIdAndIndexMap,	
			Map<String, String> calIdMap, Map<String, List<String>> pidAndCalIdsMap) {
		List<String> idList = new ArrayList<>(10);
		List<String> calTableIds = null;
		for (int rowIndex : selectRows) {
			String calId = calIdMap.get(String.valueOf(rowIndex));
			calTableIds = pidAndCalIdsMap.get(calId);
			if (calTableIds != null) {
				idList.removeAll(calTableIds);
				idList.addAll(calTableIds);
			}
			if (!idList.contains(calId)) {
				idList.add(calId);
			}
		}
		int[] selectRowsNew = new int[idList.size()];
		for(int i = 0; i < idList.size(); i++) {
			selectRowsNew[i] = Integer.parseInt(calIdAndIndexMap.get(idList.get(i)));
		}
		return selectRowsNew;
	}
	
	/**
	 * Returns true when a selected detail row (parent id not "0") has a parent outside the
	 * selection. Example: selecting rows 1 and 2 alone, both under summary row 0, returns true,
	 * and adding row 0 makes it false.
	 */
	private boolean checkExistsOnlyDetail(int[] selectRows, Map<String, String> calIdMap, Map<String, String> calIdAndPidMap){
		List<String> idList = new ArrayList<>(10);
		List<String> detailIdList  =  new ArrayList<>(10);
		for (int rowIndex : selectRows) {
			String calId = calIdMap.get(String.valueOf(rowIndex));
			idList.add(calId);
			String pId = calIdAndPidMap.get(calId);
			if (!"0".equals(pId)) {
				detailIdList.add(calId);
			}
		}
		for(String calId: detailIdList) {
			String pId = calIdAndPidMap.get(calId);
			if(!idList.contains(pId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Drops pending edits of the deleted rows and rebuilds changeColumn from the field keys still
	 * present in the remaining edits, so a column touched only by deleted rows is no longer marked
	 * changed. With no pending edits the cache is left untouched.
	 */
	private void removeChangeData(int[] selectRows, Map<String, String> calIdMap) {
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		Map<String, Map<String, Object>> changeData = (Map<String, Map<String, Object>>) pageCache.get("changeData",
				Map.class);
		if (changeData != null && changeData.size() != 0) {
			for (int index : selectRows) {
				String calId = calIdMap.get(String.valueOf(index));
				changeData.remove(calId);
			}
			Set<String> changeColumn = Sets.newHashSetWithExpectedSize(16);
			for(Map<String, Object> data : changeData.values()) {
				changeColumn.addAll(data.keySet());
			}
			pageCache.put("changeColumn", changeColumn);
			pageCache.put("changeData", changeData);
		}
	}
	
	/**
	 * Rebuilds the index-to-id and id-to-index maps from the surviving rows, numbered from 0, and
	 * writes new sequence labels. Top-level rows get "n" and their details " n.k". mainIndex moves
	 * on after a row without details or after the last detail of its group; comparing against the
	 * group size works because groups are only deleted whole. Example: surviving A (details a1,
	 * a2) and B (no details) get "1", " 1.1", " 1.2", "2". The parent and children maps are not
	 * rewritten here.
	 */
	private void resetCalIdMap(int[] deleteRowIndex, Map<String, String> calIdAndPidMap, Map<String, String> calIdMap, 
			HSASCalListService service, Map<String, List<String>> pidAndCalIdsMap) {
		List<String> list = new ArrayList<>();
		for (Map.Entry<String, String> entry : calIdMap.entrySet()) {
			// A row survives when its old index is not among the deleted ones, and survivors keep
			// calIdMap's iteration order.
			if (!ArrayUtils.contains(deleteRowIndex, Integer.parseInt(entry.getKey()))) {
				list.add(entry.getValue());
			}
		}
		Map<String, String> calIdMapNew = new LinkedHashMap<>(16);
		Map<String, String> calIdAndIndexMap = new LinkedHashMap<>(16);
		Map<Integer, String> indexAndRowseqMapNew = new LinkedHashMap<>(16);
		int index = 0;
		int mainIndex = 1;
		int prorationIndex = 1;
		for (String id : list) {
			calIdMapNew.put(String.valueOf(index), id);
			calIdAndIndexMap.put(id, String.valueOf(index));
			if (!"0".equals(calIdAndPidMap.get(id))) {
				indexAndRowseqMapNew.put(index, (" " + mainIndex + "." + prorationIndex));
				prorationIndex++;
				if(prorationIndex > pidAndCalIdsMap.get(calIdAndPidMap.get(id)).size()) {
					mainIndex++;
				}
			} else {
				indexAndRowseqMapNew.put(index, String.valueOf(mainIndex));
				prorationIndex = 1;
				if(CollectionUtils.isEmpty(pidAndCalIdsMap.get(id))) {
					mainIndex++;
				}
			}
			index++;
		}
		this.resetRowSeqno(indexAndRowseqMapNew);
		service.putCalIdMap(this.getView().getPageId(), calIdMapNew);
		service.putCalIdAndIndexMap(this.getView().getPageId(), calIdAndIndexMap);
	}

	/**
	 * Writes each new label into the rowseq column of the client grid by row index.
	 */
	private void  resetRowSeqno(Map<Integer, String> indexAndRowseqMapNew) {
		IClientViewProxy clientViewProxy = this.getClientService();
		EntryGrid grid = getView().getControl("entryentity");
		String fieldKey = "rowseq";
		for (Map.Entry<Integer, String> entry : indexAndRowseqMapNew.entrySet()) {
			clientViewProxy.setEntryFieldValue(grid, fieldKey, entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Handles a cell edit posted from the client. It records the edit as a pending change,
	 * normalises numeric input, writes the value back to the cell, and for a detail row recomputes
	 * the same column on its summary row.
	 */
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		Object value = e.getValue();
		FieldEdit fieldEdit = (FieldEdit) e.getSource();
		int rowIndex = e.getRowIndex();
		Map<String, String> calIdMap = new HSASCalListService().getCalIdMap(this.getView().getPageId());
		String fieldKey = fieldEdit.getFieldKey();	
		String calId = calIdMap.get(rowIndex + "");
		Map<String, String> calIdAndIndexMap = new HSASCalListService().getCalIdAndIndexMap(this.getView().getPageId());
		Map<String, String> calIdAndPidMap = new HSASCalListService().getCalIdAndPidMap(this.getView().getPageId());
		Map<String, List<String>> pidAndCalIdsMap = new HSASCalListService().getPidAndCalIdsMap(this.getView().getPageId());
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		Map<String, Map<String, Object>> changeData = (Map<String, Map<String, Object>>) pageCache.get("changeData", Map.class);// 单元格变化的数据
		Set<String> changeColumn = (Set<String>) pageCache.get("changeColumn", Set.class);
		HSASCalListHelper helper = new HSASCalListHelper();
		Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(getCalTaskId(), this.getView().getPageId());
		String pid = calIdAndPidMap.get(calId);
		List<String> calTableIds = null;
		if(!SWCStringUtils.equals("0", pid)) {
			calTableIds = pidAndCalIdsMap.get(pid);
		}
		Integer summaryIndex = null;
		if(calIdAndIndexMap.get(pid) != null) {
			summaryIndex = Integer.parseInt(calIdAndIndexMap.get(pid));
		}
		Map<String, Object> rowMap = null;
		if(changeData == null) {
			changeData = new HashMap<>();
		}else {
			rowMap = changeData.get(calId);
		}
		if(rowMap == null) {
			rowMap = Maps.newHashMapWithExpectedSize(16);
		}
		// The posted value is recorded before the normalisation below, so the cache holds what the
		// client sent.
		rowMap.put(fieldKey, value);
		changeData.put(calId, rowMap);
		if(changeColumn == null) {
			changeColumn = new HashSet<>(16);
		}
		changeColumn.add(fieldKey);
		pageCache.put("changeColumn", changeColumn);
		String showType = MapUtils.getString(HSASCalListHelper.findGridItem(gridItemInfo, fieldKey), "showType");
		// An emptied numeric cell becomes "" rather than null. NUM and AMOUNT strings are then
		// parsed, so "12.50" becomes BigDecimal 12.50 and "abc" becomes "".
		if ((SWCShowType.NUM.getCode().equals(showType) 
				|| SWCShowType.AMOUNT.getCode().equals(showType)
				|| SWCShowType.INT.getCode().equals(showType))
				&& value == null) {
			value = "";	
		}
		if ((SWCShowType.NUM.getCode().equals(showType) 
				|| SWCShowType.AMOUNT.getCode().equals(showType)) 
				&& (value instanceof String)) {	
			try {
				value = new BigDecimal((String) value);
			} catch (NumberFormatException e1) {
				value = "";
			}	
		}
		EntryGrid grid = getView().getControl("entryentity");
		IClientViewProxy clientViewProxy = this.getClientService();
		clientViewProxy.setEntryFieldValue(grid, fieldKey, rowIndex, value);
		// The change is already in changeData at this point, so the summary sees the new value.
		// The description column is never summarised.
		if(!"description".equals(fieldKey) && !SWCObjectUtils.isEmpty(calTableIds)) {
			Object summaryValue = calSummaryItemValue(fieldKey, changeData, gridItemInfo, calTableIds, calIdMap, calIdAndIndexMap);
			Map<String, Object> summaryRowMap = changeData.getOrDefault(calIdMap.get(summaryIndex + ""), new HashMap<>(16));
			summaryRowMap.put(fieldKey, summaryValue);
			changeData.put(calIdMap.get(summaryIndex + ""), summaryRowMap);
			clientViewProxy.setEntryFieldValue(grid, fieldKey, summaryIndex ,summaryValue);
		}
		pageCache.put("changeData", changeData);
	}
	
	/**
	 * Computes a summary cell from the detail rows of one group, using the stored row data from
	 * the service and the field's dataType and proratesummarytype. Amount and number fields go
	 * through calResult. Text and date fields take the value of the detail row with the highest
	 * grid index, read from that row's pending edits when it has any and from its stored data
	 * otherwise. Any other dataType gives null.
	 */
	private Object calSummaryItemValue(String fieldKey, Map<String, Map<String, Object>> changeData, 
			Map<String, Map<String, Object>> gridItemInfo, List<String> calTableIds, 
			Map<String, String> calIdMap, Map<String, String> calIdAndIndexMap) {
		Map<String, Map<String, Object>> rowDataMap = new HSASCalListService().getRowDataMap(this.getView().getPageId());
		String dataType = MapUtils.getString(HSASCalListHelper.findGridItem(gridItemInfo, fieldKey), "dataType");
		String proratesummarytype = MapUtils.getString(HSASCalListHelper.findGridItem(gridItemInfo, fieldKey), "proratesummarytype");
		Object result = null;
		Map<String, Object> changeItemData = null;
		List<String> indexList = new ArrayList<>(calTableIds.size());
		for(String caltableId : calTableIds) {
			indexList.add(calIdAndIndexMap.get(caltableId));
		}
		// Indices are strings, so they are sorted numerically; a plain string sort would put "10"
		// before "9".
		Collections.sort(indexList, Comparator.comparingInt(Integer::parseInt));
		switch(dataType) {
		case "amount":
		case "num":
			result = calResult(fieldKey, changeData, calTableIds, rowDataMap, proratesummarytype);
			break;
		case "text":
		case "date":
			Object itemValue = null;
			String index = indexList.get(indexList.size() -1);
			String calId = calIdMap.get(index);
			changeItemData = changeData.getOrDefault(calId, rowDataMap.get(calId));
			if (!SWCObjectUtils.isEmpty(changeItemData)) {
				itemValue = getMapValue(fieldKey, changeItemData);
			}
			if(SWCObjectUtils.isEmpty(itemValue)) {
				break;
			}
			result = itemValue;
			break;
			default:break;
		}
		return result;
	}
	
	/**
	 * Picks the summary rule by proratesummarytype: "1" takes the detail with the earliest
	 * belongstartdate, "2" the latest, and "0" or any other value sums all details.
	 */
	private Object calResult(String fieldKey, Map<String, Map<String, Object>> changeData,List<String> calTableIds, 
			Map<String, Map<String, Object>> rowDataMap, String proratesummarytype) {
		BigDecimal summaryValue = null;
		switch(proratesummarytype) {
		case "0" :summaryValue = sumItemValue(fieldKey, changeData, calTableIds, rowDataMap);
		         break;
		case "1" :summaryValue = getFirstOrLastItemValue(fieldKey, changeData, calTableIds, rowDataMap, true);
		         break;
		case "2" :summaryValue = getFirstOrLastItemValue(fieldKey, changeData, calTableIds, rowDataMap, false);
		         break;
		default :summaryValue = sumItemValue(fieldKey, changeData, calTableIds, rowDataMap);
		         break;
		}
		return summaryValue;
	}
	
	/**
	 * Returns that detail's field value as a BigDecimal, preferring a pending edit of the field
	 * over the stored value. Returns null when no detail has stored data or the value is null or
	 * "".
	 */
	private BigDecimal getFirstOrLastItemValue(String fieldKey, 
			Map<String, Map<String, Object>> changeData,
			List<String> calTableIds, 
			Map<String, Map<String, Object>> rowDataMap, 
			boolean isFirstFag) {
		Map<String, Object> rowData = getFirstOrLastRowData(calTableIds, rowDataMap, isFirstFag);
		if (rowData == null) {
			return null;
		}
		Map<String, Object> changeItemData = changeData.get(rowData.get("id"));
		Object itemValue = null;
		if (!SWCObjectUtils.isEmpty(changeItemData) && changeItemData.containsKey(fieldKey)) {
			itemValue = getMapValue(fieldKey, changeItemData);
		}else if(!SWCObjectUtils.isEmpty(rowData)) {
			itemValue = getMapValue(fieldKey, rowData);
		}
		
		if (null != itemValue && !"".equals(itemValue)) {
			return new BigDecimal(itemValue.toString());
		} else {
			return null;
		}
	}
	
	/**
	 * Picks the detail row with the smallest or largest belongstartdate among rows that have
	 * stored data, comparing dates as strings. Ties keep the earlier row in calTableIds, since
	 * only a strictly smaller or larger date replaces the current pick. Returns null when no
	 * detail has stored data.
	 */
	private Map<String , Object>  getFirstOrLastRowData(List<String> calTableIds,	Map<String, Map<String, Object>> rowDataMap, 
			boolean isFirstFag) {
		String minDate  = null;
		String maxDate  = null;
		Map<String , Object> rowDataMin = null;
		Map<String , Object> rowDataMax = null;
		String belongstartdate = null;
		Map<String , Object> rowData = null;
		for(String calTableId : calTableIds) {
			rowData = rowDataMap.get(calTableId);
			if(rowData == null) {
				continue;
			}else {
				belongstartdate = String.valueOf(rowData.get("belongstartdate"));
			}
			if(minDate == null || belongstartdate.compareTo(minDate) < 0) {
				minDate = belongstartdate;
				rowDataMin = rowData;
			}
			if(maxDate == null || belongstartdate.compareTo(maxDate) > 0) {
				maxDate = belongstartdate;
				rowDataMax = rowData;
			}
		}
		if(isFirstFag) {
			return rowDataMin;
		}else {
			return rowDataMax;
		}
	}
	
	/**
	 * Adds the field over all detail rows, taking a pending edit of the field when present and the
	 * stored value otherwise, and counting null or "" as zero. Example: 100, "" and 50.5 sum to
	 * 150.5. When every value is blank the result is null, not 0, so an all-empty group leaves the
	 * summary empty.
	 */
	private BigDecimal sumItemValue(String fieldKey, Map<String, Map<String, Object>> changeData, 
			List<String> calTableIds, Map<String, Map<String, Object>> rowDataMap) {
		BigDecimal summaryValue = BigDecimal.ZERO;
		boolean isAllNull = true;
		Map<String, Object> changeItemData = null;
		for (String caltableId : calTableIds) {
			changeItemData = changeData.get(caltableId);
			Object itemValue = null;
			if (!SWCObjectUtils.isEmpty(changeItemData) && changeItemData.containsKey(fieldKey)) {
				itemValue = getMapValue(fieldKey, changeItemData);
			}else {
				changeItemData = rowDataMap.get(caltableId);
				if(!SWCObjectUtils.isEmpty(changeItemData)) {
					itemValue = getMapValue(fieldKey, changeItemData);
				}
			} 
			if (null != itemValue && !"".equals(itemValue)) {
				isAllNull = false;
			} else {
				itemValue = 0;
			}
			summaryValue = summaryValue.add(new BigDecimal(itemValue.toString()));
		}
		return isAllNull ? null : summaryValue;
	}

	private Object getMapValue(String fieldKey, Map<String, Object> changeItemData) {
		return changeItemData.get(fieldKey);
	}

	/**
	 * Acts only on Yes. A callback id containing "close" discards the changes and closes the view.
	 * An id starting with "cp" discards the changes and invokes the operation named by the rest of
	 * the id, with afterconfirm set to "true". "donothing_refresh" and "searchfilter" rebuild the
	 * grid.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if(e.getResult() != MessageBoxResult.Yes) {
			return;
		}
		if(e.getCallBackId().indexOf("close") >= 0) {
			this.clearChangeData();
			getView().close();
			return;
		}else if(e.getCallBackId().startsWith("cp")) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("afterconfirm", "true");
			this.clearChangeData();
			String opName = e.getCallBackId().replaceFirst("cp", "");
			this.getView().invokeOperation(opName, operateOption);
			return;
		}
		switch (e.getCallBackId()) {
			case "donothing_refresh":
				rebuildGrid(true, -1);
				break;
			case "searchfilter":
				rebuildGrid(true, -1);
				break;
				default:break;
		}
	}

	@Override
	public  void  closedCallBack(ClosedCallBackEvent e) {
	}
	
	
	/**
	 * Saves only when the page cache holds pending edits; otherwise the user is told there is
	 * nothing to save.
	 */
	private void doSave() {
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		Map<String, Map<String, Object>> changeData = (Map<String, Map<String, Object>>) pageCache.get("changeData", Map.class);// 单元格变化的数据
		if (changeData == null || changeData.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("没有修改的数据，不需要保存！",
					"HSASCalTableList_71", "swc-hsas-formplugin"));
			return;
		}
		doSaveChangeData(changeData);
	}
	
	/**
	 * Sends all pending edits, with the task's currency type, to the service. Each reported error
	 * becomes a message naming the salary file number and item name, and the failed cell's value
	 * is kept in errChangeData, which is the only data handed to resetChangeData. Full success
	 * notifies, rebuilds the grid and refreshes the parent. Success with errors reports a partial
	 * save and refreshes the parent. Failure only shows the error list.
	 */
	private void  doSaveChangeData(Map<String, Map<String, Object>> changeData) {
		HSASCalListService service = new  HSASCalListService();
		int currencyType = service.getCurrencyType(this.getCalTaskId(), getView());
		HSASCalListService calService = new  HSASCalListService();
		CalTableSaveResultInfo resultInfo = calService.saveCalData(changeData, currencyType, this.getCalTaskId() , getView());
		Map<String, Map<String, Object>> errChangeData = new HashMap<>(16);
		List<String> errorList = new ArrayList<>(10);
		if (resultInfo.getErrorMsgList() != null && !resultInfo.getErrorMsgList().isEmpty()) {
			Map<Long, DynamicObject> calObjMap  = null;
			Map<String, Map<String, Object>> gridItemInfo = null;
			calObjMap = getCalObjMap(resultInfo);	
			HSASCalListHelper helper = new HSASCalListHelper();
			gridItemInfo = helper.getGridItemInfo(this.getCalTaskId(), this.getView().getPageId());
			for(Map<String, Object> resultItemMap : resultInfo.getErrorMsgList()) {
				// Error entries carry calId, itemKey and errorMsg. The file number and item name
				// stay empty when the record or grid item is not found.
				long calId = MapUtils.getLongValue(resultItemMap, "calId");
				String itemKey = MapUtils.getString(resultItemMap, "itemKey");
				String errorMsg = MapUtils.getString(resultItemMap, "errorMsg");
				String fileNum = "";
				String itemName  = "";
				DynamicObject dynamicObject = calObjMap.get(calId);
				if(dynamicObject != null) {
					fileNum = dynamicObject.getString("salaryfile.number");
				}
				Map<String, Object> itemMap = gridItemInfo.get(itemKey);
				if(itemMap != null) {
					itemName = MapUtils.getString(itemMap, "name");
				}
				errorList.add(String.format(ResManager.loadKDString("档案编号为%s的核算记录中%s项目%s",
						"HSASCalTableList_72", "swc-hsas-formplugin"), fileNum, itemName, errorMsg));
				String calIdKey = String.valueOf(calId);
				Map<String, Object> dataMap = errChangeData.get(calIdKey);
				if(dataMap == null) {
					dataMap = new HashMap<>();
					errChangeData.put(calIdKey, dataMap);
				}
				dataMap.put(itemKey, changeData.get(calIdKey).get(itemKey));
			}
		}
		resetChangeData(errChangeData);
		if(resultInfo.isSuccess() && errorList.isEmpty()) {
			getView().showSuccessNotification(ResManager.loadKDString("保存成功", 
					"HSASCalTableList_73", "swc-hsas-formplugin"));
			this.rebuildGrid(true, 1);
			refreshParentView();
		}else {
			String message = "";
			if(resultInfo.isSuccess()) {
				message = ResManager.loadKDString("部分保存成功", 
						"HSASCalTableList_74", "swc-hsas-formplugin");
				refreshParentView();
			}else {
				message = ResManager.loadKDString("保存失败", 
						"HSASCalTableList_75", "swc-hsas-formplugin");
			}
			FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("保存核算列表",
					"HSASCalTableList_76", "swc-hsas-formplugin"), message, errorList);	
			this.getView().showForm(parameters);
		}
	}
	
	/**
	 * Runs donothing_refresh on the parent view, if there is one, and pushes that action to the
	 * client.
	 */
	private void refreshParentView(){
		if(this.getView().getParentView()!=null){
			this.getView().getParentView().invokeOperation("donothing_refresh");
			this.getView().sendFormAction(this.getView().getParentView());
		}
	}

	/**
	 * Loads the id and salary file number of each record that failed to save, keyed by id. Returns
	 * an empty map when no error ids are reported.
	 */
	private Map<Long, DynamicObject> getCalObjMap(CalTableSaveResultInfo resultInfo) {
		Map<Long, DynamicObject> calObjMap = new HashMap<>();
		if(resultInfo == null || resultInfo.getErrorIds() == null || resultInfo.getErrorIds().isEmpty()) {
			return calObjMap;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
		QFilter filter = new QFilter("id", "in", resultInfo.getErrorIds());
		DynamicObject[] dynamicObjects = helper.queryOriginalArray("id,salaryfile.number", new QFilter[] {filter});
		for(DynamicObject dynamicObject: dynamicObjects) {
			calObjMap.put(dynamicObject.getLong("id"),dynamicObject);
		}
		return calObjMap;
	}
	
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		String pageId = this.getView().getPageId();
		HSASCalListService calListService = new HSASCalListService();
		calListService.clearCalIdMap(pageId);
		calListService.clearCurrencyList(pageId);
		calListService.clearCalInfoMap(pageId);
		calListService.clearItemProrMap(pageId);
		HSASCalListHelper helper = new HSASCalListHelper();
		helper.clearListEditFlag(this.getCalTaskId(), this.getView().getPageId());
		helper.clearPageGridItemCache(this.getCalTaskId(), this.getView().getPageId());
	}

}
