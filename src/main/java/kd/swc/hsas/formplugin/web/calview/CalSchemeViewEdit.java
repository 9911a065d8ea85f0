/*
 * Edit-form plugin for a calculation scheme view: a header record plus an entry grid with one row
 * per salary item or fixed field, each row holding display, width, colour, freeze and sort
 * settings. Toolbar clicks reach itemClick, which either edits the grid rows in place or opens
 * modal dialogs; closedCallBack applies each dialog's return data through CalSchemeViewHelper.
 * Setting a view as shared or default first asks for confirmation in confirmCallBack, and after a
 * successful save afterDoOperation runs the same helper writes, inside one transaction when both
 * flags are set. beforeBindData stores the list page's id as grandParentPageId in the page cache;
 * that page's change description is read and cleared through this id, and the page is refreshed
 * after default changes. For a saved record with no existing lock, beforeBindData takes a modify
 * mutex, and pageRelease releases it.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.io.IOException;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.vo.CalViewEntryInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 方案视图
 */
public class CalSchemeViewEdit extends SWCDataBaseEdit{
	
    /**
     * Logs failures inside the save transactions and when a mutex object cannot be closed.
     */
    private static final Log logger = LogFactory.getLog(CalSchemeViewEdit.class);
	
	/**
	 * Key of the entry grid that holds one row per column of the view; every toolbar action and
	 * dialog callback works on this entity.
	 */
	private static final String COLUMN_ENTRY_ENTITY = "columnentryentity";
	private static final String COLUMN_WIDTH = "columnwidth";
	private static final String DISPLAY = "isdisplay";
	/**
	 * Per-row frozen flag; propertyChanged keeps the frozen rows as one unbroken block starting at
	 * row 0.
	 */
	private static final String ISFREEZE_COLUMN = "isfreezecolumn";
    /**
     * fieldkey value that marks a row bound to a salary item rather than a fixed field, and also
     * the name of that row's salary item reference.
     */
    private static final String SALARYITEM = "salaryitem";
    /**
     * Display cell of each row; beforeBindData fills it with a glyph and then styles it with the
     * row's colour number.
     */
    private static final String COLOR = "color";
    /**
     * Row reference to a colour record whose number field gives the grid style; when it is null
     * the code uses #333333.
     */
    private static final String CALCOLOR = "calcolor";
    private static final String UPADVCONBAR = "upadvconbar";
    private static final String DOWNADVCONBAR = "downadvconbar";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this plugin.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String ISDEFAULT = "isdefault";
    private static final String ISSHARE = "isshare";
    /**
     * Page-cache key for the primary key this page locked; pageRelease reads it to decide whether
     * a lock must be released.
     */
    private static final String PKID = "pkid";
	
    public CalSchemeViewEdit() {
	}
    
    @Override
	public void click(EventObject evt) {
        super.click(evt);
        // Only the buttposition button is handled here; the work goes to
        // CalSchemeViewHelper.dealSearchInfo, which gets the whole view.
        Control control = (Control) evt.getSource();
        // 获取事件源标识
        String key = control.getKey();
        if("buttposition".equals(key)){
    		CalSchemeViewHelper helper = new CalSchemeViewHelper();
    		helper.dealSearchInfo(getView());
        }
	}
    
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
        // Selected rows come from the client grid state, not from the model, and the array may be
        // empty; handlers that use it check this through checkIsSelect.
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
    	int[] rowIndexs = proxy.getEntryState(COLUMN_ENTRY_ENTITY).getSelectedRows();
        String controlKey = evt.getItemKey();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(COLUMN_ENTRY_ENTITY);
        // Unknown item keys fall through to default and do nothing. Width, colour, move and sort
        // only open dialogs, and their results are applied later in closedCallBack.
        switch (controlKey) {
            case "topadvconbar":
            	setTop(rowIndexs,entryEntity);
                break;
            case "bottomadvconbar":
            	setBottom(rowIndexs,entryEntity);
                break;
            case "displayadvconbar":
            	setShow(rowIndexs,entryEntity);
            	break;
            case "hideadvconbar":
            	setHide(rowIndexs,entryEntity);
            	break;
            case "widthadvconbar":
            	setColumnWidth(rowIndexs,entryEntity);
            	break;
            case "colouradvconbar":
            	setColor(rowIndexs);
            	break;
            case "freezeadvconbar":
            	setFreeze(rowIndexs,entryEntity);
            	break;
            case "moveadvconbar": 
            	setMove(rowIndexs);
            	break;
            case UPADVCONBAR:
            	rowMoved(UPADVCONBAR);
            	break;
            case DOWNADVCONBAR:
            	rowMoved(DOWNADVCONBAR);
            	break;
            case "sortcolumnadvconbar":	
            	setColumnSort();
                break;
            case "barsetdefault":	
            	setDefaultView();
                break;
            case "barsetshare":	
            	setShareView();
                break;
            default:
                break;
        }
	
	}

    /**
	 * 设为共享
	 */
    private void setShareView() {
    	// With no permission, only an error is shown. If the view is already shared, a tip is
    	// shown. Otherwise a confirmation opens, and the change itself runs in confirmCallBack
    	// under setshareview_confirmcallback.
    	CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
    	// 校验是否有操作权限
		boolean checkSharePerm = calSchemeViewHelper.checkSharePerm();
		if(!checkSharePerm) {
			getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CalSchemeViewEdit_14", SWC_HSAS_FORMPLUGIN, new Object[] {}));
			return;
		}
		DynamicObject dynamicObject = getModel().getDataEntity();
		boolean ishare = (boolean)dynamicObject.getBoolean(ISSHARE);
		if(ishare) {
			getView().showTipNotification(ResManager.loadKDString("当前方案已是共享方案", "CalSchemeViewEdit_3", SWC_HSAS_FORMPLUGIN, new Object[] {}));
		}else {
			getView().showConfirm(ResManager.loadKDString("将选中的方案设置为共享方案（其他用户可以复制这条方案作为自己的方案），是否继续？",
				"CalSchemeViewEdit_4", SWC_HSAS_FORMPLUGIN, new Object[] {}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setshareview_confirmcallback"));
		}
	}
    
    /**
	 * 设为默认
	 */
    private void setDefaultView() {
    	// Same pattern as setShareView. The confirmation id setdefaultview_confirmcallback makes
    	// confirmCallBack check the list page's change description before it applies the default.
    	CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
    	// 校验是否有操作权限
    	boolean checkDefaultPerm = calSchemeViewHelper.checkDefaultPerm();
		if(!checkDefaultPerm) {
			getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CalSchemeViewEdit_14", SWC_HSAS_FORMPLUGIN, new Object[] {}));
			return;
		}
		DynamicObject dynamicObject = getModel().getDataEntity();
		boolean isdefault = (boolean)dynamicObject.getBoolean(ISDEFAULT);
		if(isdefault) {
			getView().showTipNotification(ResManager.loadKDString("当前方案已经是默认方案", "CalSchemeViewEdit_1", SWC_HSAS_FORMPLUGIN, new Object[] {}));
		}else {
			getView().showConfirm(ResManager.loadKDString("是否将当前选中方案设置为默认方案？设为默认方案后，核算任务列表会立刻使用当前显示方案",
					"CalSchemeViewEdit_2", SWC_HSAS_FORMPLUGIN, new Object[] {}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setdefaultview_confirmcallback"));
		}
		
	}
    
    /**
     * 分类字段排序对话框
     */
    private void setColumnSort() {
    	// The sort dialog's return map is handled in closedCallBack under callbacksortcolumn, the
    	// one callback there that does not use the selected rows.
    	FormShowParameter showParameter = new FormShowParameter();
    	//设置弹出动态表单的标识。
    	showParameter.setFormId("hsas_calviewsortcolumn");
    	//设置弹出页面的打开方式。
    	showParameter.getOpenStyle().setShowType(ShowType.Modal);
    	//设置关闭回调。
    	CloseCallBack closeCallBack = new CloseCallBack(this, "callbacksortcolumn");
    	showParameter.setCloseCallBack(closeCallBack);
    	//【show方法中会打开视图】
    	getView().showForm(showParameter);
	}

    /**分录上移下移
     * @param key upadvconbar上移 downadvconbar下移
     */
    public void rowMoved(String key) {
		// Both branches change only the rows' frozen flags, not their order, and then the grid
		// colours are rebuilt through rebuildColor.
		DynamicObjectCollection doc = getModel().getEntryEntity(COLUMN_ENTRY_ENTITY);
		if(doc != null && !doc.isEmpty()) {
			if(UPADVCONBAR.equals(key)){
				// The up branch needs a current row; with none the index is below zero and the
				// method returns before the recolour at its end.
				int firstIndex = getModel().getEntryCurrentRowIndex(COLUMN_ENTRY_ENTITY);
				if(firstIndex < 0) {
					return;
				}
				// Up branch: finds the last row whose entry property at ordinal 5 is true and
				// freezes rows 0 up to it. If no row matches, size stays -1 and no row is changed.
				int size = -1;
				for(int i = 0;i < doc.size(); i++) {
					DynamicObject obj = (DynamicObject) doc.get(i);
					if(Boolean.TRUE.equals(obj.get(5))) {
						size = i;
					}
				}
				// Writes happen between beginInit and endInit, and the changed cells are then
				// pushed to the client one by one with updateView. Example: if ordinal 5 is true
				// on rows 1 and 3, size is 3 and rows 0 to 3 become frozen.
				getModel().beginInit();
				for(int i = 0; i <= size; i++) {
					if(Boolean.FALSE.equals(getModel().getValue(ISFREEZE_COLUMN,i))) {
						getModel().setValue(ISFREEZE_COLUMN, Boolean.TRUE, i);
					}
				}
				getModel().endInit();
				for(int i = 0; i <= size; i++) {
					getView().updateView(ISFREEZE_COLUMN, i);
				}
			}else if(DOWNADVCONBAR.equals(key)) {
				// The loop scans from the end toward the start, so firstIndex ends as the lowest
				// index whose ordinal-5 value is false, or 0 if none is false. Example: 6 rows
				// with false at 2 and 4 give firstIndex 2, so rows 5, 4 and 3 are unfrozen and
				// rows 5 to 2 are refreshed.
				int firstIndex = 0;
				int size = doc.size();
				for(int i = size - 1;i >= 0; i--) {
					DynamicObject obj = (DynamicObject)doc.get(i);
					if(Boolean.FALSE.equals(obj.get(5))){
						firstIndex = i ;
					}
				}
				getModel().beginInit();
				for(int i = size - 1; i > firstIndex; i--) {
					if(Boolean.TRUE.equals(getModel().getValue(ISFREEZE_COLUMN,i))) {
						getModel().setValue(ISFREEZE_COLUMN, Boolean.FALSE, i);
					}
				}
				getModel().endInit();
				for(int i = size - 1; i >= firstIndex; i--) {
					getView().updateView(ISFREEZE_COLUMN, i);
				}
			}
		}
		// Reached for both keys, even with an empty grid, unless the up branch returned early;
		// colours are rebuilt from the entries as they now stand.
		DynamicObjectCollection entryEntityEnd = getModel().getEntryEntity(COLUMN_ENTRY_ENTITY);
		CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
		calViewHelper.rebuildColor(entryEntityEnd,getView());
	}
    
    /**
     * 移动(同步)对话框
     * @param rowIndexs
     */
	private void setMove(int[] rowIndexs) {
		// Move needs exactly one selected row. The dialog result is applied to the rows that are
		// selected when the dialog closes.
		boolean selectFlag = checkIsSelect(rowIndexs);
		if(!selectFlag) {
			return;
		}
		if(rowIndexs.length>1) {
        	getView().showTipNotification(ResManager.loadKDString("只能选择一条记录","CalSchemeViewEdit_5",SWC_HSAS_FORMPLUGIN,new Object[0]));
            return;	
		}
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹出动态表单的标识。
        showParameter.setFormId("hsas_calcolumnmove");
        //设置弹出页面的打开方式。
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置关闭回调。
        CloseCallBack closeCallBack = new CloseCallBack(this, "callbackmovesync");
        showParameter.setCloseCallBack(closeCallBack);
        //【show方法中会打开视图】
    	getView().showForm(showParameter);
	}
	
	/**
	 * 从头到当前行位置冻结
	 * @param rowIndexs
	 * @param entryEntity 
	 */
	private void setFreeze(int[] rowIndexs, DynamicObjectCollection entryEntity) {
		boolean selectFlag = checkIsSelect(rowIndexs);
		if(!selectFlag) {
			return;
		}
		if(rowIndexs.length>1) {
        	getView().showTipNotification(ResManager.loadKDString("只能选择一条记录","CalSchemeViewEdit_5",SWC_HSAS_FORMPLUGIN,new Object[0]));
            return;	
		}
		IClientViewProxy clientService = (IClientViewProxy)getView().getService(IClientViewProxy.class);
		// Rows 0 up to the selected row are set frozen, and later rows keep their flag, so this
		// only extends the frozen block. Example: a selection at row 2 freezes rows 0, 1 and 2.
		// Values are set on the entries directly, and the whole grid is refreshed afterwards.
		for(int i = 0; i < entryEntity.size(); i++) {
			DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
			if(i <= rowIndexs[0]) {
				dynamicObject.set(ISFREEZE_COLUMN, 1);
			}
			//重新设置颜色样式
			DynamicObject colorDynamicObject = dynamicObject.getDynamicObject(CALCOLOR);
			String colorNumber = colorDynamicObject == null ? "#333333" : colorDynamicObject.getString("number");
			SWCGridUtils.setGridStyle(clientService, COLUMN_ENTRY_ENTITY, i, COLOR, colorNumber);
		}
		getView().updateView(COLUMN_ENTRY_ENTITY);
		getView().showSuccessNotification(ResManager.loadKDString("设置成功","CalSchemeViewEdit_6",SWC_HSAS_FORMPLUGIN,new Object[0]));
	}
	
	/**
	 * 选择颜色对话框
	 * @param rowIndexs
	 */
	private void setColor(int[] rowIndexs) {
		// Any number of rows may be selected; callbackcoloursync applies the chosen colour to the
		// selection as it stands when the dialog closes.
		boolean selectFlag = checkIsSelect(rowIndexs);
		if(!selectFlag) {
			return;
		}
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹出动态表单的标识。
        showParameter.setFormId("hsas_calcolorconfirm");
        //设置弹出页面的打开方式。
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置关闭回调。
        CloseCallBack closeCallBack = new CloseCallBack(this, "callbackcoloursync");
        showParameter.setCloseCallBack(closeCallBack);
        //【show方法中会打开视图】
    	getView().showForm(showParameter);
	}
	
	/**
	 * 设置列宽对话框
	 * @param rowIndexs
	 * @param entryEntity 
	 */
	private void setColumnWidth(int[] rowIndexs, DynamicObjectCollection entryEntity) {
		boolean selectFlag = checkIsSelect(rowIndexs);
		if(!selectFlag) {
			return;
		}
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹出动态表单的标识。
        showParameter.setFormId("hsas_calcolumnwidth");
        //设置弹出页面的打开方式。
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // With exactly one row selected, the dialog is pre-filled with that row's current width;
        // with several rows no width is passed.
        if(rowIndexs.length == 1) {
        	DynamicObject dynamicObject = entryEntity.get(rowIndexs[0]);
        	int columnWidthNum = dynamicObject.getInt(COLUMN_WIDTH);
        	showParameter.setCustomParam("columnwidthnum", columnWidthNum);
        }
        //设置关闭回调。
        CloseCallBack closeCallBack = new CloseCallBack(this, "callbackwidthsync");
        showParameter.setCloseCallBack(closeCallBack);
        //【show方法中会打开视图】
    	getView().showForm(showParameter);
	}
	
	/**
	 * 字段隐藏
	 * @param rowIndexs
	 * @param entryEntity 
	 */
	private void setHide(int[] rowIndexs, DynamicObjectCollection entryEntity) {
		boolean selectFlag = checkIsSelect(rowIndexs);
		if(!selectFlag) {
			return;
		}
		// Sets the display flag to 0 on each selected row. The indexes must be valid positions in
		// the entry collection.
		for(int i = 0; i < rowIndexs.length; i++) {
			int rowIndex = rowIndexs[i];
			DynamicObject dynamicObject = entryEntity.get(rowIndex);
			dynamicObject.set(DISPLAY, 0);
		}
		rebuildColorAndUpdateView();
	}
	
	/**
	 * 字段显示
	 * @param rowIndexs
	 * @param entryEntity 
	 */
	private void setShow(int[] rowIndexs, DynamicObjectCollection entryEntity) {
		boolean selectFlag = checkIsSelect(rowIndexs);
		if(!selectFlag) {
			return;
		}
		// Mirrors setHide with display flag 1; both end in rebuildColorAndUpdateView, which
		// recolours and refreshes the whole grid.
		for(int i = 0; i < rowIndexs.length; i++) {
			int rowIndex = rowIndexs[i];
			DynamicObject dynamicObject = entryEntity.get(rowIndex);
			dynamicObject.set(DISPLAY, 1);
		}
		rebuildColorAndUpdateView();
	}
	
	/**
	 * 移到底部
	 * @param rowIndexs
	 * @param entryEntity 
	 */
	private void setBottom(int[] rowIndexs, DynamicObjectCollection entryEntity) {
		boolean selectFlag = checkIsSelect(rowIndexs);
		if(!selectFlag) {
			return;
		}
		int rowCount = getModel().getEntryRowCount(COLUMN_ENTRY_ENTITY);
		int length = rowIndexs.length;
		if(length != rowCount) {//判断不是全选
			//移到底部之前，找到选中行后面第一条未冻结的数据，将选中的行设为未冻结
			boolean flag = false;
			// The loop starts at the last index in the selection array. If that index is already
			// the last row, or every row after it is frozen, the loop reaches rowCount - 1 and the
			// method returns without moving anything.
			for(int i = rowIndexs[rowIndexs.length-1];i < rowCount; i++) {
				if(i == rowCount - 1) {
					return;
				}
				DynamicObject dy = entryEntity.get(i+1);
				flag = dy.getBoolean(ISFREEZE_COLUMN);
				if(flag == false) {
					for(int j = 0; j < rowIndexs.length; j++) {
						int rowIndex = rowIndexs[j];
						DynamicObject dynamicObject = entryEntity.get(rowIndex);
						dynamicObject.set(ISFREEZE_COLUMN, flag);
					}
					break;
				}
			}
		}
		CalSchemeViewHelper helper = new CalSchemeViewHelper();
		// The caller's array is sorted in place. The clone keeps the ascending order used for the
		// helper call and for the new selection.
		Arrays.sort(rowIndexs);
        // 有序目标行
        final int[] sortSelectedRows = rowIndexs.clone();
        //已经在底部了
        if(sortSelectedRows[sortSelectedRows.length - 1] == (rowCount - 1)) {
        	return;
        }
        // The index array from moveIndexDown is passed to setColumnInfo together with the client
        // proxy, and the grid is then refreshed as a whole.
        int[] downIndexs = helper.moveIndexDown(sortSelectedRows,rowCount);
        IClientViewProxy clientService = (IClientViewProxy)getView().getService(IClientViewProxy.class);
		helper.setColumnInfo(entryEntity,downIndexs,clientService);
        getView().updateView(COLUMN_ENTRY_ENTITY);
        // The new selection shifts each index by the gap between the highest selected index and
        // the last row. Example: 10 rows with selection {2, 5} give downNum = 10 - 5 - 1 = 4, so
        // rows 6 and 9 are selected and row 6 is focused.
        int downNum = rowCount - sortSelectedRows[sortSelectedRows.length - 1] - 1;
        int[] indexs = new int[sortSelectedRows.length];
        for (int i = 0; i <= sortSelectedRows.length - 1; i++) {
        	indexs[i] = sortSelectedRows[i] + downNum;
        }
        EntryGrid grid = getView().getControl(COLUMN_ENTRY_ENTITY);
        grid.selectRows(indexs, indexs[0]);
	}

	/**
	 * 移到顶部
	 * @param rowIndexs
	 * @param entryEntity 
	 */
	private void setTop(int[] rowIndexs, DynamicObjectCollection entryEntity) {
		boolean selectFlag = checkIsSelect(rowIndexs);
		if(!selectFlag) {
			return;
		}
		//移到顶部之前，选中行前面有冻结的数据时，要给选中的列也加上冻结
		boolean flag = false;
		// Scans the rows before the first selected index. At the first frozen one, every selected
		// row is frozen too, so columns moved to the top join the frozen block.
		for(int i = 0;i < rowIndexs[0]; i++) {
			DynamicObject dy = entryEntity.get(i);
			flag = dy.getBoolean(ISFREEZE_COLUMN);
			if(flag == true) {
				for(int j = 0; j < rowIndexs.length; j++) {
					int rowIndex = rowIndexs[j];
					DynamicObject dynamicObject = entryEntity.get(rowIndex);
					dynamicObject.set(ISFREEZE_COLUMN, flag);
				}
				break;
			}
		}
		CalSchemeViewHelper helper = new CalSchemeViewHelper();
		Arrays.sort(rowIndexs);
        // 有序目标行
        final int[] sortSelectedRows = rowIndexs.clone();
        //已经在顶部了
        if(sortSelectedRows[0] == 0) {
        	return;
        }
		int rowCount = getModel().getEntryRowCount(COLUMN_ENTRY_ENTITY);
		int[] upIndexs = helper.moveIndexUp(sortSelectedRows,rowCount);
		IClientViewProxy clientService = (IClientViewProxy)getView().getService(IClientViewProxy.class);
		helper.setColumnInfo(entryEntity,upIndexs,clientService);
		getView().updateView(COLUMN_ENTRY_ENTITY);
        int[] indexs = new int[sortSelectedRows.length];
        for (int i = 0; i <= sortSelectedRows.length - 1; i++) {
        	// The new selection shifts the sorted indexes so the smallest becomes 0 and the gaps
        	// stay the same. Example: {3, 5, 6} becomes {0, 2, 3}.
        	indexs[i] = sortSelectedRows[i] - sortSelectedRows[0];
        }
        EntryGrid grid = getView().getControl(COLUMN_ENTRY_ENTITY);
        grid.selectRows(indexs, indexs[0]);
 	}

	/**
	 * 检测有没有选中行
	 * @param rowIndexs
	 * @return
	 */
	private boolean checkIsSelect(int[] rowIndexs) {
		// An empty selection shows a tip and returns false, and every caller then returns at once.
		if(rowIndexs.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据","CalSchemeViewEdit_7",SWC_HSAS_FORMPLUGIN,new Object[0]));
			return false;
		}
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		// Item clicks from advcontoolbarap and the default and share bar items go to itemClick;
		// the buttposition button goes to click.
		super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
        addItemClickListeners("barsetdefault");
        addItemClickListeners("barsetshare");
        addClickListeners("buttposition");
	}
	
	/**
	 * 创建新方案时插入薪酬项目字段
	 */
	@Override
    public void afterCreateNewData(EventObject e)  {
		// Builds the rows of a new view in one batch: one row per salary item from the helper,
		// then the fixed columns from getLastColumnList.
		IFormView view = this.getView();
		CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
		DynamicObject[] salaryItemDynamicObject = calSchemeViewHelper.getSalaryItemInfo(view);
		DynamicObject calSchemeColor = calSchemeViewHelper.getCalSchemeColorInfo();
		// The colour record's id becomes the colour of every generated row; a null record from the
		// helper would throw here.
		Long colorId = calSchemeColor.getLong("id");
		TableValueSetter vs = calSchemeViewHelper.initCalShcemeViewEntryEntity(colorId);
		DynamicObject calView = this.getModel().getDataEntity();
		// The current user is set as the owner of the new view.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		//优先取本页面参数中的任务id，没有则取父页面参数中的任务id
		Long originCalTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
		// getParentView() is called whatever the form's own parameter holds, so this form needs a
		// parent view. The task id comes from this form's calTaskId when present, and from the
		// parent's otherwise.
		Long parentCalTaskId = (Long)this.getView().getParentView().getFormShowParameter().getCustomParam("calTaskId");
		Long calTaskId = (Long) Optional.ofNullable(originCalTaskId).orElseGet(() -> parentCalTaskId);
		// The task's calculation rule and rule version are copied to the header; if no task is
		// found, both stay unset.
		DynamicObject dy = helper.queryOne(calTaskId);
		if(dy != null) {
			DynamicObject calruleDy = dy.getDynamicObject("calrule");
			DynamicObject calruleVDy = dy.getDynamicObject("calrulev");
			calView.set("calrule", calruleDy);
			calView.set("calrulev", calruleVDy);
		}
		calView.set("owner", userId);
		if(salaryItemDynamicObject != null && salaryItemDynamicObject.length > 0) {
			//设置薪酬项目的部分数据
			for(int i = 0;i < salaryItemDynamicObject.length;i++) {
				DynamicObject dynamicObject = salaryItemDynamicObject[i];
				String salaryItemName = dynamicObject.getString("name");
				Long salaryItemId = (Long)dynamicObject.getLong("id");
				DynamicObject salaryitemtype = dynamicObject.getDynamicObject("salaryitemtype");
				String salaryItemTypeName = salaryitemtype.getString("name");
				// Positions match the fixed-field rows below: name, type, colour glyph, frozen 0,
				// width 120, sort "0", sort priority "0", display 1, fieldkey salaryitem, colour
				// id and salary item id. The item's salaryitemtype must not be null.
				vs.addRow(new Object[]{salaryItemName,salaryItemTypeName,"■",0,120,"0","0",1,SALARYITEM,colorId,salaryItemId});
			}
		}
		//设置固定字段的数据并创建
		List<CalViewEntryInfo> descList = calSchemeViewHelper.getLastColumnList(colorId);
		for(CalViewEntryInfo calViewEntryInfo:descList) {
			vs.addRow(new Object[]{calViewEntryInfo.getFieldname(),calViewEntryInfo.getType(),calViewEntryInfo.getColor(),
				calViewEntryInfo.getIsfreezecolumn(), calViewEntryInfo.getColumnwidth(),calViewEntryInfo.getSort(),calViewEntryInfo.getSortpriority(),
				calViewEntryInfo.getIsdisplay(),calViewEntryInfo.getFieldkey(),calViewEntryInfo.getCalcolor(),calViewEntryInfo.getSalaryitem()});
		}
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// All rows are created in init mode, and then the grid is refreshed once.
		model.beginInit();
		model.batchCreateNewEntryRow("columnentryentity", vs);
		model.endInit();
		view.updateView("columnentryentity");

    }
	
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
       	// Selected rows are read when the dialog closes, so width, colour and move settings apply
       	// to the selection at that moment.
       	IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
    	int[] rowIndexs = proxy.getEntryState(COLUMN_ENTRY_ENTITY).getSelectedRows();
        //取得弹出页面（SubFormPlugin）返回的数据
        @SuppressWarnings("unchecked")
		Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // A dialog that closes without return data changes nothing.
        if(returnData == null) {
        	return;
        }
        IFormView view = this.getView();
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        //获取从弹出界面返回的标识
        String actId = closedCallBackEvent.getActionId();
        // Action ids match the CloseCallBack ids set in setColumnWidth, setColor, setMove and
        // setColumnSort; other ids are ignored.
        switch(actId){
            case "callbackwidthsync":
            	calSchemeViewHelper.setCalSchemeViewColumnWidth(returnData,rowIndexs,view);
            break;
            case "callbackcoloursync":
            	calSchemeViewHelper.setCalSchemeViewColor(returnData,rowIndexs,view);
            break;
            case "callbackmovesync":
            	calSchemeViewHelper.setCalSchemeViewMove(returnData,rowIndexs,view);
           	break;
            case "callbacksortcolumn":
            	calSchemeViewHelper.setCalSchemeViewSortColumn(returnData,view);
            break;
        }
    }
    
    @Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes result is acted on; any other result leaves the view unchanged.
        if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
        	String callBackId = messageBoxClosedEvent.getCallBackId();
        	switch(callBackId) {
        		case "setshareview_confirmcallback":
        			setShareViewConfirm();
        			break;
        		case "setdefaultview_confirmcallback":
        			// A change description from the list page longer than eight characters opens a
        			// second confirmation, isdatachange_confirmcallback. An empty, null or shorter
        			// one applies the default directly.
        			String changeDesc = getChangeDesc();
        			if(changeDesc != null && !changeDesc.isEmpty() && changeDesc.length() > 8) {
        				CalSchemeViewHelper helper = new CalSchemeViewHelper();
        				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isdatachange_confirmcallback");
        				helper.showDataChangeInfo(confirmCallBacks,changeDesc,this.getView());
        			}else {
        				setDefaultViewConfirm();
        			}
        			break;
        		case "isdatachange_confirmcallback":
        			setDefaultViewConfirm();
        			break;
        		// Reached from the dialog that beforeDoOperation opens. Save runs again with
        		// confirm set to true, so beforeDoOperation lets it through this time.
        		case "isdatachange_saveconfirmcallback":
        			OperateOption operateOption = OperateOption.create();
        			//已确认，保存时不再弹出确认提示
        			operateOption.setVariableValue("confirm", "true");
        			getView().invokeOperation("save",operateOption);
        			break;
        	}
        }
	}
	
    private void saveShareView() {
    	// Called from dealSaveOperation after a successful save; it writes the share state through
    	// the helper inside a required transaction.
    	DynamicObject dynamicObject = getModel().getDataEntity();
    	CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(COLUMN_ENTRY_ENTITY);
        // An exception marks the transaction for rollback, is logged and is rethrown.
        TXHandle txHandle = TX.required();
        try{
        	calSchemeViewHelper.setCalViewToShare(dynamicObject,entryEntity);
        }
        catch (Exception e)
        {
            txHandle.markRollback();
            logger.error(e);
            throw e;
        }
        finally {
            txHandle.close();
        }
    }
	
    private void saveDefaultView() {
    	// The list page's change description is cleared first. The helper then applies the default
    	// for this rule, rule version and user, using this view's id.
    	clearChangeDesc();
    	DynamicObject dynamicObject = getModel().getDataEntity();
    	Long calRuleId = dynamicObject.getLong("calrule.id");
		Long calRuleVId = dynamicObject.getLong("calrulev.id");
		Long selectId = dynamicObject.getLong("id");
		long userId = Long.parseLong(RequestContext.get().getUserId());
		CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
		calSchemeViewHelper.dealDefaultViewCommonInfo(calRuleId,calRuleVId,userId,selectId);
    }
    
    /**
     * Applies sharing right after confirmation, outside a transaction. It then marks the model
     * unchanged and returns the form to view mode with setFormStatus(true, false).
     */
    private void setShareViewConfirm() {
    	DynamicObject dynamicObject = getModel().getDataEntity();
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(COLUMN_ENTRY_ENTITY);
    	calSchemeViewHelper.setCalViewToShare(dynamicObject,entryEntity);
        getView().updateView(ISSHARE);
        getModel().setDataChanged(false);
        getView().showSuccessNotification(ResManager.loadKDString("设置成功", "CalSchemeViewEdit_9", SWC_HSAS_FORMPLUGIN, new Object[] {}));
        setFormStatus(true,false);
	}
	
    private void setDefaultViewConfirm() {
    	DynamicObject dynamicObject = getModel().getDataEntity();
    	// The default flag is set on the entity as the string "1" before the helper updates the
    	// default records for this rule, version and user.
    	dynamicObject.set("isdefault", "1");
		Long calRuleId = dynamicObject.getLong("calrule.id");
		Long calRuleVId = dynamicObject.getLong("calrulev.id");
		Long selectId = dynamicObject.getLong("id");
		long userId = Long.parseLong(RequestContext.get().getUserId());
		CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
		calSchemeViewHelper.dealDefaultViewCommonInfo(calRuleId,calRuleVId,userId,selectId);
        getView().updateView(ISDEFAULT);
        getModel().setDataChanged(false);
        getView().showSuccessNotification(ResManager.loadKDString("设置成功", "CalSchemeViewEdit_9", SWC_HSAS_FORMPLUGIN, new Object[] {}));
        setFormStatus(true,false);
        // After the helper call succeeds, the list page's change description is cleared and the
        // task list is refreshed.
        clearChangeDesc();
        refreshPage();
	}

    /**
	 * 清除列表页面缓存的变化明细
	 */
	private void clearChangeDesc() {
		// The list page is found through the grandParentPageId stored by getParentPageId; if that
		// page is gone, nothing is cleared.
		SWCPageCache pageCache = new SWCPageCache(getView());
		String grandParentPageId = pageCache.get("grandParentPageId", String.class);
		IFormView grandParentView = getView().getView(grandParentPageId);
		if (grandParentView != null) {
			SWCPageCache  grandParentPageCache = new SWCPageCache(grandParentView);
			grandParentPageCache.put("changeDesc", "");
		}
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if(propertyName.equals(ISFREEZE_COLUMN)) {
        	ChangeData[] changeData = e.getChangeSet();
        	// The cast expects the new value to be a non-null Boolean.
        	boolean newValue = (Boolean)changeData[0].getNewValue();
    		DynamicObjectCollection entryEntity = getModel().getEntryEntity(COLUMN_ENTRY_ENTITY);
        	int[] rowIndexs = {changeData[0].getRowIndex()};
        	// Freezing a row freezes every row before the changed row, and unfreezing
        	// unfreezes every row after it. This keeps frozen columns one block at the start. Only
        	// the first change is read.
        	if(newValue) {
        		// Example: freezing row 3 freezes rows 0 to 2; unfreezing row 3 in a 6-row grid
        		// unfreezes rows 5 and 4.
        		for(int i = 0; i < rowIndexs [0]; i++) {
        			DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
        			dynamicObject.set(ISFREEZE_COLUMN, newValue);
        		}
        	}else {
        		for(int i = entryEntity.size() - 1; i > rowIndexs [0]; i--) {
        			DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
        			dynamicObject.set(ISFREEZE_COLUMN, newValue);
        		}
        	}
    		// The entries were set directly, so colours are rebuilt for all rows and the grid is
    		// refreshed.
    		CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
    		calSchemeViewHelper.rebuildColor(entryEntity,getView());
	        getView().updateView(COLUMN_ENTRY_ENTITY);
        }
    }

	/**
	 * 弹出是否保存当前修改的确认框
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// A save without the confirm variable on a default view is cancelled when the list page's
		// change description is longer than eight characters. The confirmation that opens instead
		// runs save again with confirm set.
		FormOperate formOperate = (FormOperate)args.getSource();
		String opKey = formOperate.getOperateKey();
		//已设置确认标识时，直接保存不提示
		if("save".equals(opKey) && !formOperate.getOption().tryGetVariableValue("confirm", new RefObject<>())) {
			//判断当前方案是否是默认方案
			DynamicObject dynamicObject = getModel().getDataEntity();
    		boolean isdefault = (boolean)dynamicObject.getBoolean(ISDEFAULT);
    		if(isdefault) {
    			//列表页面变化列明细
    			String changeDesc = getChangeDesc();
    			if(changeDesc != null && !changeDesc.isEmpty() && changeDesc.length() > 8) {
    				CalSchemeViewHelper helper = new CalSchemeViewHelper();
    				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isdatachange_saveconfirmcallback");
    				helper.showDataChangeInfo(confirmCallBacks, changeDesc, getView());
    				args.setCancel(true);
    			}
    		}
		}
	}
	
	 /**
	 * 获取明细字符串
	 */
	private String getChangeDesc() {
		// Returns the changeDesc cached on the list page, or an empty string when that page cannot
		// be found. Callers also check for null.
		SWCPageCache pageCache = new SWCPageCache(getView());
		String grandParentPageId = pageCache.get("grandParentPageId", String.class);
		IFormView grandParentView = getView().getView(grandParentPageId);
		if (grandParentView != null) {
			SWCPageCache  grandParentPageCache = new SWCPageCache(grandParentView);
			String changeDesc = grandParentPageCache.get("changeDesc", String.class);
			return changeDesc;
		}
		return "";
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String opKey = formOperate.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// A successful save runs the share and default writes. A modify operation, whatever its
		// result, switches the form to edit mode.
		if(operationResult != null && operationResult.isSuccess() && "save".equals(opKey)) {
			dealSaveOperation();
        }else if("modify".equals(opKey)) {
        	setFormStatus(false, true);
        }
	}
    
	private void dealSaveOperation() {
		DynamicObject dynamicObject = getModel().getDataEntity();
		boolean isshare = (boolean)dynamicObject.getBoolean(ISSHARE);
		boolean isdefault = (boolean)dynamicObject.getBoolean(ISDEFAULT);
		//默认方案和共享方案同时为是
		if(isshare && isdefault) {
			TXHandle txHandle = TX.required();
			try{
				saveShareView();
				saveDefaultView();
			}			
			catch (Exception e)
	        {
	            txHandle.markRollback();
	            logger.error(e);
	            throw e;
	        }
			finally {
	            txHandle.close();
	        }
			// The task list is refreshed only when the default flag is set; sharing alone does not
			// refresh it.
			refreshPage();
		}else if(isshare){
			saveShareView();
		}else if(isdefault){
			saveDefaultView();
			refreshPage();
		}
		// Every path returns the form to view mode, clears the search box and marks the model
		// unchanged.
		setFormStatus(true,false);
		getView().getModel().setValue("searchcontent", null);
		getModel().setDataChanged(false);
	}
	
	/**
	 * 控制页面上按钮的显示状态
	 * @param flag1
	 * @param flag2
	 */
	private void setFormStatus(boolean flag1,boolean flag2) {
		// flag1 shows the view-mode buttons (modify, set default, set share). flag2 shows save and
		// enables the header fields, the grid toolbar items, the search controls and the grid.
		getView().setVisible(flag1, "bar_modify");
		getView().setVisible(flag1, "barsetdefault");
		getView().setVisible(flag1, "barsetshare");
		
		getView().setVisible(flag2,"bar_save");
		getView().setEnable(flag2, "name","number","description");
		getView().setEnable(flag2, "freezeadvconbar","colouradvconbar","widthadvconbar","sortcolumnadvconbar","displayadvconbar","hideadvconbar","topadvconbar","upadvconbar","moveadvconbar","downadvconbar","bottomadvconbar","searchcontent","buttposition");
        getView().setEnable(flag2,COLUMN_ENTRY_ENTITY);
        // The default and share checkboxes are disabled in every state, so they change only
        // through the bar items and save paths in this plugin.
        getView().setEnable(Boolean.FALSE,"isdefault","isshare");
	}
	
	/**
	 * 刷新上一个核算任务列表界面
	 */
	private void refreshPage() {
		// Does nothing when the list page id is missing or that page no longer exists.
		SWCPageCache pageCache = new SWCPageCache(getView());
		String grandParentPageId = pageCache.get("grandParentPageId", String.class);
		IFormView grandParentView = getView().getView(grandParentPageId);
		if (grandParentView != null) {
			// isclearentryState goes into the parent view's cache, not the grandparent's. The
			// parent's getDataChanged button and the grandparent's refresh button are then clicked
			// in code, and sendFormAction carries the grandparent's updates to the client.
			SWCPageCache  grandParentPageCache = new SWCPageCache(getView().getParentView());
			grandParentPageCache.put("isclearentryState", "true");
			//调用动态表单的父页面控件，调用parentView
			Button getDataChanged = getView().getParentView().getControl("getDataChanged");
			if(getDataChanged != null) {
				//模拟按键被点击
				getDataChanged.click();
			}
			Button  btnRefresh = grandParentView.getControl("refresh");
			if (btnRefresh != null) {
				btnRefresh.click();
			}
			getView().sendFormAction(grandParentView);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Before the grid is shown, each row's name, type and colour cell are recomputed. Fixed
		// fields take their name and type from the helper maps by fieldkey. Salary item rows take
		// both from the referenced item and have their sort and sort priority cells disabled.
		IDataModel model = this.getView().getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity(COLUMN_ENTRY_ENTITY);
		HSASCalListHelper calListHelper = new HSASCalListHelper();
		Map<String, String> fixColumnMap = calListHelper.getFixColumnMap();
		CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
		Map<String, String> fixTypeMap = calViewHelper.getFieldType();
		IClientViewProxy clientService = (IClientViewProxy)getView().getService(IClientViewProxy.class);
		for(int i = 0;i < entryEntity.size();i++) {
			DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
			DynamicObject calcolorDynamicObject = dynamicObject.getDynamicObject(CALCOLOR);
			String colorNumber = "";
			//如果字段对应的颜色number为空，默认为#333333
			if(calcolorDynamicObject == null){
				colorNumber = "#333333";
			}else {
				colorNumber = calcolorDynamicObject.getString("number");
			}
			String fieldKey = dynamicObject.getString("fieldkey");
			//固定字段对应的字段名称,固定字段类型设置
			String fieldName = fixColumnMap.get(fieldKey);
			String fieldType = "";
			if(!SALARYITEM.equals(fieldKey)) {
				fieldType = fixTypeMap.get(fieldKey);
				fieldName = fixColumnMap.get(fieldKey);
			}else {//薪酬项目的字段名称,薪酬项目类型,方案排序选项不可操作设置
				DynamicObject salaryItem = dynamicObject.getDynamicObject(SALARYITEM);
				// A salary item row with no item keeps the fixed-column map's value for salaryitem
				// as its name, if there is one, and an empty type.
				if(salaryItem != null) {
					fieldName = salaryItem.getString("name");
					DynamicObject itemType = salaryItem.getDynamicObject("salaryitemtype");
					fieldType = itemType.getString("name");
					getView().setEnable(Boolean.FALSE, i, "sort");
					getView().setEnable(Boolean.FALSE, i, "sortpriority");
				}
			}
			dynamicObject.set("fieldname",fieldName);
			dynamicObject.set("type",fieldType);
			dynamicObject.set(COLOR,"■");
			SWCGridUtils.setGridStyle(clientService, COLUMN_ENTRY_ENTITY, i, COLOR, colorNumber);
		}
                 
		// Unsaved records (id 0) take no lock. Otherwise mutextLock returns any lock info that
		// already existed, and setFormStatusByOperation uses it to disable the modify and flag
		// buttons.
		long id = model.getDataEntity().getLong("id");
		Map<String, String> mutextLock = null;
		if (id != 0) {
			mutextLock = mutextLock();
		}
		//设置界面状态
		setFormStatusByOperation(model,mutextLock);
        getModel().setDataChanged(false);
        // Caches the list page id that refreshPage, getChangeDesc and clearChangeDesc rely on.
        getParentPageId();
        boolean issysdefault = (boolean)getModel().getDataEntity().getBoolean("issysdefault");
        if(issysdefault) {
        	getView().showTipNotification(ResManager.loadKDString("系统自动创建的默认方案，仅可查看，不能修改", "CalSchemeViewEdit_17", SWC_HSAS_FORMPLUGIN, new Object[] {}));
        }
	}
	
	private void setFormStatusByOperation(IDataModel model, Map<String, String> mutextLock) {
		// EDIT and ADDNEW open the form editable, except that system default views stay read-only
		// in EDIT. VIEW shows the mode buttons only for views that are not system defaults.
		OperationStatus status = getView().getFormShowParameter().getStatus();
		if(OperationStatus.EDIT.equals(status)){
			DynamicObject dataEntity = model.getDataEntity();
			boolean issysdefault = (boolean) dataEntity.getBoolean("issysdefault");
			if(issysdefault) {
				setFormStatus(false,false);
			}else {
				setFormStatus(false,true);
			}
		}else if(OperationStatus.ADDNEW.equals(status)){
			setFormStatus(false,true);
		}else if(OperationStatus.VIEW.equals(status)) {
			DynamicObject dataEntity = model.getDataEntity();
			boolean issysdefault = (boolean) dataEntity.getBoolean("issysdefault");
			if(issysdefault) {
				setFormStatus(false,false);
				// A non-empty map means a lock already existed before this page tried to lock,
				// even one held by the same user, so the mode buttons are disabled.
				if(null != mutextLock && !mutextLock.isEmpty()) {
					getView().setEnable(Boolean.FALSE, "bar_modify","barsetdefault","barsetshare");
				}
			}else {
				setFormStatus(true,false);
				if(null != mutextLock && !mutextLock.isEmpty()) {
					getView().setEnable(Boolean.FALSE, "bar_modify","barsetdefault","barsetshare");
				}
			}
			// Needs a parent view; when the parent's entity is hsas_calviewapprovebill, the mode
			// buttons are hidden.
			String entityId = getView().getParentView().getEntityId();
			if("hsas_calviewapprovebill".equals(entityId)) {
				getView().setVisible(Boolean.FALSE, "bar_modify","barsetdefault","barsetshare");
			}
		}
		
	}

	/**
	 * 获取父页面的PageId，用于刷新页面
	 */
	private void getParentPageId() {
		IFormView parentView = getView().getParentView();
		if (parentView != null) {
			String grandParentPageId = "";
			// From hsas_caltablelist, the parent is itself the list page, so its own page id is
			// stored; from any other parent, the parent's parent page id is stored. Empty ids are
			// not cached.
			String formId = parentView.getFormShowParameter().getFormId();
			//从核算任务列表过来的取pageId，否则取父pageId
			if ("hsas_caltablelist".equals(formId)) {
				grandParentPageId = parentView.getFormShowParameter().getPageId();
			}else {
				grandParentPageId = parentView.getFormShowParameter().getParentPageId();
			}
			if(SWCStringUtils.isNotEmpty(grandParentPageId)) {
				SWCPageCache pageCache = new SWCPageCache(getView());
				pageCache.put("grandParentPageId", grandParentPageId);
			}
		}
	}
	
	@Override
    public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel dataModel = this.getModel();
		DynamicObjectCollection calruleItemEntryColl = dataModel.getEntryEntity(COLUMN_ENTRY_ENTITY);
		// Renumbers seq from 1 in collection order, for example 1, 2, 3 for three rows. It then
		// clears the changed flag so the renumbering does not count as an edit.
		int i = 1;
		//设置方案视图的序号
		for (DynamicObject dynamicObject : calruleItemEntryColl) {
			dynamicObject.set("seq", i);
			i++;
		}
		this.getModel().setDataChanged(false);
	}
	
	/**
	 * 重新构建颜色
	 */
	private void rebuildColorAndUpdateView() {
		// Shared by setHide and setShow: reapplies colours from the current entries and refreshes
		// the grid.
		DynamicObjectCollection entryEntityEnd = getModel().getEntryEntity(COLUMN_ENTRY_ENTITY);
		CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
		calViewHelper.rebuildColor(entryEntityEnd,getView());
		getView().updateView(COLUMN_ENTRY_ENTITY);
	}

	/**
	 *  页面释放
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Removes the cached list page id. If this page recorded a locked pkid, the modify lock
		// for this entity is released and the mutex closed; a failure to close is only logged.
		getPageCache().remove("grandParentPageId");
		String pkId = getPageCache().get(PKID);
		if (!SWCStringUtils.isEmpty(pkId)) {
			String entityId = getView().getEntityId();
			DataMutex dataMutex = DataMutex.create();
			try {
				//释放锁
				dataMutex.release(pkId, entityId, "modify");
			} finally {
				try {
					//关闭互斥对象
					dataMutex.close();
				} catch (IOException ioException) {
					logger.error(ioException);
				}
			}
		}
	}
	
	/**
	 * 一个人正在编辑时，不允许其他人也进去编辑
	 */
	private Map<String, String> mutextLock() {
		// If a modify lock already exists, its holder is reported and no new lock is taken.
		// Otherwise this page takes the lock and records the pkid and a firstlock marker in the
		// page cache. The return value is the lock info found before any new lock, null or empty
		// when there was none.
		String entityId = getView().getEntityId();
		String pkId = getModel().getDataEntity().getString("id");
		String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
		DataMutex dataMutex = DataMutex.create();
		// 获取锁信息
		Map<String, String> lockInfo = getMutexLockInfo(entityId, pkId, groupId, dataMutex);
		if (null != lockInfo && !lockInfo.isEmpty()) {
			showMutexNotification(lockInfo);
		} else {
			getPageCache().put(PKID, pkId);
			addMutexLock(entityId, pkId, groupId, dataMutex);
			getPageCache().put("lock", "firstlock");
		}
		// The mutex object is closed on both paths, while the lock stays until pageRelease
		// releases it.
		try {
			dataMutex.close();
		} catch (IOException e) {
			logger.error(e);
		}
		return lockInfo;
	}

	private void showMutexNotification(Map<String, String> lockInfo) {
		// No tip is shown when the holder is the current user and this page's cache holds
		// firstlock. Otherwise a tip appears only for a modify lock: it names the holder, or uses
		// a generic text when the name is empty, and is skipped when no user info is found.
		String userId = lockInfo.get("userid");
		String operateKey = lockInfo.get("opkey");
		String loginUserid = RequestContext.get().getUserId();
		//当前登陆用户为锁住的用户，且是第一次锁，则不提示不能修改
		if (SWCStringUtils.equals(userId, loginUserid)) {
			 String lock = getPageCache().get("lock");
			 if("firstlock".equals(lock)) {
				 return;
			 }
		}
		if (!SWCStringUtils.isEmpty(userId) && SWCStringUtils.equals(operateKey, "modify")) {
			// The stored user id must parse as a long.
			Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
			if (null != userInfo) {				
				String userName = (String) userInfo.get("name");
				if (!SWCStringUtils.isEmpty(userName)) {
					getView().showTipNotification(userName + ResManager.loadKDString("正在编辑该记录，当前无法进行修改。", "CalSchemeViewEdit_15",
							SWC_HSAS_FORMPLUGIN, new Object[] {}));
				} else {
					getView().showTipNotification(ResManager.loadKDString("网络互斥检测出有人正在编辑该记录，当前无法进行修改。", "CalSchemeViewEdit_16",
							SWC_HSAS_FORMPLUGIN, new Object[] {}));
				}
			}
		}
	}
	
	private void addMutexLock(String entityId, String pkId, String groupId, DataMutex dataMutex) {
		dataMutex.require(pkId, groupId, entityId, "modify");
	}

	private Map<String, String> getMutexLockInfo(String entityId, String pkId, String groupId, DataMutex dataMutex) {
		return dataMutex.getLockInfo(pkId, groupId, entityId);
	}
}
