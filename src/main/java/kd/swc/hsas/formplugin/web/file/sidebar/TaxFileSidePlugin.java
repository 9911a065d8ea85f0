/*
 * Drives a side panel that lists the salary files linked to one tax file and lets the user add,
 * replace or remove such a link. The tax file id arrives as the custom parameter "taxfileid" and
 * is reloaded on demand. showFormView reads the link rows, embeds a single-select list of the
 * linked files in flexlist, and stores that list's page id under "pageids", which every later
 * selection read depends on. New and modify operations open a picker whose close callback checks
 * the picked file's validity period against the tax file and the already linked files, then saves
 * at once or after a Yes confirmation that reads the cached "salaryfile" id. Delete confirms
 * first, then removes the link rows through SalaryTaxFileRelServiceHelper and redraws the panel.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.enums.ResultStatusEnum;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个税档案侧边栏：关联发薪档案列表插件
 */
public class TaxFileSidePlugin extends AbstractFormPlugin {
    /**
     * Receives only the exceptions from parsing the fixed end date and from casting link ids out
     * of JSON.
     */
    private static Log logger = LogFactory.getLog(TaxFileSidePlugin.class);
    /**
     * These three keys serve as the close-callback action ids, as the confirm callback ids and as
     * the toolbar control keys that showFormView disables.
     */
    private static final String TBL_NEW = "tblnew";
    private static final String TBL_MODIFYAFTERAUDIT = "tblmodifyafteraudit";
    private static final String TBL_DELETE = "tbldelete";
    /**
     * Operation keys of the toolbar items, dispatched in beforeDoOperation.
     */
    private static final String DONOTHING_DELETE = "donothing_delete";
    private static final String DONOTHING_NEW = "donothing_new";
    private static final String DONOTHING_MODIFY = "donothing_modify";
    
    /**
     * Container keys: flexlist hosts the embedded salary file list and flexempty hosts the empty
     * page, and showFormView makes exactly one of them visible.
     */
    private static final String FLEX_LIST = "flexlist";
    private static final String FLEX_EMPTY = "flexempty";
    
 
    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks on "toolbarap" become operations that reach beforeDoOperation.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 数据绑定前
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        
        // Each bind starts with the checkbox set to true, so stopped salary files are listed until
        // the user clears it.
        this.getModel().setValue("isshowstoppayroll", Boolean.TRUE);
        
        Boolean isShowStopPayroll = (Boolean)this.getModel().getValue("isshowstoppayroll");
        
        // The null check keeps the unboxing into showFormView's boolean parameter from running on
        // a missing value.
        if (null != isShowStopPayroll) {
            this.showFormView(isShowStopPayroll);
        }
    }
    
    /**
     * 属性值改变
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        
        switch (fieldKey) {
            case "isshowstoppayroll" : {
                // Redraws the list with the new checkbox value, so filtering on paystatus takes
                // effect at once.
                this.showFormView((Boolean)e.getChangeSet()[0].getNewValue());
                break;
            }
            default : {
                break;
            }
        }
    }
    
    /**
     * 操作之前，确认后触发事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the operation key matters here, and keys other than the three handled ones fall
        // through untouched.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // 新增
            case DONOTHING_NEW: {
            	// The picker's result comes back through closedCallBack with TBL_NEW as its action
            	// id.
            	this.showPage("hsas_salaryfilef7", TBL_NEW);
                break;
            }
            // 修改已审定
            case DONOTHING_MODIFY:
                // showPage refuses this case unless a row in the embedded list is selected,
                // because the link to replace is the selected row's.
                this.showPage("hsas_salaryfilef7", TBL_MODIFYAFTERAUDIT);
                break;
            // 删除
            case DONOTHING_DELETE: {
                // Only a confirmation is shown here, and the deletion itself runs in
                // confirmCallBack under TBL_DELETE after a Yes.
                this.operationDelete();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * 关闭回调
     * @param closedCallBackEvent 回调参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only picker closes for new and modify are handled, and any other action id is ignored.
        switch (actionId) {
        	case TBL_NEW:
        	case TBL_MODIFYAFTERAUDIT:
                this.afterCloseReg(closedCallBackEvent, actionId);
                break;
            default:
                break;
        }
    }
    
    /**
     * 弹框确认后回调监听
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The tax file is reloaded on each confirmation, and only its id and person.id are read.
        DynamicObject taxFileData = this.getTaxFileData();
    	String personId = taxFileData.getString("person.id");
    	String taxFileId = taxFileData.getString("id");
        switch (callBackId) {
	        case TBL_NEW:
	        case TBL_MODIFYAFTERAUDIT:
	        	//确认后保存缓存中发薪档案的关联关系
	            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                	// validateDateOverlap cached the picked salary file id under "salaryfile"
                	// before showing the overlap prompt. The entry is removed only after a
                	// successful save, so it stays cached when the save fails.
                	HRPageCache pageCache = new HRPageCache(this.getView());
                	String salaryFileId = pageCache.get("salaryfile", String.class);
                	boolean success = this.addSalaryTaxFileRel(personId, taxFileId, salaryFileId, callBackId);
                	if (success) {
                		pageCache.remove("salaryfile");
                	}
                }
                break;
	        case TBL_DELETE :
	        	if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
	        		List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
                	// Only the first selected key is used, which matches the embedded list being
                	// created with single selection.
                	if (null != salaryFileListSelectData && salaryFileListSelectData.size() > 0 && null != (salaryFileListSelectData.get(0))) {
                		String salaryFileId = String.valueOf(salaryFileListSelectData.get(0));
                		this.deleteSalaryTaxFileRel(personId, taxFileId, salaryFileId);
                	}
                }
	        	break;
            default:break;
        }
    }
    
    /**
     * 窗口关闭后，处理回调数据，并加载目标单据列表
     */
    private void afterCloseReg(ClosedCallBackEvent closedCallBackEvent, String operation) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 处理回调数据
        ListSelectedRowCollection returnDataCollection = null;
        // A picker closed without a choice gives no return data, and the method then stops without
        // saving.
        if (closedCallBackEvent != null) {
            returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        }

        if (returnDataCollection == null) {
            return;
        }
        DynamicObject taxFileData = getTaxFileData();
        String personId = taxFileData.getString("person.id");
        String taxFileId = taxFileData.getString("id");
        // 查询已关联的发薪档案
        DynamicObject[] dynamicObjects = querySalaryListData(taxFileId, personId, operation); 
        this.operationAddOrModify(returnDataCollection, dynamicObjects, operation);

    }
    
    /**
     * 显示空白页面
     */
    private void showEmptyPage() {
    	// Loads hsas_emptypage into the flexempty container, and showFormView calls it each time
    	// no linked file remains visible.
    	IFormView view = this.getView();
    	
    	FormShowParameter showParameter = new FormShowParameter();
    	showParameter.setFormId("hsas_emptypage");
    	showParameter.getOpenStyle().setShowType(ShowType.InContainer);
    	showParameter.getOpenStyle().setTargetKey(FLEX_EMPTY);
    	
    	view.showForm(showParameter);
    }
    
    /**
     * True when at least one linked salary file passes the list filter, including the checkbox.
     * With the checkbox cleared and only files whose paystatus is not "1", the result is false and
     * the empty page appears.
     */
    private boolean isContainData(String personId, String taxFileId) {
    	boolean isContainData = true;
    	
    	DynamicObject[] dynamicObjects = this.querySalaryListData(taxFileId, personId, TBL_NEW);
    	if (ObjectUtils.isEmpty(dynamicObjects)) {
    		isContainData = false;
    	}
    	
    	return isContainData;
    }
    
    /**
     * 删除操作
     */
    private void operationDelete() {
    	// validateIsSelectRow shows its own message when nothing can be deleted, so the method
    	// simply stops.
    	if (!this.validateIsSelectRow()) {
    		return;
    	}
    	
    	DynamicObject taxFileData = this.getTaxFileData();
    	
    	String personId = taxFileData.getString("person.id");
    	String taxFileId = taxFileData.getString("id");
    	validateDeleteRelData(taxFileId, personId);	
    }
    
    private void validateDeleteRelData(String taxFileId, String personId) {
        String message = null;
    	// TBL_DELETE excludes nothing, so relCount is the number of linked files currently visible
    	// under the checkbox. With three visible the generic confirmation is shown, and with
    	// exactly one the existing comment below applies.
    	DynamicObject[] dynamicObjects = this.querySalaryListData(taxFileId, personId, TBL_DELETE); 
    	int relCount = dynamicObjects.length;
    	if (1 != relCount) {
    		message = ResManager.loadKDString("删除选择的1条记录后将无法恢复，确定要删除该记录吗？","TaxFileSidePlugin_4",
    				"swc-hsas-formplugin", new Object[0]);
    		this.validateTip(message, TBL_DELETE);
    		
    		return;
    	}
    	
    	// When exactly one row is shown and its paystatus is "1", the confirmation warns that the
    	// tax file will then have no linked salary file. Otherwise the generic confirmation is shown.
    	String payStatus = dynamicObjects[0].getString("paystatus");
    	if (HRStringUtils.equals("1", payStatus)) {
            message = ResManager.loadKDString(
                    "删除该记录后，当前个税档案将不再关联任何发薪档案，是否继续？","TaxFileSidePlugin_5",
                    "swc-hsas-formplugin", new Object[0]);
            this.validateTip(message, TBL_DELETE);
    	} else {
    		message = ResManager.loadKDString("删除选择的1条记录后将无法恢复，确定要删除该记录吗？","TaxFileSidePlugin_4",
    				"swc-hsas-formplugin", new Object[0]);
    		this.validateTip(message, TBL_DELETE);
    	}
    }
    
    /**
     * 清理缓存
     */
    private void clearPageCache() {
    	// After a delete, an empty visible list means showTargetList will not cache a new page id.
    	// Removing "pageids" makes getSalaryFileListSelectData return null, so validateIsSelectRow
    	// then reports that there is no linked data instead of reading the old list.
    	DynamicObject taxFileData = this.getTaxFileData();
    	String personId = taxFileData.getString("person.id");
    	String taxFileId = taxFileData.getString("id");
    	
    	DynamicObject[] dynamicObjects = this.querySalaryListData(taxFileId, personId, TBL_DELETE);
    	if (null != dynamicObjects && dynamicObjects.length == 0) {
    		HRPageCache pageCache = new HRPageCache(this.getView());
    		pageCache.remove("pageids");
    	}
    }
    
    /**
     * 查询发薪档案列表
     * @param taxFileId 个税档案ID
     * @param personId 人员ID
     * @param operation 操作标识
     * @return
     */
    private DynamicObject[] querySalaryListData(String taxFileId, String personId, String operation) {
    	//重新查询表格数据
    	Boolean isShowStopPayroll = (Boolean)this.getModel().getValue("isshowstoppayroll");
    	// Holds the salary file ids from the link rows, before any checkbox filter.
    	List<Long> ids = this.getSalaryFileIdByRel(taxFileId, personId);
        // Only a modify drops the selected file's id, which keeps the file being replaced out of
        // the overlap check in validateDateOverlap.
        if (!CollectionUtils.isEmpty(ids) && HRStringUtils.equals(TBL_MODIFYAFTERAUDIT, operation)) {
        	//修改已审定的记录，要去除原有已选的数据
        	List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
        	if (null != salaryFileListSelectData && salaryFileListSelectData.size() > 0 && null != (salaryFileListSelectData.get(0))) {
                ids.remove(salaryFileListSelectData.get(0));
        	}
        }
    	// Builds the same filter the embedded list uses: id in the linked ids, plus paystatus "1"
    	// when the checkbox is cleared. The query then returns id, paystatus, bsed and bsled for
    	// each match.
    	QFilter listQFilter = this.getListQFilter("hsas_salaryfileextend", ids, isShowStopPayroll);
    	DynamicObject[] salaryFileObjects = this.queryDynamicObjects("hsas_salaryfile", new QFilter[] {listQFilter});
    	
    	return salaryFileObjects;
    }
    
    /**
     * 查询选中的记录
     * @return List<Object> 选中的id列表
     */
    private List<Object> getSalaryFileListSelectData() {
    	// Returns null when no list page id is cached, an empty list when the list exists but has
    	// no selection, and otherwise the selected primary keys. validateIsSelectRow tells these
    	// three cases apart.
    	List<Object> salaryFiles = null;
    	HRPageCache pageCache = new HRPageCache(this.getView());
    	
    	String pageIds = pageCache.get("pageids", String.class);
    	if (null != pageIds) {
    		salaryFiles = new ArrayList<Object>(10);
    		// Finds the embedded list by the page id that showTargetList stored.
    		IListView view = (IListView)this.getView().getView(pageIds);
    		if (null != view && null != view.getSelectedRows()) {
    			ListSelectedRowCollection selectedRows = view.getSelectedRows();
        		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        		salaryFiles.addAll(Arrays.asList(primaryKeyValues));
    		}
    	}
    	
    	return salaryFiles;
    }
    
    /**
     * 保存列表或修改已生效数据
     * @param returnDataCollection 选中的数据
     * @param salaryFileObjects 发薪档案列表数据
     * @param operation 操作标识
     */
    private void operationAddOrModify(ListSelectedRowCollection returnDataCollection, DynamicObject[] salaryFileObjects, String operation) {
    	// Only the first returned key is used, since the picker is created without multi-select.
    	String salaryFileId = String.valueOf(returnDataCollection.getPrimaryKeyValues()[0]);
    	//判断是否存在于关联列表中，存在提示
    	this.validateDateOverlap(salaryFileId, salaryFileObjects, operation);
    }
    
    /**
     * 保存发薪档案个税档案关联数据
     * @param personId 人员ID
     * @param taxFileId 个税档案ID
     * @param salaryFileId 发薪档案ID
     * @param operation 操作标识
     */
    private boolean addSalaryTaxFileRel(String personId, String taxFileId, String salaryFileId, String operation) {
    	//调用保存/修改接口，成功后刷新发薪档案列表
    	boolean flag = false;
    	// The service receives salaryFile, taxFile and oldRelId. A null oldRelId stands for a new
    	// link, while a modify passes the link id of the selected row so that link is the one
    	// replaced.
    	Map<String, Object> params = new HashMap<String, Object>(16);
    	params.put("salaryFile", salaryFileId);
    	params.put("taxFile", taxFileId);
		if (HRStringUtils.equals(TBL_MODIFYAFTERAUDIT, operation)) {
			//是修改已审定，将要修改的关联ID放入里面，其他按照新增
			List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
			String salaryTaxFileRelId = null;
			if (null != salaryFileListSelectData && salaryFileListSelectData.size() > 0 && null != (salaryFileListSelectData.get(0))) {
				// querySalaryTaxFileRelId returns the matching link ids as a JSON array string.
				salaryTaxFileRelId = this.querySalaryTaxFileRelId(personId, taxFileId, String.valueOf(salaryFileListSelectData.get(0)));
			}
			
			List<Long> idList = null;
			try {
				if (!HRStringUtils.isEmpty(salaryTaxFileRelId)) {
					// Only the first link id in the array is passed, even when several link rows
					// match.
					idList = HRJSONUtils.cast(salaryTaxFileRelId, ArrayList.class, Long.class);
					
					//直接取第一个关联ID
					params.put("oldRelId", idList.get(0));
				} else {
					params.put("oldRelId", null);
				}
			} catch (IOException e) {
				// A cast failure only writes a log entry, and the save then goes ahead with no
				// oldRelId entry in the map.
				logger.error(e);
			}
			
		} else {
			params.put("oldRelId", null);
		}
    	
		// The returned map is read for "success" and "message", and a null or empty map produces
		// the timeout message instead.
		Map<String, Object> salaryTaxFileRelInfo = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(params);
		String message = null;
		
		if (!Objects.isNull(salaryTaxFileRelInfo) && !salaryTaxFileRelInfo.isEmpty()) {
			
			// On success the list is redrawn with the current checkbox, and on failure the
			// service's message appears as an error notification.
			boolean success = (Boolean)salaryTaxFileRelInfo.get("success");
			
			if (success) {
				//重新刷新列表
				flag = true;
				
				Boolean isShowStopPayroll = (Boolean)this.getModel().getValue("isshowstoppayroll");
	    		this.showFormView(isShowStopPayroll);
	    		
			} else {
				message = (String)salaryTaxFileRelInfo.get("message");
		    	this.validateTip(message, null);
			}
			
		} else {
            message = ResManager.loadKDString("网络超时，请间隔一段时间重试。","TaxFileSidePlugin_6",
                    "swc-hsas-formplugin", new Object[0]);
	    	this.validateTip(message, null);
		}  
		
		return flag;
    }
    
    /**
     * 查询发薪档案个税档案关联信息
     * @param personId
     * @param taxFileId
     * @param salaryFileId
     * @return
     */
    private  String querySalaryTaxFileRelId(String personId, String taxFileId, String salaryFileId) {
    	// Selects the link rows that tie this tax file, person and salary file together with
    	// status "C". The ids are serialised as a JSON array string, so a search with no match
    	// still yields a non-empty string holding an empty array.
    	QFilter taxFilefilter = new QFilter("taxfile.id", "=", taxFileId);
    	QFilter personIdFilter = new QFilter("person.id", "=", personId);
    	QFilter salaryFileIdFilter = new QFilter("salaryfile.id", "=", salaryFileId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        
        DynamicObject[] dynamicObjects = this.queryDynamicObjects("hsas_salarytaxfilerel", 
        		new QFilter[]{taxFilefilter, personIdFilter, salaryFileIdFilter, statusFilter});
        
        List<String> salaryTaxFileRelIds = Arrays.asList(dynamicObjects).stream().map(salaryTaxFileRel -> 
    	salaryTaxFileRel.getString("id")).collect(Collectors.toList());

    	return SerializationUtils.toJsonString(salaryTaxFileRelIds);
    }
    
    /**
     * 删除发薪档案个税档案关联信息
     * @param personId 人员ID
     * @param taxFileId 个税档案ID
     * @param salaryFileId 发薪档案ID
     * @return
     */
    private boolean deleteSalaryTaxFileRel(String personId, String taxFileId, String salaryFileId) {
    	
    	boolean flag = false;
    	// Data moves from the link ids as a JSON string, through the public deleteSalaryTaxFileRel
    	// overload, to the service helper.
    	String salaryTaxFileRelId = this.querySalaryTaxFileRelId(personId, taxFileId, salaryFileId);	
    	
    	Map<String, Object> salaryTaxFileRelInfo = this.deleteSalaryTaxFileRel(salaryTaxFileRelId);
    	String message = null;
    	
    	if (!Objects.isNull(salaryTaxFileRelInfo) && !salaryTaxFileRelInfo.isEmpty()) {
    		boolean success = (Boolean)salaryTaxFileRelInfo.get("success");
			if (success) {
				flag = true;
				// The cache is cleared before redrawing, so that showFormView and later selection
				// checks see the current link state.
				this.clearPageCache();
				
				Boolean isShowStopPayroll = (Boolean)this.getModel().getValue("isshowstoppayroll");
	    		this.showFormView(isShowStopPayroll);
	    		
			} else {
				message = (String)salaryTaxFileRelInfo.get("message");
		    	this.validateTip(message, null); 
			}
    	} else {
            message = ResManager.loadKDString("网络超时，请间隔一段时间重试。","TaxFileSidePlugin_6",
                    "swc-hsas-formplugin", new Object[0]);
	    	this.validateTip(message, null);
		} 
    	
    	return flag;
    }
    
    /**
     * 弹出列表
     * @param formId
     */
    private void showPage(String formId, String operation) {
    	//选择也要先校验是否有数据
    	if (HRStringUtils.equals(TBL_MODIFYAFTERAUDIT, operation) && !this.validateIsSelectRow()) {
    		return;
    	}
    	ListShowParameter showListForm = ShowFormHelper.createShowListForm(formId, false);
        showListForm.setCloseCallBack(new CloseCallBack(this, operation));
        DynamicObject taxFileData = this.getTaxFileData();
        String personId = taxFileData.getString("person.id");
        // The picker lists only files of the same person with status "C" and paystatus "1" that
        // are not linked yet, so a file that is already linked cannot be picked a second time.
        QFilter personIdFilter = new QFilter("person.id" , "=", personId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter payStatusFilter = new QFilter("paystatus", "=", "1");
        String taxFileId = taxFileData.getString("id");
        List<Long> salaryFileIdByRelIds = this.getSalaryFileIdByRel(taxFileId, personId);
        QFilter salaryTaxRelFilter = new QFilter("id", "not in", salaryFileIdByRelIds);
        ListFilterParameter filterParams = showListForm.getListFilterParameter();
        filterParams.setQFilters(Arrays.asList(personIdFilter, statusFilter, payStatusFilter, salaryTaxRelFilter));

        this.getView().showForm(showListForm);
    }
    
    /**
     * 查询关联数据
     * @param taxFileId
     * @param personId
     * @return 发薪档案列表
     */
    private List<Long> getSalaryFileIdByRel(String taxFileId, String personId) {
    	// These are link rows of this tax file and person with status "C", and each one
    	// contributes its salaryfile.id.
    	QFilter qFilter = new QFilter("taxfile.id", "=", taxFileId);
        QFilter filter = new QFilter("person.id", "=", personId);
        QFilter statusFilter = new QFilter("status", "=", "C");

        List<Long> ids = this.querySalaryFileIds("hsas_salarytaxfilerel", 
        		new QFilter[] {qFilter, filter, statusFilter});
    	
    	return ids;
    }
    
    /**
     * 判断是否存在选中的行
     * @return boolean 是否存在选中行
     */
    private boolean validateIsSelectRow() {
    	// Null from getSalaryFileListSelectData means no list was ever shown and yields the
    	// no-linked-data error. An empty list yields a tip asking for a selection, and both cases
    	// return false.
    	boolean flag = false;
    	
    	List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
    	String message = null;
        if (null != salaryFileListSelectData) {
        	if (salaryFileListSelectData.isEmpty()) {
        		message = ResManager.loadKDString("请选择要执行的数据。","TaxFileSidePlugin_1",
        				"swc-hsas-formplugin", new Object[0]);
            	this.getView().showTipNotification(message);
            	return flag;
        	}
        } else {
        	message = ResManager.loadKDString("该个税档案没有关联发薪档案数据。","TaxFileSidePlugin_3",
        			"swc-hsas-formplugin", new Object[0]);
        	this.validateTip(message, null);
        	return flag;
        }
    	
    	flag = true;
    	
    	return flag;
    }
    
    /**
     * 显示个税档案关联信息列表
     */
    private void showFormView(boolean isShowStopPayroll) {
    	//按照个税档案和人员，在列表展示绑定发薪档案
    	
    	DynamicObject taxFileData = this.getTaxFileData();
    	// The tax file id and person id together select the link rows.
    	String taxFileId = taxFileData.getString("id");
    	String personId = taxFileData.getString("person.id");
    	
    	// These ids are not yet filtered by the checkbox, and showTargetList applies that filter
    	// through getListQFilter.
    	List<Long> salaryFileIds = this.getSalaryFileIdByRel(taxFileId, personId);
    	this.showTargetList("hsas_salaryfileextend", salaryFileIds, isShowStopPayroll);
    	
    	IFormView view = this.getView();
        
    	//个税档案状态为E时不可操作
        String taxFileStatus = (String)view.getFormShowParameter().getCustomParam("status");
        // The status custom parameter "E" disables all three toolbar controls, and this method
        // never enables them again.
        if (HRStringUtils.equals("E", taxFileStatus)) {
            view.setEnable(Boolean.FALSE, TBL_DELETE, TBL_NEW ,TBL_MODIFYAFTERAUDIT);
        }
    	
        // Only one container is visible at a time, and the empty page is loaded again each time
        // the list turns out empty.
        if (this.isContainData(personId, taxFileId)) {
        	view.setVisible(Boolean.FALSE, FLEX_EMPTY);
    		view.setVisible(Boolean.TRUE, FLEX_LIST);
        } else {
        	this.showEmptyPage();
        	
    		view.setVisible(Boolean.FALSE, FLEX_LIST);
    		view.setVisible(Boolean.TRUE, FLEX_EMPTY);
        }
    }
    
    /**
     * 展示表格
     * @param pageNumber 形态标识
     */
    private void showTargetList(String pageNumber, List<Long> ids, boolean isShowStopPayroll){
        IFormView view = this.getView();
        // With no linked ids the method returns before caching a page id, so "pageids" keeps
        // whatever value it had before.
        if (HRStringUtils.isEmpty(pageNumber) || null == ids || ids.isEmpty()) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_LIST);
        // The files are rendered through hsbp_nosearch_list with the given bill form, and single
        // selection keeps the later first-key reads tied to one row.
        showParameter.setFormId("hsbp_nosearch_list");
        showParameter.setBillFormId(pageNumber);
        showParameter.setMultiSelect(false);
        showParameter.setLookUp(false);
        showParameter.setCustomParam("nofilter", Boolean.TRUE);
        
        // 设置过滤条件
        QFilter qFilter = this.getListQFilter(pageNumber, ids, isShowStopPayroll);
        if (null != qFilter) {
	        ListFilterParameter filterParams = showParameter.getListFilterParameter();
	        filterParams.setQFilters(Collections.singletonList(qFilter));
        }
        
        HRPageCache pageCache = new HRPageCache(view);
        // Each redraw replaces the cached page id, so selection reads always use the latest
        // embedded list.
        pageCache.put("pageids", showParameter.getPageId());
        
        view.showForm(showParameter);
    }
    
    /**
     * 获取列表表格过滤条件
     * @param pageNumber 形态标识
     * @return 条件对象
     */
    private QFilter getListQFilter(String pageNumber, List<Long> ids, boolean isShowStopPayroll) {
    	QFilter qFilter = null;
    	// Only hsas_salaryfileextend yields a filter, and for any other form id the result is null
    	// and showTargetList sets no filter.
    	switch (pageNumber) {
	    	case "hsas_salaryfileextend":
	    		qFilter = new QFilter("id", "in", ids);
	    		if (!isShowStopPayroll) {
	    			QFilter filter = new QFilter("paystatus", "=", "1");
	    			qFilter = qFilter.and(filter);
	    		}
	    		break;
	    	default :
	    		break;
    	}
    	
    	return qFilter;
    }
    
    /**
     * 验证日期是否重叠
     * @param salaryFileId 选中的发薪档案ID
     * @param salaryFileDyObjs 表格中已存在的发薪档案
	 * @param operation 操作标识
     * @return boolean 是否校验通过（不重叠）
     */
    private boolean validateDateOverlap(String salaryFileId, DynamicObject[] salaryFileDyObjs, String operation) {
    	// Looks up the picked file's validity period, checks it against the tax file, then against
    	// the linked files, and either saves or asks for confirmation.
    	QFilter qFilter = new QFilter("id", "=", salaryFileId);
    	
    	DynamicObject salaryFileObj = this.queryDynamicObjects("hsas_salaryfile", new QFilter[] {qFilter})[0];
    	
    	Date maxDate = null;
		try {
			// A missing bsled end is set to this far end date, so open-ended periods compare as
			// running past any real date.
			maxDate = HRDateTimeUtils.parseDate("2199-12-31");
		} catch (ParseException e) {
			logger.error(e);
		}
		//发薪档案有效期
		Date selectSalaryFileBred = salaryFileObj.getDate("bsed");
    	Date selectSalaryFileBrled = (salaryFileObj.getDate("bsled") == null) ? (maxDate) : (salaryFileObj.getDate("bsled"));
    	
    	DynamicObject taxFileData = this.getTaxFileData();
    	String taxFileId = taxFileData.getString("id");
    	
    	QFilter filter = new QFilter("id", "=", taxFileId);
    	
    	DynamicObject taxFileDyObj = this.queryDynamicObjects("itc_taxfile", new QFilter[] {filter})[0];
    	//个税档案有效期
    	Date currentTaxFileBred = taxFileDyObj.getDate("bsed");
    	Date currentTaxFileBrled = (taxFileDyObj.getDate("bsled") == null) ? (maxDate) : (taxFileDyObj.getDate("bsled"));
    	
    	String message = null;
    	
    	//增加限制，发薪档案必须在个税档案的生效期间范围内
    	boolean isBredAfterBxed = selectSalaryFileBred.before(currentTaxFileBrled) && selectSalaryFileBrled.after(currentTaxFileBred);
    	
    	if (!isBredAfterBxed) {
    		message = ResManager.loadKDString("当前个税业务档案生效时间段内，没有有效的个人发薪档案。","TaxFileSidePlugin_2",
    				"swc-hsas-formplugin", new Object[0]);
        	this.validateTip(message, null);
        	return false;
    	}
    	
    	// 如果发薪档案已经存在，则系统提示存在同一时间点下关联的发薪档案已经存在，是否要增加新的发薪档案？
		// 如果用户依然要新增发薪档案的关联数据，则直接保存关联关系信息
    	
    	boolean flag = true;
    	// Each visible linked file is checked with the same strict test, and the loop stops at the
    	// first overlap it finds.
    	if (!ObjectUtils.isEmpty(salaryFileDyObjs)) {
    		for (DynamicObject dynamicObject : salaryFileDyObjs) {
    			Date bredDate = dynamicObject.getDate("bsed");
    			Date brledDate = dynamicObject.getDate("bsled");
    			brledDate = brledDate == null ? maxDate: brledDate;
    			if (selectSalaryFileBred.before(brledDate) && selectSalaryFileBrled.after(bredDate)) {
    				flag = false;
    				break;
    			}
    		}
    		
    		if (!flag) {
    			// The cached id lets confirmCallBack save after a Yes, and the operation passed as
    			// callback id tells it whether this is a new link or a modify.
    			HRPageCache pageCache = new HRPageCache(this.getView());
            	pageCache.put("salaryfile", salaryFileId);
    			message = ResManager.loadKDString("同一时间点下关联的发薪档案已经存在，是否要增加新的发薪档案？","TaxFileSidePlugin_0",
    					"swc-hsas-formplugin", new Object[0]);
            	this.validateTip(message, operation);
    			return flag;
    		}
    	}
    	
    	// A direct save happens here only when no linked row overlaps the picked file. In the overlap case,
    	// saving waits for the user's Yes in confirmCallBack.
    	String personId = taxFileData.getString("person.id");
    	this.addSalaryTaxFileRel(personId, taxFileId, salaryFileId, operation);
    	
    	return flag;
    }
    
    /**
     * 查询动态实体
     * @param pageNumber
     * @param qFilters
     * @return
     */
    private DynamicObject[] queryDynamicObjects(String pageNumber, QFilter[] qFilters) {
    	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
    	// The query loads only id, paystatus, bsed and bsled, and callers read no other fields. It
    	// serves hsas_salaryfile, itc_taxfile and hsas_salarytaxfilerel.
    	DynamicObject[] dynamicObjects = serviceHelper.query("id,paystatus,bsed,bsled", qFilters);
    	
    	return dynamicObjects;
    }
    
    private List<Long> querySalaryFileIds(String pageNumber, QFilter[] qFilters) {
    	List<Long> ids = null;
    	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
    	// Full link rows are loaded, and each row adds its salaryfile.id to the list, keeping
    	// duplicates.
    	DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilters);
    	if (null != dynamicObjects) {
    		ids = new ArrayList<Long>(10);
    		for (DynamicObject dynamicObject : dynamicObjects) {
    			ids.add(dynamicObject.getLong("salaryfile.id"));
    		}
    	}
    	
    	return ids;
    }
    
    /**
     * 获取个税档案信息
     * @return
     */
    private DynamicObject getTaxFileData() {
    	IFormView view = this.getView();
    	// The tax file id comes from the custom parameter "taxfileid", and only id and person.id
    	// are loaded.
    	String taxfileId = (String)view.getFormShowParameter().getCustomParam("taxfileid");
    	
    	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
    	QFilter qFilter = new QFilter("id", "=", taxfileId);
    	
    	return serviceHelper.queryOne("id,person.id", qFilter);
    }
    
    /**
     * 校验提示
     * @param message 提示信息
     * @param callBackId 确认回调标识，为空时仅显示错误提示
     */
    private void validateTip(String message, String callBackId) {
    	IFormView view = this.getView();
    	
    	// A non-null id shows an OK/Cancel confirm whose answer reaches confirmCallBack under that
    	// id. A null id shows a plain error notification with no follow-up.
    	if (null != callBackId) {
    		view.showConfirm(String.format(message), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(callBackId, this));
    	} else {
    		view.showErrorNotification(message);
    	}
    }
    
    /**
     * 删除选中的发薪档案个税档案关联数据
     * @param ids 发薪档案个税档案关联ID
     * @return 删除结果
     */
    public Map<String, Object> deleteSalaryTaxFileRel(String ids)  {
    	
    	// An empty argument returns an error result map at once, which the private
    	// deleteSalaryTaxFileRel shows as its message.
    	if (SWCStringUtils.isEmpty(ids)) {
    		String msg = ResManager.loadKDString("参数为空。","TaxFileSidePlugin_7",
    				"swc-hsas-formplugin", new Object[0]);
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
    	
        try {
            // The JSON array is cast to Long ids, and a parse failure returns a "parameter not
            // conforming" error map. The service result is turned into a map that callers read for
            // "success" and "message".
            List<Long> idList = SWCJSONUtils.cast(ids, ArrayList.class, Long.class);
            return SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRel(idList).toMap(false);
        } catch (IOException e) {
            String msg = ResManager.loadKDString("参数不符合规范。","TaxFileSidePlugin_8",
            		"swc-hsas-formplugin", new Object[0]);
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        
    }
    
}
