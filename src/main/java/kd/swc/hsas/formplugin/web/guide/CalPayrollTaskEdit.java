/*
 * Drives the edit form of a payroll calculation task, keeping a chain of dependent fields in step
 * as the user fills it in. Choosing a period category, then a payroll group, then a group version
 * cascades into calculation rule, frequency, period type, period, the salary date range and the
 * dates derived from its end date. The end date in turn picks the calculation-rule and pay-subject
 * versions. Page-cache keys carry flags between events: empty-version warnings for the F7 pickers,
 * the partial-modify state with its baseline rule version, and a no-persons mark. Save and modify
 * are guarded by an add-person progress cache entry and a data-mutex lock, and successful saves
 * and deletes add or remove rows in hsas_caltablemutex.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.enums.AfterCalEnum;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;

/**
 * 薪资核算任务编辑
 */
public class CalPayrollTaskEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
	/**
	 * Only used by getDataMutexLock to record a failure while closing the DataMutex; that
	 * exception is logged and otherwise swallowed.
	 */
	private static final Log logger = LogFactory.getLog(CalPayrollTaskEdit.class);
	/**
	 * Page-cache key holding, as a string, the primary key of the rule version the task had when
	 * setPartModifyPage ran; isCalRuleVChanged compares the current version against it.
	 */
	private static final String CAL_RULEV_OLD_STR = "calrulevoldstr";
	/**
	 * Page-cache key set to "true" by setPartModifyPage. The copy and new operations re-enable the
	 * locked fields and remove it, and checkCalRuleVChanged only flags a rule-version change while
	 * it is "true".
	 */
	private static final String IS_PART_MODIFY = "partmodify";
	private static final String IS_COPY_OPERATION = "copy_operation";
	/**
	 * Action id of the close callback for the list that clickCalRule opens, matched in
	 * closedCallBack. Its text equals IS_PART_MODIFY, but one is a callback id and the other a
	 * page-cache key, so the two stores never meet.
	 */
	private static final String ACTION_CALRULE_F7 = "partmodify";
	/**
	 * Page-cache flag that setCalRuleV sets to "true" when no rule version is effective by the end
	 * date; beforeF7Select then cancels an F7 click on calrulev. Every caller resets it to "false"
	 * before a new lookup.
	 */
	private static final String IS_CALRULEV_F7_NULL = "isCalRuleVF7Null";
	/**
	 * Same role as IS_CALRULEV_F7_NULL for the pay-subject version: written "true" by
	 * setPaySubjectV when nothing matches, reset to "false" before each lookup, and read in
	 * beforeF7Select.
	 */
	private static final String IS_PAYSUBJECTV_F7_NULL = "isPaySubjectVF7Null";
	/**
	 * Written only by queryCalPersonNumAndMark when the stored task has no calculation persons.
	 * checkAllowModify tests only whether the key is present, not its value, before counting
	 * calculation-table rows.
	 */
	private static final String IS_CALTASK_ADD_PERSON = "isCalTaskAddPerson";
	
	/**
	 * Fields tested by isFieldsEmpty to decide whether switching period category can skip the
	 * confirmation. It lists the STARTDATE and ENDDATE model properties, whereas the disable lists
	 * below use the daterange control key for the same range.
	 */
	private static final String[] BATCH_NULL_FIELDS = new String[] {
            "payrollgroup",
            "payrollgroupv",
            "calrule",
            "calrulev",
            "calfrequency",
            "periodtype",
            "period",
            "STARTDATE",
            "ENDDATE",
            "exratedate",
            "paydate",
            "payrollyearshow",
            "payrolldate",
            "org",
            "paysubject",
            "paysubjectv"};
	
	/**
	 * Fields locked by createNewData on a new record. Unlike BATCH_DISABLE2_FIELDS it leaves
	 * calfrequency and periodtype alone.
	 */
	private static final String[] BATCH_DISABLE_FIELDS = new String[] {
            "payrollgroup",
            "payrollgroupv",
            "calrule",
            "calrulev",
            "period",
            "daterange",
            "exratedate",
            "paydate",
            "payrollyearshow",
            "payrolldate",
            "calcount",
            "org",
            "paysubject",
            "paysubjectv"};
	
	/**
	 * Fields locked by setEnableByPeriodCategory for any category other than "0". It is
	 * BATCH_DISABLE_FIELDS plus calfrequency and periodtype, so a category switch locks the whole
	 * downstream chain until a group version is picked again.
	 */
	private static final String[] BATCH_DISABLE2_FIELDS = new String[] {
            "payrollgroup",
            "payrollgroupv",
            "calrule",
            "calfrequency",
            "periodtype",
            "period",
            "daterange",
            "exratedate",
            "paydate",
            "payrollyearshow",
            "payrolldate",
            "calrulev",
            "calcount",
            "org",
            "paysubject",
            "paysubjectv"};
	/**
	 * 注册事件监听
	 * 
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		// The base class registers its own listeners first; this class only adds itself to the
		// pickers it filters.
		super.registerListener(e);
		// beforeF7Select dispatches on the property name, so a field only reaches it if it is
		// registered here; payrollgroup, calrule, calrulev, paysubjectv and period are the five
		// handled.
		BasedataEdit payrollaGrp = this.getView().getControl("payrollgroup");
		payrollaGrp.addBeforeF7SelectListener(this);
		BasedataEdit calRule = this.getView().getControl("calrule");
		calRule.addBeforeF7SelectListener(this);
		BasedataEdit calRuleV = this.getView().getControl("calrulev");
		calRuleV.addBeforeF7SelectListener(this);
		BasedataEdit paySubjectV = this.getView().getControl("paysubjectv");
		paySubjectV.addBeforeF7SelectListener(this);
		BasedataEdit period = this.getView().getControl("period");
		period.addBeforeF7SelectListener(this);

	}
	
	/**
     * 卡片锁定状态
     * 
     * @param e
     */
    public void createNewData(BizDataEventArgs e) {
        // A new record starts with the whole dependent chain locked. The propertyChanged handlers
        // re-enable fields once the values they depend on are chosen.
        for (String field : BATCH_DISABLE_FIELDS) {
            this.getView().setEnable(Boolean.FALSE, field);
        }
    }
    
    /**
	 * 重写该方法，数据加载前
	 * @param e
	 */
	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
    	// The iscopy key is put into the custom params by the copy operation in beforeDoOperation.
    	// When it is present, the creation method is forced to "1" and tasknewtplhis and
    	// tasknewmarkcode are cleared, so the copy does not keep the source task's creation
    	// details.
    	if(getView().getFormShowParameter().getCustomParams().containsKey("iscopy")) {
    	    getModel().setValue("tasknewmethod", "1");
    	    getModel().setValue("tasknewtplhis", null);
    	    getModel().setValue("tasknewmarkcode", null);
        }
	}
	    
	
	/**
	 * 重写该方法，数据加载后
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
	    super.afterBindData(e);
	    IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
	    
		// The stored period category decides which fields are visible, editable and how the F7
		// pickers are filtered, so it is read once and passed to the helpers below.
		String periodCategory = dataEntity.getString("periodcategory");
		// 设置周期分类的可见
		this.setVisiableByPeriodCategory(periodCategory);
		// 设置新建信息面板折叠
		this.setCreateInfoPanel();
		// 设置工具条可见
		this.setToolbarVisible();		
		//设置是否变更
		this.setDefaultAfterCalVis();
		//设置默认创建方式
		if("2".equals(dataEntity.getString("tasknewmethod"))) {
	        model.setValue("tasknewperson", "SYSTEM");
		} else {
	        model.setValue("tasknewperson", dataEntity.get("creator.name"));
		}
		//级联设置个人发放
		this.cascadeAfterCal();
		// 设置默认的跟踪人
		this.setDefaultTracker();
		// 设置默认的 业务年显示。
		this.setPayrollYearShow();
		//设置跟踪人
		this.setTrackerFilter();
		
		// Under category "1" these dates come from the chosen period, so they are locked on load
		// and kept consistent with it.
		if ("1".equals(periodCategory)) {
		    // 周期分类为1时，日期字段由计算期间带出，不可编辑
		    this.getView().setEnable(Boolean.FALSE, 
                    "daterange",
                    "payrollyearshow", 
                    "payrolldate");
		}
        
		//设置下拉框
		this.setPayrollGrpF7Filter(periodCategory);
		this.setPayrollGrpVF7Filter();
		// The calrule filter can only be built when a group version exists, because
		// buildCalRuleFilter reads the rule ids from that version's entries.
		DynamicObject payrollGrpV = this.getModel().getDataEntity()
                .getDynamicObject("payrollgroupv");
		if(!SWCObjectUtils.isEmpty(payrollGrpV)) {
			BasedataEdit calRuleF7 = (BasedataEdit)this.getControl("calrule");
			QFilter qFilter = buildCalRuleFilter(periodCategory, (Long)payrollGrpV.getLong("id"));
			calRuleF7.setQFilter(qFilter);
		}
		this.setCalRuleVF7Filter();
		this.setPaySubjectVF7Filter();
		
		// Marks a stored task with no calculation persons in the page cache so that
		// checkAllowModify can later detect calculation tables created after this page opened.
		this.queryCalPersonNumAndMark();
		
		// The setValue calls above (creator, tracker, year display and others) would otherwise
		// count as edits, so the model is marked unchanged once loading is finished.
		model.setDataChanged(false);
	}
	
	/**
     * 属性值发生变化事件监听
     * 
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Each case hands the change to a modify* handler. Some handlers set further fields, which
        // can produce further change events for those fields.
        String name = args.getProperty().getName();
        ChangeData[] changeSets = args.getChangeSet();
        
        switch (name) {
            case "periodcategory": 
                this.modifyPeriodCategory(changeSets);
                break;
            case "payrollgroup": 
                this.modifyPayrollGrp(changeSets);
                break;
            case "payrollgroupv": 
                this.modifyPayrollGrpV(changeSets);
                break;
            case "paysubject": 
                this.modifyPaySubject(changeSets);
                break;
            case "paysubjectv": 
                this.modifyPaySubjectV();
                break;
            case "calrule": 
                this.modifyCalRule(changeSets);
                break;
            case "calrulev": 
                this.modifyCalRuleV();
                break;
            case "periodtype": 
                this.modifyPeriodType(changeSets);
                break;
            // Only ENDDATE is handled, because version lookups, exchange-rate date, pay date and
            // business year and date all depend on the end date, not the start date.
            case "ENDDATE":
                this.modifyDateRange(changeSets);
                break;  
            case "period": 
                this.modifyPeriodInfo(changeSets);
                break;
            case "payrolldate": 
                this.modifyPayrollDate();
                break;
            case "payrollyearshow": 
                this.modifyPayrollYearShow();
                break;
            case "calcount": 
                this.modifyCalCount();
                break;    
            case "exratedate": 
                this.modifyExrateDate();
                break; 
            case "ishandleproration":
                // The auto-proration flag is only shown while ishandleproration is true. Hiding it
                // also resets it to false, so a hidden true value cannot be saved.
                Boolean isautoprorationtask = (Boolean)this.getModel().getValue("ishandleproration");
                if(null != isautoprorationtask && isautoprorationtask) {
                    this.getView().setVisible(Boolean.TRUE, new String[] { "isautoprorationtask" });
                }else {
                    this.getView().setVisible(Boolean.FALSE, new String[] { "isautoprorationtask" });
                    this.getModel().setValue("isautoprorationtask", false);
                }
                break;
            default:
                break;
        }
    }

	
	/**
     * 工具条按钮点击之前监听
     * 
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each check below cancels the operation itself through args and returns true; returning
        // here only skips the later steps.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        
        switch (operateKey) {
            // Save order: add-person progress and list lock first, then the modify permission and
            // pending after-calc change, and only then the number, creation info and rule-version
            // flag. A blocked save never computes a number.
            case "save": 
                if (this.checkIsOpenCalTable(args)) {
                    // 正在添加核算人员或已打开核算列表
                    return;
                }   
                if (this.checkBeforeSave(args)) {
                    // 是否保存了计算后处理规则的变更
                    return;
                }    
                // The number and serial variables are computed just before saving so they reflect
                // the final payroll date and count on the form.
                this.resetNumber(formOperate);
                this.setCreateTaskInfo();
                // Must run after the checks: it only sets an operation variable, which
                // afterDoOperation reads to lock calrulev after a successful save.
                this.checkCalRuleVChanged(args);
                break;
            case "modify": 
                if (this.checkIsOpenCalTable(args)) {
                    // 正在添加核算人员或已打开核算列表
                    return;
                } 
                // checkBeforeModify does not cancel the operation; it switches the view into view
                // status, partial modify, or a rebuild dialog, depending on the calculation-table
                // status.
                this.checkBeforeModify();
                break;
            // Validates the after-calc settings; checkCalMethod shows its own error messages.
            case "donothing_calsave": 
                if (this.checkCalMethod(args)) {
                    // 校验是否为空
                    return;
                }  
                break;
            case "copy":
                // Marks this view's params so beforeBindData resets the creation fields of the
                // copied data.
                this.getView().getFormShowParameter().getCustomParams().put("iscopy",true);
                // A partial-modify page has most fields locked. A copy is a new task, so those
                // fields are unlocked again and the partial-modify marker is dropped.
                if("true".equals(this.getPageCache().get(IS_PART_MODIFY))) {
                    //如果是部分修改，复制后需要把不能修改的字段再次设置为可以修改
                    this.getView().setEnable(Boolean.TRUE, new String[]{
                        "name","adminorg","periodcategory",
                        "payrollgroup","payrollgroupv","description",
                        "calrule","period","exratedate","paydate",
                        "calrulev","calcount","org","paysubjectv",
                        "tracker" });

                    String periodCategory = this.getModel().getDataEntity().getString("periodcategory");
                    // Date fields are only unlocked for category "0"; under "1" they stay driven
                    // by the period.
                    if (SWCStringUtils.equals(periodCategory, "0")) {
                        this.getView().setEnable(Boolean.TRUE,new String[]{"daterange",
                            "payrollyearshow", "payrolldate" });
                    }
                    this.getPageCache().remove(IS_PART_MODIFY);
                }
                break;
            case "new": 
                // A new record from a partial-modify page unlocks only the identity fields; the
                // category-driven handlers manage the rest. The missing break falls into default,
                // which only breaks.
                if("true".equals(this.getPageCache().get(IS_PART_MODIFY))) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{
                        "name","adminorg","periodcategory",
                        "description", "tracker" });
                    this.getPageCache().remove(IS_PART_MODIFY);
                }
            default:
                break;
        }
    }
    
    /**
     * 工具条按钮点击之后监听
     * 
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView parentView = null;
        
        switch (operateKey) {
            case "save": 
                // 清除核算列表缓存
                HSASCalListHelper helper = new HSASCalListHelper();
                helper.clearGridItemCache(this.getModel().getDataEntity().getLong("id"));
                parentView = this.getView().getParentView();
                // The parent is refreshed unless it is hsas_caltablelist; sendFormAction pushes
                // the refresh to the client of the parent view.
                if (parentView != null && !SWCStringUtils.equals("hsas_caltablelist", parentView.getEntityId())) {
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
                
                if (args.getOperationResult().isSuccess()) {
                    // 添加互斥项
                	List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                	this.addMutexItem(successPkIds);
                }
                
                // The variable is only set by checkCalRuleVChanged during a partial modify in
                // which the rule version changed. After such a save, save and new are hidden and
                // calrulev is locked on this page.
                if (args.getOperationResult().isSuccess() && formOperate.getOption()
                        .tryGetVariableValue("part_modify_and_calrulev_changed", new RefObject())) {
                    this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_new");
                    this.getView().setEnable(Boolean.FALSE, "calrulev");
                }
                break;
            case "delete": 
                parentView = this.getView().getParentView();
                if (parentView != null && !SWCStringUtils.equals("hsas_caltablelist", parentView.getEntityId())) {
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
                // Mutex rows of the deleted tasks are removed so that no lock lookup finds them
                // any more.
                if (args.getOperationResult().isSuccess()) {
                	List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                	// 删除互斥项
                	this.delMutexItem(successPkIds);
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * 回调事件监听
     * 
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        
        switch (callBackId) {
            // The custom value carries the category before the switch, used to restore it on
            // cancel.
            case "modify_periodcategory": 
                // 切换周期分类确认后的处理
                this.confirmAfterModifyPeriodCategory(event);
                break;
            case "datarebuildexception":
            	// The calculation table is rebuilt for this task only when the user answers Yes.
            	if(event.getResult().equals(MessageBoxResult.Yes)) {
        			CalPayrollTaskHelper.rebuildCalTableOther(this.getModel().getDataEntity().getLong("id"), this.getView());
        		}
                break;
            default: 
                break;
        }
    }
    
    /**
     * 窗口关闭前刷新父页面
     * 
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        // Same parent refresh as after save and delete, skipped when the parent is
        // hsas_caltablelist.
        if (parentView != null && !SWCStringUtils.equals("hsas_caltablelist", parentView.getEntityId())) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }
    
    /**
     * 释放缓存
     * 
     * @param e
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Drops the changAfterCal page-cache entry when the page is released.
        this.releaseCacheIsChange();
    }

    /**
     * 前置弹出下拉框
     * 
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        
        switch (fieldKey) {
            case "payrollgroup": 
                // Loads the organisations this user may see for hsas_payrollgrp. Only users
                // without all-org permission get an extra org filter added to the list.
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_payrollgrp", "47150e89000000ac");
                if (!permOrgs.hasAllOrgPerm()) {
                    QFilter qFilter = new QFilter("org", "in", permOrgs.getHasPermOrgs());
                    ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                    param.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
            case "calrule": 
                this.clickCalRule(event);
                break;
            case "calrulev": 
                BasedataEdit calRulev = (BasedataEdit) this.getView().getControl("calrulev");
                // Only a click on the F7 button is stopped, and only while the last lookup found
                // no version effective by the end date; the message repeats the notification from
                // setCalRuleV.
                if (calRulev.isF7Click() 
                        && "true".equals(this.getPageCache().get(IS_CALRULEV_F7_NULL))) {
                    event.setCancel(true);
                    this.getView().showMessage(
                                    ResManager.loadKDString("计算规则在薪资截止日期前不存在已生效的数据版本，"
                                            + "建议重新配置计算规则版本信息或更改薪资起止日期。", "CalPayrollTaskEdit_21",
                                            "swc-hsas-formplugin", new Object[0]),
                                    MessageTypes.Default, new ConfirmCallBackListener("", this));
                }
                break;
            case "paysubjectv": 
                BasedataEdit paySubjectv = (BasedataEdit) this.getView().getControl("paysubjectv");
                // Mirrors the calrulev case, using the flag set by setPaySubjectV.
                if (paySubjectv.isF7Click()
                        && "true".equals(this.getPageCache().get(IS_PAYSUBJECTV_F7_NULL))) {
                    event.setCancel(true);
                    this.getView().showMessage(
                                    ResManager.loadKDString("支付主体在薪资截止日期前不存在已生效的数据版本，"
                                            + "建议重新配置支付主体版本信息或更改薪资起止日期。", "CalPayrollTaskEdit_22",
                                            "swc-hsas-formplugin", new Object[0]),
                                    MessageTypes.Default, new ConfirmCallBackListener("", this));
                }
                break;
            case "period":
            	// Without a period type there is nothing to restrict to, so the event is left
            	// unchanged.
            	DynamicObject periodType = this.getModel().getDataEntity().getDynamicObject("periodtype");
        		if (SWCObjectUtils.isEmpty(periodType)) {
        			return;
        		}
            	// The selectable periods are exactly the primary keys of the entry rows of the
            	// chosen period type.
            	DynamicObjectCollection periodInfos = periodType.getDynamicObjectCollection("entryentity");
            	List<Long> periodInfoIds = Lists.newArrayListWithExpectedSize(periodInfos.size());
            	for (DynamicObject periodInfo : periodInfos) {
            		periodInfoIds.add((Long) periodInfo.getPkValue());
            	}
            	QFilter qFilter = new QFilter("id", "in", periodInfoIds);
            	((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
            	break;
            default: 
                break;
        }
    }
    
    /**
     * F7回调事件
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case ACTION_CALRULE_F7: 
                // The returned row is a hsas_payrollgrpfrlhis entry chosen in the list opened by
                // clickCalRule. Only the first selected row is used, and its rule, frequency and
                // period type are copied onto the task.
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
                    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrpfrlhis");
                    DynamicObject calRuleHelperDy = helper.queryOne(
                            "fixedcalruleid,calperiodid,calfrequency",
                            (Object) listSelectedRow.getPrimaryKeyValue());
                    // The rule, frequency and period type are read from that entry row in one
                    // query, so the three fields always come from the same entry.
                    this.getModel().setValue("calrule", calRuleHelperDy.get("fixedcalruleid.id"));
                    this.getModel().setValue("calfrequency", calRuleHelperDy.get("calfrequency.id"));
                    this.getModel().setValue("periodtype", calRuleHelperDy.get("calperiodid.id"));
                    this.updateView("calrule", "calfrequency", "periodtype");
                }
                break;
            default: 
                break;
        } 
    }
    
    private void confirmAfterModifyPeriodCategory(MessageBoxClosedEvent event) {
        // 切换周期分类时，确认之后的信息清除和联动设置
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            // 若选择取消，则周期分类切换为原分类
            String customVaule = (String) event.getCustomVaule();
            IDataModel model = this.getModel();
            model.beginInit();
            model.setValue("periodcategory", customVaule);
            model.endInit();
            this.updateView("periodcategory");
        } else {
            // On confirm the form is cleared first, then enabling, visibility and the
            // payroll-group filter are set for the new category.
            String periodCategory = this.getModel().getDataEntity().getString("periodcategory");
            this.clearPanelsByPeriodCategory();
            this.setEnableByPeriodCategory(periodCategory);
            this.setVisiableByPeriodCategory(periodCategory);
            this.setPayrollGrpF7Filter(periodCategory);
        }
    }
    
    /**
     * 修改周期分类后，重新设置
     * 
     * @param changeSets
     */
    private void modifyPeriodCategory(ChangeData[] changeSets) {
        // When nothing would be lost (personalpay off and every BATCH_NULL_FIELDS value empty),
        // the category is applied at once without asking.
        if (this.isFieldsModify()) {
            String periodCategory = this.getModel().getDataEntity().getString("periodcategory");
            this.setEnableByPeriodCategory(periodCategory);
            this.setVisiableByPeriodCategory(periodCategory);
            this.setPayrollGrpF7Filter(periodCategory);
            return;
        }
        if (null == changeSets || changeSets.length <= 0) {
            return;
        }
        // 分类切换时，要弹窗确认，提醒用户，会清空单据数据
        ChangeData changeData = changeSets[0];
        // The old category travels as the confirm's custom value; a null old value becomes an
        // empty string, which is what cancel then restores.
        Object oldValue = changeData.getOldValue();
        String customValue = "";
        if (oldValue != null) {
            customValue = (String) changeData.getOldValue();
        } 
        String msg = ResManager.loadKDString("周期分类切换，将清空单据信息，是否确认切换？", "CalPayrollTaskEdit_23",
                "swc-hsas-formplugin", new Object[0]);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("modify_periodcategory", this);
        // 自己定义按钮标题
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "CalPayrollTaskEdit_24", "swc-hsas-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确定", "CalPayrollTaskEdit_25", "swc-hsas-formplugin", new Object[0]));
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, 
                ConfirmTypes.Default, confirmCallBacks, btnNameMaps, customValue);
    }
    
    /**
     * 修改薪资核算组后，重新设置
     * 
     * @param changeSets
     */
    private void modifyPayrollGrp(ChangeData[] changeSets) {
        // Every entry of the change set is handled in turn.
        for (int i = 0; i < changeSets.length; i++) {
            DynamicObject payrollGrpNewValue = (DynamicObject) changeSets[i].getNewValue();
            // Clearing the group also clears its version and country and locks the version,
            // because a version needs a group to be filtered by.
            if (SWCObjectUtils.isEmpty(payrollGrpNewValue)) {
            	this.getView().setEnable(Boolean.FALSE, new String[] { "payrollgroupv" });
            	this.getModel().setValue("payrollgroupv", null);
            	// 核算国家置为空
                this.getModel().setValue("country", null);
            } else {
                // 设置默认的薪资核算组版本
                this.setPayrollGroupV(payrollGrpNewValue);
                // 设置核算国家
                this.setCountry(payrollGrpNewValue);
                // 启用薪资核算组版本
                this.getView().setEnable(Boolean.TRUE, new String[] { "payrollgroupv" });
                // 设置payrollgroupvF7下拉框。
                this.setPayrollGrpVF7Filter();
            }
            // 设置业务组织
            this.setOrg(payrollGrpNewValue);
        }
    }
    
    /**
     * 设置核算国家
     * @param payrollGroup
     */
    private void setCountry(DynamicObject payrollGroup) {
    	// An empty group clears country.id; a group without a country clears country; otherwise
    	// the group's country id is copied.
    	if (SWCObjectUtils.isEmpty(payrollGroup)) {
    		this.getModel().setValue("country.id", null);
    		return;
    	}
    	Object object = payrollGroup.get("country.id");
    	if (null == object) {
	   		 this.getModel().setValue("country", null);
	   		 return;
    	}
    	this.getModel().setValue("country", object);
    }
    
    /**
     * 修改薪资核算组版本信息后，重新设置
     * 
     * @param changeSets
     */
    private void modifyPayrollGrpV(ChangeData[] changeSets) {
        // Every entry of the change set is handled in turn; the category is read from the entity
        // for each.
        for (int i = 0; i < changeSets.length; i++) {
            DynamicObject payrollGrpVNewValue = (DynamicObject) changeSets[i].getNewValue();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String periodCategory = dataEntity.getString("periodcategory");
            if(SWCObjectUtils.isEmpty(payrollGrpVNewValue)) {
            	// Without a version, category "1" locks everything down to the pay subject. Other
            	// categories keep the date fields editable but lock the rule and subject fields,
            	// which need a version.
            	if ("1".equals(periodCategory)) {
                    this.getView().setEnable(Boolean.FALSE, new String[] {"calrule",
                            "calfrequency", "periodtype",
                            "period", "daterange", "exratedate",
                            "paydate", "payrollyearshow", "payrolldate",
                            "calrulev", "calcount", "org",
                            "paysubject", "paysubjectv"});
            	} else {
            		this.getView().setEnable(Boolean.TRUE, new String[] { "daterange", 
                            "exratedate", "paydate",
                            "payrollyearshow", "payrolldate" });
            		this.getView().setEnable(Boolean.FALSE, new String[] { "calrule",
                            "calrulev", "calcount",
                            "org", "paysubject", "paysubjectv" });
            	}
            	
            	// 不管什么状况下，这些字段均置为空
            	this.clearFields("calrule", 
                        "calrulev",
                        "paysubject", 
                        "paysubjectv",
                        "STARTDATE", 
                        "ENDDATE", 
                        "exratedate", 
                        "paydate", 
                        "payrollyearshow", 
                        "payrolldate", 
                        "calfrequency", 
                        "periodtype",
                        "period");
            	// ",," is not empty and has no "1", so cascadeAfterCal sets personalpay to false.
            	this.getModel().setValue("aftercal", ",,");
            	cascadeAfterCal();
            }
            else {
                 // With a version, rule, count and subject version become editable; the date
                 // fields follow the category.
                 this.getView().setEnable(Boolean.TRUE, new String[] { "calrule",
                         "calcount", "paysubjectv" });
                 if ("1".equals(periodCategory)) {
                     this.getView().setEnable(Boolean.FALSE, new String[] { "daterange",
                             "exratedate", "paydate",
                             "payrollyearshow", "payrolldate" });
                 } else {
                     this.getView().setEnable(Boolean.TRUE, new String[] { "daterange",
                             "exratedate", "paydate",
                             "payrollyearshow", "payrolldate" });
                 }
                 // Values derived from the old version are emptied before the new version refills
                 // them.
                 this.clearFields("calrule", 
                         "STARTDATE", 
                         "ENDDATE", 
                         "exratedate", 
                         "paydate",
                         "payrollyearshow", 
                         "payrolldate",
                         "calrulev");
                 // The pay subject comes from the version; the setters below then fill after-calc,
                 // default rule, calrule filter and period.
                 this.getModel().setValue("paysubject", 
                         Long.valueOf(payrollGrpVNewValue.getLong("paysubject.id")));
                 this.setAfterCal(payrollGrpVNewValue);
                 this.setCalruleAndFreAndPeriodType(payrollGrpVNewValue, periodCategory);
                 BasedataEdit calRuleF7 = (BasedataEdit)this.getControl("calrule");
                 QFilter qFilter = buildCalRuleFilter(periodCategory, (Long)payrollGrpVNewValue.getLong("id"));
     			 calRuleF7.setQFilter(qFilter);
                 // The period type is read after setCalruleAndFreAndPeriodType, so under category
                 // "1" it is the one taken from the version's default entry.
                 DynamicObject periodType = dataEntity.getDynamicObject("periodtype");
                 this.setPeriod(periodCategory, periodType);
            }
        }
    }
    
    /**
     * 修改支付主体后，重新设置
     * 
     * @param changeSet
     */
    private void modifyPaySubject(ChangeData[] changeSet) {
        if (changeSet != null && changeSet.length > 0) {
            Date endDate = this.getModel().getDataEntity().getDate("ENDDATE");
            // The empty-version flag is reset first; setPaySubjectV sets it back to "true" if no
            // version is effective by the end date.
            this.getPageCache().put(IS_PAYSUBJECTV_F7_NULL, "false");
            this.setPaySubjectV((DynamicObject) changeSet[0].getNewValue(), endDate);
            this.setPaySubjectVF7Filter();
        }
    }
    
    /**
     * 修改支付主体版本信息后，重新设置
     * 
     */
    private void modifyPaySubjectV() {
        this.verifyPaySubjectVEvent();
    }
    
    /**
     * 修改计算规则后，重新设置
     * 
     * @param changeSets
     */
    private void modifyCalRule(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
        	// Frequency and period type come from the version's fixed-period entry for this rule;
        	// the rule version is then looked up against the current end date.
        	DynamicObject newCalRule = (DynamicObject) changeSets[0].getNewValue();
        	DynamicObject payrollGrpV = this.getModel().getDataEntity().getDynamicObject("payrollgroupv");
        	this.setFrequencyAndPeriodType(payrollGrpV, newCalRule);
            this.getPageCache().put(IS_CALRULEV_F7_NULL, "false");
            Date endDate = this.getModel().getDataEntity().getDate("ENDDATE");
            this.setCalRuleV(newCalRule, endDate);
            this.setCalRuleVF7Filter();
        }
    }
    
    /**
     * 修改计算规则版本信息后，重新设置
     * 
     */
    private void modifyCalRuleV() {
        this.verifyCalRulevEntity();
    }
    
    /**
     * 修改周期类型后，重新设置
     * 
     * @param changeSets
     */
    private void modifyPeriodType(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
        	// Picking another period type clears the period, and under category "1" unlocks it
        	// only when a type is set.
        	String periodCategory = this.getModel().getDataEntity().getString("periodcategory");
            this.setPeriod(periodCategory, (DynamicObject) changeSets[0].getNewValue());
        }
    }
    
    /**
     * 修改结束日期后，重新设置
     * 
     * @param changeSets
     */
    private void modifyDateRange(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
            // All lookups use the new end date from the change set. Both version flags are reset
            // before their lookups, so a stale "true" does not block the F7 pickers.
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject paySubject = dataEntity.getDynamicObject("paysubject");
            DynamicObject calRule = dataEntity.getDynamicObject("calrule");
            String periodCategory = dataEntity.getString("periodcategory");
            this.getPageCache().put(IS_PAYSUBJECTV_F7_NULL, "false");
            this.setPaySubjectV(paySubject, (Date) changeSets[0].getNewValue());
            this.setPaySubjectVF7Filter();
            this.setExrateDate(periodCategory, (Date) changeSets[0].getNewValue());
            this.setPayrollYear(periodCategory, (Date) changeSets[0].getNewValue());
            this.setPayrollDate(periodCategory, (Date) changeSets[0].getNewValue());
            this.getPageCache().put(IS_CALRULEV_F7_NULL, "false");
            this.setCalRuleV(calRule, (Date) changeSets[0].getNewValue());
            this.setCalRuleVF7Filter();
        }
        // 校验薪资核算组版本和汇率日期在薪资起止日期内是否有效
        this.endDateChangeEvent();
    }
    
    /**
     * 修改计算期间
     * @param changeSets
     */
    private void modifyPeriodInfo(ChangeData[] changeSets) {
        if (changeSets != null && changeSets.length > 0) {
            String periodCategory = this.getModel().getDataEntity().getString("periodcategory");
            // The period from the change set is reloaded so that its dates are available.
            DynamicObject periodInfo = this.getPeriodInfo((DynamicObject) changeSets[0].getNewValue());
            // setSalaryDateRange already derives exchange-rate, pay, year and payroll dates from
            // the end date. The three calls after it then override them with the period's own
            // values, so under category "1" the period wins.
            this.setSalaryDateRange(periodCategory, periodInfo);
            this.setExrateDate(periodCategory, periodInfo);
            this.setPayrollYear(periodCategory, periodInfo);
            this.setPayrollDate(periodCategory, periodInfo);
        }
    }
    
    /**
     * 业务日期修改
     */
    private void modifyPayrollDate() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String periodCategory = dataEntity.getString("periodcategory");
        // 根据周期分类设置汇率日期、单据编号
        
        if(SWCStringUtils.equals("1", periodCategory)) {
        	this.setNumber();
        }else {
        	this.setExrateDate();
        	this.setNumber();
        }
        
        // Business year and month follow the payroll date; a mismatch with the end date only
        // produces a warning.
        this.setPayrollYearAndMonth();
        String error = this.verifyPayrollDate();
        if (SWCStringUtils.isNotEmpty(error)) {
            this.getView().showTipNotification(error);
        }
    }
    
    /**
     * 业务年修改
     */
    private void modifyPayrollYearShow() {
    	IDataModel model = this.getModel();
    	// Only the year of the display date is stored in payrollyear; clearing the display clears
    	// the year.
    	Date dateShow = model.getDataEntity().getDate("payrollyearshow");
        if(null != dateShow) {
        	int year = SWCDateTimeUtils.getYear(dateShow);
        	model.setValue("payrollyear", year);
        }else {
        	model.setValue("payrollyear", null);
        }
        String error = this.verifyPayrollYear();
        if (SWCStringUtils.isNotEmpty(error)) {
        	this.getView().showTipNotification(error);
        }
    }
    
    /**
     * 核算次数修改
     */
    private void modifyCalCount() {
    	// 核算次数修改后，单据编号也会变化
        this.setNumber();
    }
    
    /**
     * 汇率日期修改
     */
    private void modifyExrateDate() {
    	// Only warns; the exchange-rate date is kept even when outside the range.
    	String error = this.verifyExrateDate();
        if (!SWCStringUtils.isEmpty(error)) {
            this.getView().showTipNotification(error);
        }
    }
    
    /**
     * 更新视图
     * 
     * @param args
     */
    private void updateView(String... args) {
        // Refreshes each named control from the model, needed after values were set inside
        // beginInit/endInit.
        for (String fieldName : args) {
            this.getView().updateView(fieldName);
        }
    }
    
    /**
     * 设置薪资核算组版本下拉框，按薪资核算组过滤
     */
    private void setPayrollGrpVF7Filter() {
    	DynamicObject dataEntity = this.getModel().getDataEntity();
    	DynamicObject payrollGrp = dataEntity.getDynamicObject("payrollgroup");
    	String periodCategory = dataEntity.getString("periodcategory");
    	// Both group and category are needed; otherwise the existing filter stays.
    	if(SWCObjectUtils.isEmpty(payrollGrp)||SWCObjectUtils.isEmpty(periodCategory)) {
    		return;
    	}
    	// Versions of this group with datastatus 1, 2 or 0. Category "0" adds the
    	// isallownofixedperiod condition, as getPayrollGroupVs does, so the list matches the
    	// default pick.
    	QFilter qFilter = new QFilter("datastatus", "in", new String[] {"1","2","0"});
    	qFilter.and("bo", "=",payrollGrp.getLong("id"));
		if ("0".equals(periodCategory)) {
			qFilter.and("isallownofixedperiod", "=", "1");
		}
		BasedataEdit payrollgroupvF7 = (BasedataEdit)this.getControl("payrollgroupv");
		payrollgroupvF7.setQFilter(qFilter);
    }
    
    /**
     * 设置业务组织
     * 
     * @param payrollGroupV
     */
    private void setOrg(DynamicObject payrollGroupV) {
        // Org is disabled each time this runs; its value is the org of the object passed in, or
        // null.
        this.getView().setEnable(Boolean.FALSE, "org");
        if(!SWCObjectUtils.isEmpty(payrollGroupV)) {
        	Long org = payrollGroupV.getLong("org.id");
        	this.getView().getModel().setValue( "org", org);
        }else {
        	this.getView().getModel().setValue( "org" ,null);
        }
        
    }
    
    /**
     * 设置payrollGrpF7下拉框,根据周期分类的不同显示不同的数据
     * 
     * @param periodCategory
     */
    private void setPayrollGrpF7Filter(String periodCategory) {
        // Without a category the filter is left as it is.
        if (SWCObjectUtils.isEmpty(periodCategory)) {
            return;
        }
        BasedataEdit payrollGrp = (BasedataEdit) this.getControl("payrollgroup");
        // Groups need status "C" and enable "1". Category "0" also needs isallownofixedperiod "1";
        // any other value besides "1" and "0" sets no filter.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        if ("1".equals(periodCategory)) {
            payrollGrp.setQFilter(qFilter);
        } else if ("0".equals(periodCategory)) {
			qFilter.and("isallownofixedperiod", "=", "1");
            payrollGrp.setQFilter(qFilter);
        }
    }
    
    /**
     * 设置payrollGroupV
     * 
     * @param payrollGroup
     */
    private void setPayrollGroupV(DynamicObject payrollGroup) {
        if (SWCObjectUtils.isEmpty(payrollGroup)) {
        	this.getModel().setValue("payrollgroupv", null);
            return;
        }
        // getPayrollGroupVs orders by bsed descending, so the first row is the newest version
        // already effective today.
        Long boId = payrollGroup.getLong("id");
        //设置默认的payrollgroupv
        DynamicObject[] payrollGroupVs = this.getPayrollGroupVs(boId);
        if (payrollGroupVs != null && payrollGroupVs.length > 0) {
            this.getView().getModel().setValue("payrollgroupv",
                            Long.valueOf(payrollGroupVs[0].getLong("id")));
        } else {
            this.getView().getModel().setValue("payrollgroupv", null);
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选薪资核算组在当前日期不存在已生效的数据版本，请手工维护薪资核算组版本。",
                            "CalPayrollTaskEdit_18", "swc-hsas-formplugin", new Object[0]));
        }
    }
    
    /**
     * 清空面板数据 切换周期分类时
     */
    private void clearPanelsByPeriodCategory() {
        IDataModel model = this.getModel();
        // The range is cleared inside beginInit/endInit, so the ENDDATE handler does not run its
        // lookups and warnings during the reset.
        model.beginInit();
        model.setValue("STARTDATE", null);
        model.setValue("ENDDATE", null);
        model.endInit();
        this.updateView("daterange");
        
        // 其他字段置空
        this.clearFields("calrule", 
                "calfrequency", 
                "periodtype",
                "period", 
                "exratedate", 
                "paydate", 
                "payrollyearshow", 
                "payrolldate", 
                "calrulev");
        // Group-level fields are cleared after the period fields, ending with the org and both
        // pay-subject fields.
        this.clearFields("payrollgroup", 
                "payrollgroupv",
                "org", 
                "paysubject", 
                "paysubjectv");
        // An empty aftercal makes cascadeAfterCal skip its update, so personalpay is reset
        // explicitly on the next line.
        this.getModel().setValue("aftercal", "");
        model.setValue("personalpay", false);
    }
    
    /**
     * 根据周期分类设置各字段的可用性
     * 
     * @param periodCategory
     */
    private void setEnableByPeriodCategory(String periodCategory) {
        IFormView view = this.getView();
        // Under category "0" the group and all date fields are editable at once, while version,
        // rule, org and subject stay locked until a group version is chosen.
        if ("0".equals(periodCategory)) {
            // 日历模式
            view.setEnable(Boolean.TRUE, new String[] {"payrollgroup",
                    "daterange", "exratedate",
                    "paydate", "payrollyearshow",
                    "payrolldate"});
            view.setEnable(Boolean.FALSE, new String[] {"payrollgroupv",
                    "calrule", "calrulev", "calcount",
                    "org", "paysubject", "paysubjectv"});
        } else {
            // Any other category locks the whole chain; the group is unlocked only once a category
            // is chosen.
            for (String field : BATCH_DISABLE2_FIELDS) {
                view.setEnable(Boolean.FALSE, field);
            }
            if (!SWCObjectUtils.isEmpty(periodCategory)) {
                view.setEnable(Boolean.TRUE, "payrollgroup");
            }
        }
    }
    
    /**
     * 根据周期分类设置各字段的可视性
     * 
     * @param periodCategory
     */
    private void setVisiableByPeriodCategory(String periodCategory) {
        // Empty or "1" shows calfrequency, periodtype and period and makes them required; "0"
        // hides them and drops the requirement. Other values change nothing.
        if (SWCObjectUtils.isEmpty(periodCategory) || "1".equals(periodCategory)) {
            // 累计模式或未选择周期分类
            this.setFieldVisibleMustInput(true, 
                    "calfrequency", 
                    "periodtype",
                    "period");
        } else if ("0".equals(periodCategory)) {
            // 日历模式
            this.setFieldVisibleMustInput(false,  
                    "calfrequency", 
                    "periodtype",
                    "period");
        }
    }
    
    /**
     * 设置计算规则与核算频率和周期类型
     * @param payrollGrpV
     * @param periodCategory
     */
    private void setCalruleAndFreAndPeriodType(DynamicObject payrollGrpV, String periodCategory) {
    	// Only category "1" takes rule, frequency and period type from the fixed-period entries.
    	// Each entry flagged as default overwrites the fields, so with several defaults the last
    	// one wins. With none they are cleared.
    	if("1".equals(periodCategory)) {
    		DynamicObjectCollection fixedCalRuleEntrys = payrollGrpV.getDynamicObjectCollection("fixedperiodcalruleentry");
    		boolean isHaveDefault = false;
    		for(DynamicObject entry:fixedCalRuleEntrys) {
    			boolean isDefaultRule = entry.getBoolean("isdefaultrule");
    			if(isDefaultRule) {
    				this.getModel().setValue("calrule", 
    						Long.valueOf(entry.getLong("fixedcalrule.id")));
    				this.getModel().setValue("calfrequency", 
    						entry.get("calfrequency"));
    				this.getModel().setValue("periodtype", 
    						entry.get("calperiod"));
    				isHaveDefault = true;
    			}
    		}
    		if(!isHaveDefault) {
    			this.clearFields("calrule", 
                        "calfrequency", 
                        "periodtype");
    		}
    	}
    }
    
    /**
     * 设置计算期间
     * @param periodCategory
     * @param periodType
     */
    private void setPeriod(String periodCategory, DynamicObject periodType) {
        // Under category "1" the period is cleared because it belongs to the old period type, and
        // it stays locked while no type is chosen. Other categories change nothing.
        if (SWCObjectUtils.isEmpty(periodCategory)) {
            return;
        }
        IFormView view = this.getView();
        if ("1".equals(periodCategory)) { 
            // 累计模式
            // 根据周期类型控制期间是否可选
            if (SWCObjectUtils.isEmpty(periodType)) {
                view.setEnable(Boolean.FALSE, new String[] { "period" });
            } else {
                view.setEnable(Boolean.TRUE, new String[] { "period" });
            }
            this.getModel().setValue("period", null);
        } 
    }
    
    /**
     * 设置薪资起止日期
     * 
     * @param periodCategory
     * @param periodInfo
     */
    private void setSalaryDateRange(String periodCategory, DynamicObject periodInfo) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Under category "1" the range is locked and copied from the period inside
        // beginInit/endInit. Because of that the ENDDATE handler does not run, so this branch
        // repeats its whole cascade itself.
        if ("1".equals(periodCategory)) {
            // 累计模式
            view.setEnable(Boolean.FALSE, new String[] {"daterange"});
            if (SWCObjectUtils.isEmpty(periodInfo)) {
                model.beginInit();
                model.setValue("STARTDATE", null);
                model.setValue("ENDDATE", null);
                model.endInit();
                view.updateView("daterange");
            } else {
                model.beginInit();
                model.setValue("STARTDATE", periodInfo.getDate("startdate"));
                model.setValue("ENDDATE", periodInfo.getDate("enddate"));
                model.endInit();
                view.updateView("daterange");
            }
            // The end date is read back from the entity after the init block, so it is null when
            // the period was empty.
            DynamicObject dataEntity = model.getDataEntity();
            Date endDate = dataEntity.getDate("ENDDATE");
            DynamicObject paySubject = dataEntity.getDynamicObject("paysubject");
            DynamicObject calRule = dataEntity.getDynamicObject("calrule");
            this.getPageCache().put(IS_PAYSUBJECTV_F7_NULL, "false");
            this.setPaySubjectV(paySubject, endDate);
            this.setPaySubjectVF7Filter();
            this.setExrateDate(periodCategory, endDate);
            this.setPayrollYear(periodCategory, endDate);
            this.setPayrollDate(periodCategory, endDate);
            this.getPageCache().put(IS_CALRULEV_F7_NULL, "false");
            this.setCalRuleV(calRule, endDate);
            this.setCalRuleVF7Filter();
            this.endDateChangeEvent();
        } else if ("0".equals(periodCategory)) {
            // 日历模式
            view.setEnable(Boolean.TRUE, new String[] {"daterange"});
        }
    }
    
    /**
     * 设置汇率日期、应发日期
     * 
     * @param periodCategory
     * @param periodInfo
     */
    private void setExrateDate(String periodCategory, DynamicObject periodInfo) {
        // Category "1": an empty period locks and clears both dates; otherwise they come from the
        // period's ratedate and paydate. Category "0" only unlocks them.
        if ("1".equals(periodCategory)) {
            // 累计模式
            if (SWCObjectUtils.isEmpty(periodInfo)) {
            	this.getView().setEnable(Boolean.FALSE, new String[] { "exratedate", "paydate" });
            	this.getModel().setValue("exratedate", null);
            	this.getModel().setValue("paydate", null);
            } else {
            	this.getView().setEnable(Boolean.TRUE, new String[] { "exratedate", "paydate" });
                this.getModel().setValue("exratedate", periodInfo.getDate("ratedate"));
                this.getModel().setValue("paydate", periodInfo.getDate("paydate"));
            }
        } else if ("0".equals(periodCategory)) {
            // 日历模式
            this.getView().setEnable(Boolean.TRUE, new String[] { "exratedate", "paydate" });
        }
    }
    
    /**
     * 设置汇率日期、应发日期
     * 
     * @param periodCategory
     * @param endDate
     */
    private void setExrateDate(String periodCategory, Date endDate) {
    	// Both dates follow the end date according to the rules in
    	// updateFieldAfterModifyDateRange.
    	this.updateFieldAfterModifyDateRange(periodCategory, endDate, "exratedate");
    	this.updateFieldAfterModifyDateRange(periodCategory, endDate, "paydate");
    }
    
    /**
     * 设置业务年
     * 
     * @param periodCategory
     * @param periodInfo
     */
    private void setPayrollYear(String periodCategory, DynamicObject periodInfo) {
    	// Takes the period's periodyear date as the business year display.
    	this.updateFieldAfterModifyPeriodCategory(periodCategory, periodInfo, 
                "payrollyearshow", "periodyear");
    }
    
    /**
     * 设置业务年
     * 
     * @param periodCategory
     * @param endDate
     */
    private void setPayrollYear(String periodCategory, Date endDate) {
    	// The year display takes the whole end date; only its year is stored when
    	// modifyPayrollYearShow runs.
    	this.updateFieldAfterModifyDateRange(periodCategory, endDate, "payrollyearshow");
    }
    
    /**
     * 设置业务日期
     * 
     * @param periodCategory
     * @param periodInfo
     */
    private void setPayrollDate(String periodCategory, DynamicObject periodInfo) {
    	// Takes the period's perioddate as the business date.
    	this.updateFieldAfterModifyPeriodCategory(periodCategory, periodInfo, 
                "payrolldate", "perioddate");
    }
    
    /**
     * 设置业务日期
     * 
     * @param periodCategory
     * @param endDate
     */
    private void setPayrollDate(String periodCategory, Date endDate) {
    	this.updateFieldAfterModifyDateRange(periodCategory, endDate, "payrolldate");
    }
    
    private void updateFieldAfterModifyDateRange(String periodCategory, Date endDate, String fieldName) {
        // Category "1": an empty end date locks and clears the field, otherwise the field takes
        // the end date and keeps its enabled state. Category "0": the field takes the end date,
        // even null, and is unlocked.
        if ("1".equals(periodCategory)) {
            // 累计模式
            if (SWCObjectUtils.isEmpty(endDate)) {
                this.getView().setEnable(Boolean.FALSE, new String[] {fieldName});
                this.getModel().setValue(fieldName, null);
            }
            else {
                this.getModel().setValue(fieldName, endDate);
            }
        }
        else if ("0".equals(periodCategory)) {
            // 日历模式
        	this.getModel().setValue(fieldName, endDate);
            this.getView().setEnable(Boolean.TRUE, new String[] {fieldName});
        }
    }
    
    private void updateFieldAfterModifyPeriodCategory(String periodCategory, DynamicObject periodInfo, 
            String fieldName, String fieldCode) {
        // Category "1": the field is locked and takes the period's date under fieldCode, or null.
        // Category "0": only unlocks, leaving the value alone.
        if ("1".equals(periodCategory)) {
            // 累计模式
            this.getView().setEnable(Boolean.FALSE, new String[] {fieldName});
            if (SWCObjectUtils.isEmpty(periodInfo)) {
                this.getModel().setValue(fieldName, null);
            }
            else {
                this.getModel().setValue(fieldName, periodInfo.getDate(fieldCode));
            }
        }
        else if ("0".equals(periodCategory)) {
            // 日历模式
            this.getView().setEnable(Boolean.TRUE, new String[] {fieldName});
        }
    }
    
    /**
     * 设置计算规则版本
     * 
     * @param calRule
     * @param endDate
     */
    private void setCalRuleV(DynamicObject calRule, Date endDate) {
    	// 计算规则或薪资截止日期为空时，无法确认版本的时效，清空值
    	if(SWCObjectUtils.isEmpty(calRule) || SWCObjectUtils.isEmpty(endDate)) {
    		this.getView().setEnable(Boolean.FALSE, new String[] { "calrulev" });
            this.getModel().setValue("calrulev", null);
    		return;
    	}
        // Looks up versions of this rule with datastatus 1, 2 or 0 that became effective on or
        // before the end date.
        QFilter filter = new QFilter("bo", "=", Long.valueOf(calRule.getLong("id")));
        filter.and("datastatus", "in", new String[]{"1","2","0"});
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrulehis");
        filter.and("bsed", "<=", endDate);
        String selectProperties = "id,bo";
        DynamicObject[] calRuleVs = helper.query(selectProperties,
                new QFilter[] {filter}, "bo asc,bsed desc");
        if (calRuleVs != null && calRuleVs.length > 0) {
            this.getModel().setValue("calrulev", 
            		Long.valueOf(calRuleVs[0].getLong("id")));
        } else {
        	// No version: the field is cleared and the flag set so the F7 click is refused with
        	// the same message.
        	this.getModel().setValue("calrulev", null);
        	this.getPageCache().put(IS_CALRULEV_F7_NULL, "true");
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "计算规则在薪资截止日期前不存在已生效的数据版本，建议重新配置计算规则版本信息或更改薪资起止日期。",
                            "CalPayrollTaskEdit_21", "swc-hsas-formplugin", new Object[0]));
        }
        // Unlocked whenever a rule and end date exist; if no version was found, the picker is
        // still blocked by the flag.
        this.getView().setEnable(Boolean.TRUE, new String[] { "calrulev" });
    }
    
    /**
     * 设置计算规则版本下拉框
     * 
     */
    private void setCalRuleVF7Filter() {
    	DynamicObject calRule = this.getView().getModel().getDataEntity().getDynamicObject("calrule");
    	BasedataEdit calrulevF7 = this.getControl("calrulev");
        // Zero marks "no rule"; then the filter set before is left in place.
        long calruleId = 0;
        if(!SWCObjectUtils.isEmpty(calRule)) {
        	calruleId = calRule.getLong("id");
        } 

        if(calruleId != 0) {
        	// Same conditions as the lookup in setCalRuleV, so the list offers the versions the
        	// default was chosen from. Without an end date the bsed bound is dropped.
        	QFilter qFilter = new QFilter("datastatus", "in", new String[] {"1","2","0"});
    		qFilter.and("bo", "=", calruleId);
    		Date endDate = this.getModel().getDataEntity().getDate("ENDDATE");
    		if(null != endDate) {
    			qFilter.and("bsed", "<=", endDate);
    		}
    		calrulevF7.setQFilter(qFilter);
        }
    }
    
    /**
     * 设置支付主体版本
     * 
     * @param paySubject
     * @param endDate
     */
    private void setPaySubjectV(DynamicObject paySubject, Date endDate) {
        // Mirrors setCalRuleV for hsbs_paysubjecthis: the latest version with bsed on or before
        // the end date, or a cleared field plus the flag and warning.
        if (!SWCObjectUtils.isEmpty(paySubject) && !SWCObjectUtils.isEmpty(endDate)) {
            this.getView().setEnable(Boolean.TRUE, new String[] { "paysubjectv" });
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paysubjecthis");
            QFilter filter = new QFilter("bo", "=",Long.valueOf(paySubject.getLong("id")));
            filter.and("datastatus", "in", new String[]{"1","2","0"});
            filter.and("bsed", "<=", endDate);
            String selectProperties = "id,bo";
            DynamicObject[] paySubjectVs = helper.query(selectProperties, new QFilter[] { filter }, "bo asc,bsed desc");
            if (paySubjectVs != null && paySubjectVs.length > 0) {
                this.getModel().setValue("paysubjectv", Long.valueOf(paySubjectVs[0].getLong("id")));
            } else {
            	this.getModel().setValue("paysubjectv", null);
            	this.getPageCache().put(IS_PAYSUBJECTV_F7_NULL, "true");
                this.getView().showTipNotification(ResManager
                        .loadKDString("支付主体在薪资截止日期前不存在已生效的数据版本，建议重新配置支付主体版本信息或更改薪资起止日期。",
                                "CalPayrollTaskEdit_22", "swc-hsas-formplugin", new Object[0]));
            }
        } else {
            // A missing subject or end date clears and locks the version field.
            this.getModel().setValue("paysubjectv", null);
            this.getView().setEnable(Boolean.FALSE, new String[] { "paysubjectv" });
        }
    }
    
    /**
     * 设置支付主体版本下拉框
     */
    private void setPaySubjectVF7Filter() {
    	DynamicObject paySubject = this.getModel().getDataEntity().getDynamicObject("paysubject"); 
    	// Same conditions as setPaySubjectV; without a subject the previous filter stays.
    	if(!SWCObjectUtils.isEmpty(paySubject)) {
    		// 重新设置支付主体版本
    		long paysubjectId = paySubject.getLong("id");
    		QFilter qFilter = new QFilter("datastatus", "in", new String[] {"1","2","0"});
    		qFilter.and("bo", "=", paysubjectId);
    		Date endDate = this.getModel().getDataEntity().getDate("ENDDATE");
    		if(null != endDate) {
    			qFilter.and("bsed", "<=", endDate);
    		}
    		BasedataEdit paySubjectvF7 = this.getControl("paysubjectv");
    		paySubjectvF7.setQFilter(qFilter);
    	}
        
    }
    
    /**
     * 初始化跟踪人信息，根据当前登录者用户信息
     */
    private void setDefaultTracker() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only a new task gets a default: a one-element collection holding the current user's
        // bos_user record.
        if (OperationStatus.ADDNEW.equals(status)) {
            Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("bos_user");
            DynamicObject dynamicObject = serviceHelper.queryOne(currentUserId);
            DynamicObjectCollection collection = new DynamicObjectCollection();
            collection.add(dynamicObject);
            this.getModel().setValue("tracker", collection);
        }
    }
    
    /**
     * 设置跟踪人信息。设置F7过滤
     * 
     */
    private void setTrackerFilter() {
    	// Only records with enable "1" can be picked as trackers.
    	QFilter qFilter =new QFilter("enable", "=", "1");
    	BasedataEdit trackerF7 = (BasedataEdit)this.getControl("tracker");
    	trackerF7.setQFilter(qFilter);
    }
    
    /**
     * 设置核算后处理方式
     * 
     * @param payrollGroupV
     */
    private void setAfterCal(DynamicObject payrollGroupV) {
        // Copies the version's aftercal string to the task, then derives personalpay and ischanged
        // from it.
        if (SWCObjectUtils.isEmpty(payrollGroupV)) {
            this.getModel().setValue("aftercal", "");
        }else {
            String aftercal = payrollGroupV.getString("aftercal");
            this.getModel().setValue("aftercal", aftercal);
        }
        this.cascadeAfterCal();
        this.updateIsChange();
    }
    
    /**
     * 根据核算后处理方式级联设置个人发放
     */
    private void cascadeAfterCal() {
    	String aftercal = (String) this.getModel().getValue("aftercal");
        // An empty string leaves personalpay untouched; otherwise it is true exactly when the
        // string contains "1", e.g. ",1," gives true and ",," gives false.
        if (SWCStringUtils.isNotEmpty(aftercal)) {
            if (aftercal.contains("1")) {
            	this.getModel().setValue("personalpay", true);
            } else {
            	this.getModel().setValue("personalpay", false);
            } 
        }
    }
    
    /**
     * 是否变更 否：薪资核算组与任务单上一致 是：薪资核算组与任务单上不一致
     */
    private void updateIsChange() {
    	DynamicObject payrollGroupV = (DynamicObject) this.getModel().getValue("payrollgroupv");
    	// Without a version there is nothing to compare, so ischanged keeps its value.
    	if(SWCObjectUtils.isEmpty(payrollGroupV)) {
    		return;
    	}
    	DynamicObject dataEntity = this.getModel().getDataEntity();
        String aftercal_grp = payrollGroupV.getString("aftercal");
        String aftercal = dataEntity.getString("aftercal");
        // "0" when the task's aftercal equals the version's, "1" when it differs.
        if (SWCStringUtils.equals(aftercal_grp, aftercal)) {
            // 后续处理方式无变更
            this.getModel().setValue("ischanged", "0");
        } else {
            this.getModel().setValue("ischanged", "1");
        }
    }
    
    /**
     * 设置核算频率和周期类型
     * 
     * @param payrollGrpV
     * @param calRule
     */
    private void setFrequencyAndPeriodType(DynamicObject payrollGrpV, DynamicObject calRule) {
        if (!SWCObjectUtils.isEmpty(calRule) && !SWCObjectUtils.isEmpty(payrollGrpV)) {
            IDataModel model = this.getModel();
            // The version is reloaded from hsas_payrollgrphis with its fixed-period entries before
            // they are read.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrphis");
            QFilter filter = new QFilter("id", "=", Long.valueOf(payrollGrpV.getLong("id")));
            String selPros = "id, fixedperiodcalruleentry, calfrequency, calperiod, fixedcalrule";
            payrollGrpV = helper.queryOne(selPros, new QFilter[] { filter });
            DynamicObjectCollection fixedCalRuleEntrys = payrollGrpV.getDynamicObjectCollection("fixedperiodcalruleentry");
            // Every entry whose rule matches sets frequency and period type and clears the period;
            // if none matches, the fields keep their values.
            for(DynamicObject entry:fixedCalRuleEntrys) {
            	if(SWCObjectUtils.equals(Long.valueOf(calRule.getLong("id")), 
            			Long.valueOf(entry.getLong("fixedcalrule.id")))){
            		model.setValue("calfrequency", entry.get("calfrequency"));
                    model.setValue("periodtype", Long.valueOf(entry.getLong("calperiod.id")));
                    model.setValue("period", null);
            	}
            }
        } else {
        	// Missing rule or version clears frequency and period type.
        	this.getModel().setValue("calfrequency", null);
        	this.getModel().setValue("periodtype", null);
        }
    }
    
    /**
     * 设置工具条不可见
     */
    private void setToolbarVisible() {
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    	OperationStatus status = formShowParameter.getStatus();
        // Only in view status: bar_modify is shown when checkModifyVisible returns null. The
        // reason is shown only when the page was switched here by checkBeforeModify, which sets
        // from=modify.
        if(OperationStatus.VIEW.equals(status)) {
	        String errorMsg = this.checkModifyVisible();
	        if (SWCStringUtils.isEmpty(errorMsg)) {
	            this.getView().setVisible(Boolean.TRUE, new String[] { "bar_modify" });
	        } else {
	        	String from = (String) formShowParameter.getCustomParam("from");
	        	if(SWCStringUtils.equalsIgnoreCase(from, "modify")) {
	                this.getView().showErrorNotification(errorMsg);
	        	}
	            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_modify" });
	        }
        }
        
    }
    
    /**
     * 判断是否允许修改
     */
    private String checkModifyVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        int calpersoncount = dataEntity.getInt("calpersoncount");
        String taskStatus = dataEntity.getString("taskstatus");
        long calTaskId = dataEntity.getLong("id");
        // Checked in order closed, disused, then calculated persons; the first hit is returned.
        if (CalPayrollTaskStateEnum.CLOSED.getCode().equals(taskStatus)) {
            return ResManager.loadKDString("该核算任务已经关闭，不能再修改数据", "CalPayrollTaskEdit_15", "swc-hsas-formplugin", new Object[0]);
        } 
        if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskStatus)) {
            return ResManager.loadKDString("该核算任务已经废弃，不能再修改数据", "CalPayrollTaskEdit_16", "swc-hsas-formplugin", new Object[0]);
        } 
        // count is the number of uncalculated persons. Example: 10 persons with 8 uncalculated is
        // refused; 10 with 10 uncalculated, or 0 persons, is allowed.
        int count = CalPayrollTaskHelper.countUncalPerson(calTaskId);
        if (calpersoncount > 0 && count < calpersoncount) {
            return ResManager.loadKDString(
                    "只有核算任务中没有添加核算人员，或者核算人员的核算状态都为 “未计算”时才允许进行数据修改。", "CalPayrollTaskEdit_26", "swc-hsas-formplugin",
                    new Object[0]);
        } 
        return null;
    }
    
    /**
     * 默认显示 是否变更FALSE
     */
    private void setDefaultAfterCalVis() {
    	// personalpay is locked whenever the form is bound.
    	this.showChangeView(false);
    }
    
    /**
     * 设置个人发放是否可编辑
     * 
     * @param isChange
     */
    private void showChangeView(boolean isChange) {
        this.getView().setEnable(isChange, new String[] { "personalpay" });
    }
    
    /**
     * 校验计算规则版本中是否具有实发项目
     */
	private List<String> verifyCalRulevHasPayoutItem() {
		List<String> errorList = new ArrayList<String>(16);
		// Return contract: null means the error was already shown and calrulev cleared; otherwise
		// a list holding zero or one warning.
		String afterCal = (String) this.getModel().getValue("aftercal");
		// isPayout is true when aftercal contains the PERSONALPAY code.
		boolean isPayout = afterCal.contains(AfterCalEnum.PERSONALPAY.getCode());
		
        DynamicObject calRuleVObj = (DynamicObject) this.getModel().getValue("calrulev");
        if (calRuleVObj != null) {
        	boolean hasPayoutItem = verifyHasPayoutItem(calRuleVObj);
        	if(!hasPayoutItem) {
        		// If personal pay is part of after-calc, a rule version without payout items is
        		// rejected outright. Without personal pay it is kept with a warning.
        		if(isPayout) {
        			this.getModel().setValue("calrulev",null);
        			String msg = ResManager.loadKDString("核算后处理方式含个体发放，所选计算规则版本需包含至少一项实发项目，请重新选择", "CalPayrollTaskEdit_9", "swc-hsas-formplugin", new Object[0]);
        			this.getView().showErrorNotification(msg);
        			//已经提示了直接返回null
        			return null;
        		}
        		else {
        			String msg = ResManager.loadKDString("所选计算规则版本中无实发项目，无法进行薪资发放，请谨慎选择", "CalPayrollTaskEdit_10", "swc-hsas-formplugin", new Object[0]);
        			errorList.add(msg);
        		}
        	}
        }
        return errorList;
    }
    
    private boolean verifyHasPayoutItem(DynamicObject calRuleVObj) {
    	// True at the first entry flagged ispayoutitem; a null version or no flagged entry gives
    	// false.
    	if(calRuleVObj != null) {
    		DynamicObjectCollection calRuleVEnt = calRuleVObj.getDynamicObjectCollection("calruleitementry");
        	for(DynamicObject ent:calRuleVEnt) {
        		boolean ispayoutitem = ent.getBoolean("ispayoutitem");
        		if(ispayoutitem) {
        			return true;
        		}
        	}
        	return false;
    	}
    	return false;
    }
    
    /**
     * 根据业务日期设置业务年月
     */
    private void setPayrollYearAndMonth() {
    	Date payrollDate = this.getModel().getDataEntity().getDate("payrolldate");
        if (payrollDate != null) {
            // The year display is the first day of the payroll month; Calendar months start at 0,
            // hence month - 1. The time of day comes from the current instant, because only year,
            // month and day are set.
            int year = SWCDateTimeUtils.getYear(payrollDate);
            int month = SWCDateTimeUtils.getMonth(payrollDate);
            this.getModel().setValue("payrollyear", year);
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, 1);
            this.getModel().setValue("payrollyearshow", calendar.getTime());
            this.getModel().setValue("payrollmonth", month);
        } else {
        	// Without a payroll date the display, year and month are all cleared.
        	this.getModel().setValue("payrollyearshow", null);
            this.getModel().setValue("payrollyear", "");
        	this.getModel().setValue("payrollmonth", "");
        }
        this.updateView("payrollyearshow", "payrollmonth");
    }
    
    /**
     * 设置单据编号
     */
    private void setNumber() {
        // The helper derives the number from the whole entity, so it is rebuilt whenever payroll
        // date or count changes.
        String number = CalPayrollTaskHelper.getCalTaskNumber(this.getModel().getDataEntity());
        this.getView().getModel().setValue("number", number);
    }
    
    /**
     * 校验汇率日期需要在薪资起止日期之内
     */
    private String verifyExrateDate() {
    	Date startDate = this.getView().getModel().getDataEntity().getDate("STARTDATE");
    	Date endDate = this.getView().getModel().getDataEntity().getDate("ENDDATE");
        Date exrateDate = this.getView().getModel().getDataEntity().getDate("exratedate");
        
        // Only checked when all three dates exist. Each is passed through getDateWithoutMinTs
        // before the comparison, and the bounds are inclusive, so a date equal to start or end
        // passes.
        if (exrateDate != null && startDate!=null && endDate != null) {
        	// 设置日期格式
            startDate = SWCDateTimeUtils.getDateWithoutMinTs(startDate);
            endDate = SWCDateTimeUtils.getDateWithoutMinTs(endDate);
            exrateDate = SWCDateTimeUtils.getDateWithoutMinTs(exrateDate);
            if(exrateDate.before(startDate)||exrateDate.after(endDate)) {
            	// 汇率日期小于薪资起始日期或汇率日期大于薪资截止日期
                return ResManager.loadKDString("汇率日期在薪资起止日期范围外，请谨慎选择",
                        "CalPayrollTaskEdit_3", "swc-hsas-formplugin", new Object[0]);
            }
        }
        return null;
    }

    /**
     * 校验计算规则版本变化
     */
    private void verifyCalRulevEntity() {
    	List<String> errorList = this.verifyCalRulevHasPayoutItem();
        // A null list means verifyCalRulevHasPayoutItem already reported the problem.
        if (errorList == null) {
            return;
        }
        if (errorList.size() == 1) {
            // One warning becomes a tip; several become a result form.
            this.getView().showTipNotification(errorList.get(0));
        } else if (errorList.size() > 1) {
            this.showOperationResult(
                    ResManager.loadKDString("计算规则版本", 
                            "CalPayrollTaskEdit_8", "swc-hsas-formplugin", new Object[0]),
                    ResManager.loadKDString("存在警告提示，请检查修改", 
                            "CalPayrollTaskEdit_1", "swc-hsas-formplugin", new Object[0]), 
                    errorList);
        }
    }
    
    /**
     * 设置表单显示
     * @param operateName
     * @param title
     * @param failList
     */
    private void showOperationResult(String operateName, String title, List<String> failList) {
        // Opens the shared operation-result form listing every message under the given title.
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
        this.getView().showForm(parameters);
    }

    /**
     * 校验支付主体是否接口对接
     */
    private void verifyPaySubjectVEvent() {
    	String error = this.verifyCashIntergration();
        if (SWCStringUtils.isNotEmpty(error)) {
        	this.getView().showTipNotification(error);
        }
    }


    /**
     * 校验支付主体是否对接出纳系统
     */
    private String verifyCashIntergration() {
        // Warns only when personalpay is true and the version's cashintergration lacks "1",
        // ignoring case. A null value counts as lacking it.
        DynamicObject paySubjectVObj = (DynamicObject) this.getView().getModel().getValue("paysubjectv");
        if (paySubjectVObj != null) {
            Boolean isPersonalpay = (Boolean) this.getModel().getValue("personalpay");
            String cashintergration = paySubjectVObj.getString("cashintergration");
            boolean isKingdee = cashintergration != null
                    && (SWCStringUtils.indexOfIgnoreCase(cashintergration, "1") >= 0);
            // 支付主体已选，个人发放已选且支付主体版本未设置对接出纳系统时提示用户
            if (!isKingdee && isPersonalpay != null && isPersonalpay) {
                return ResManager.loadKDString("当前支付主体版本未设置对接的出纳系统，"
                        + "该核算任务后续无法线上提交出纳进行薪资发放，请谨慎选择。", "CalPayrollTaskEdit_13","swc-hsas-formplugin", new Object[0]);
            } 
        } 
        return null;
    }
    
    /**
     * 校验薪资核算组版本在薪资截止日期内是否有效
     */
    private String verifyPayrollGrpV() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject payrollGrpV = dataEntity.getDynamicObject("payrollgroupv");
        // Warns when the version's bsed lies after the end date; only the end date is normalised.
        // Missing dates skip the check.
        if (!SWCObjectUtils.isEmpty(payrollGrpV)) {
            Date endDate = dataEntity.getDate("ENDDATE");
            Date bsed = payrollGrpV.getDate("bsed");
            if (endDate != null && bsed != null) {
                endDate = SWCDateTimeUtils.getDateWithoutMinTs(endDate);
                if (bsed.after(endDate)) {
                    return ResManager.loadKDString("所选薪资核算组版本在薪资起止日期范围内无效，可能会出现错误数据，"
                            + "建议重新维护薪资核算组版本或薪资起止日期。", "CalPayrollTaskEdit_19","swc-hsas-formplugin", new Object[0]);
                }
            }
        }
        return null;
    }
    
    /**
     * 根据薪资核算组版本的汇率取值规则设置汇率日期
     */
    private void setExrateDate() {
    	Date dateStart = this.getModel().getDataEntity().getDate("STARTDATE");
    	Date dateEnd = this.getModel().getDataEntity().getDate("ENDDATE");
    	DynamicObject payrollGroupV = this.getModel().getDataEntity().getDynamicObject("payrollgroupv");
    	// Needs both range dates, a category other than null or "0", and a group version.
    	if(null == dateStart
    	|| null == dateEnd) {
    		// 设置没有值
    		return;
    	}
    	String periodcategory = this.getModel().getDataEntity().getString("periodcategory");
    	// 周期分类为0或未选择薪资核算组版本时无需设置日期
    	if(null == periodcategory
    	|| SWCStringUtils.equals(periodcategory, "0")
    	|| SWCObjectUtils.isEmpty(payrollGroupV)) {
    		return;
    	}
    	Date exrateDate = null;
    	int rateday = payrollGroupV.getInt("rateday");
    	boolean islastDay = payrollGroupV.getBoolean("islastday");
    	// islastday takes the end date. Otherwise rateday 0 leaves the field unchanged.
    	if(islastDay) {
    		exrateDate = dateEnd;
    	} else {
    		if(rateday == 0) {
    			// 如果汇率日期天数是0天，则不设置任何处理
    			return;
    		}
    		// 薪资起止日期相差天数小于汇率取值天数时，取薪资截止日期
    		long timeLength = dateEnd.getTime() - dateStart.getTime();
    		// dayLength is the number of whole days between start and end, truncated. Example: a
    		// range 30 days long with rateday 5 gives start + 4 days, because the start day counts
    		// as day 1; rateday 31 exceeds 30 and gives the end date.
    		int dayLength = (int)(timeLength/(1000l * 24 * 3600));
    		if(rateday > dayLength) {
    			exrateDate = dateEnd;
    		}
    		else {
    			// 天数为1时取薪资起始日期，此处减一表示薪资开始日期算一天
    			exrateDate = SWCDateTimeUtils.addDay(dateStart,rateday-1);
    		}
    	}
    	// 去除时分秒部分
		exrateDate = SWCDateTimeUtils.getDateWithoutTime(exrateDate);
    	// Set inside beginInit/endInit so the exchange-rate change handler and its warning do not
    	// run; updateView then shows it.
    	this.getModel().beginInit();
    	this.getModel().setValue("exratedate", exrateDate);
    	this.getModel().endInit();
    	this.updateView("exratedate");
    }
    
    private void afterCalSave() {
    	// aftercal is rebuilt before updateIsChange compares it with the version; personalpay is
    	// then locked and the cash warning rechecked.
    	this.updateAfterCalStr();
    	this.updateIsChange();
    	this.showChangeView(false);
    	this.verifyPaySubjectVEvent();
    }
    
    private void updateAfterCalStr() {
    	Boolean personalpay = (Boolean) this.getModel().getValue("personalpay");
        // Builds "," or ",<PERSONALPAY code>,", the comma-wrapped form that the contains checks
        // read.
        StringBuilder sb = new StringBuilder();
        sb.append(',');
        if (personalpay != null && personalpay) {
        	sb.append(AfterCalEnum.PERSONALPAY.getCode());
            sb.append(',');
        }
        String afterCalStr = sb.toString();
        this.getModel().setValue("aftercal", afterCalStr);
    }
    
    /**
     * 添加核算互斥表
     * 
     * @param successPkIds
     */
    private void addMutexItem(List<Object> successPkIds) {
        if (null == successPkIds || successPkIds.isEmpty()) {
            return;
        } 
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltablemutex");
        DynamicObjectCollection saveColl = new DynamicObjectCollection();
        // One empty hsas_caltablemutex record per task id, saved together in one call.
        for(Object object : successPkIds) {
        	DynamicObject tempDynamicObject = helper.generateEmptyDynamicObject();
            tempDynamicObject.set("calpayrolltask", object);
            saveColl.add(tempDynamicObject);
        }
        helper.save(saveColl);
    }
    
    /**
     * 删除核算互斥表
     * 
     * @param successPkIds
     */
    private void delMutexItem(List<Object> successPkIds) {
        if (null == successPkIds || successPkIds.isEmpty()) {
            return;
        } 
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltablemutex");
        // Deletes every mutex row whose calpayrolltask is among the deleted ids.
        QFilter filter = new QFilter("calpayrolltask", "in", successPkIds);
        QFilter[] filters = new QFilter[]{filter};
        helper.deleteByFilter(filters);
    }
    
    /**
     * 释放缓存的计算后处理方式变更
     */
    private void releaseCacheIsChange() {
        IPageCache pageCache = this.getPageCache();
        pageCache.remove("changAfterCal");
    }
    
    /**
     * 设置个人发放不可编辑，并按核算后处理方式级联设置
     */
    private void afterCalCancel() {
    	this.showChangeView(false);
    	this.cascadeAfterCal();
    }
    
    protected String getDataMutexLock(Object caltaskId) {
    	// No mutex row means the task was never saved through this form, so no lock can exist and
    	// null is returned.
    	QFilter[] filters = this.getLockFilters(caltaskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltablemutex");
        DynamicObject calMutex = helper.queryOne("id", filters);
        if (null == calMutex) {
            return null;
        }
        // The lock is looked up on the mutex row id in the view group of hsas_caltablemutex; the
        // holder's userid comes back, or null when unlocked.
        String groupId = MutexHelper.getMutexGroupId("hsas_caltablemutex", "view");
        DataMutex dataMutex = DataMutex.create();
        long id = calMutex.getLong("id");
        Map<String, String> mutex = dataMutex.getLockInfo(String.valueOf(id), groupId, "hsas_caltablemutex");
        // The DataMutex is closed right after reading; a close failure is logged and the lock info
        // is still returned.
        try {
            dataMutex.close();
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        if(null != mutex && !mutex.isEmpty())
            return mutex.get("userid");
        return null;
    }
    
    private QFilter[] getLockFilters(Object calTaskId) {
    	// Single filter on calpayrolltask, shared by the mutex lookup.
    	QFilter filter = new QFilter("calpayrolltask", "=", calTaskId);
    	QFilter[] filters = new QFilter[] { filter };
        return filters;
    }
    
    private boolean checkAllowModify() {
    	SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
    	// An unsaved task, or one not found in storage, may always be saved.
    	Object pk = this.getModel().getDataEntity().getPkValue();
    	if(this.isEmptyPkValue(pk)) {
    		return true;
    	}
    	String selectProperties = "id,taskstatus";
    	// Status is read from the stored record rather than the form, so a status change made
    	// elsewhere is seen.
    	DynamicObject calTask = helper.queryOriginalOne(selectProperties, pk);
    	if(SWCObjectUtils.isEmpty(calTask)) {
    		return true;
    	}
    	String taskStatus = calTask.getString("taskstatus");
    	if (CalPayrollTaskStateEnum.PROCESSING.getCode().equals(taskStatus)) {
    		// In processing status the key is only present when the task had no persons at load.
    		// Then any hsas_caltable row created since then blocks the save.
    		if(SWCObjectUtils.isEmpty(this.getPageCache().get(IS_CALTASK_ADD_PERSON))) {
    			// 页面加载时未标记为无核算人员，无需校验核算列表
    			return true;
    		}
    		// 设置核算表实体
    		helper.setEntityName("hsas_caltable");
    		QFilter qFilter = new QFilter("caltask", "=", pk);
    		int totalCount = helper.count(qFilter.toArray());
    		if(totalCount>0) {
    			this.getView().showErrorNotification(ResManager.loadKDString("当前薪资核算任务已进行过核算列表操作，请退出当前页面后重新进入。",
                        "CalPayrollTaskEdit_29", "swc-hsas-formplugin", new Object[0]));
    			return false;
    		}
        } else {
            // Any stored status other than processing blocks the save with this message.
            this.getView().showErrorNotification(
                    ResManager.loadKDString(
                            "只有核算任务中没有添加核算人员，或者核算人员的核算状态都为 “未计算”时才允许进行数据修改。", "CalPayrollTaskEdit_26", "swc-hsas-formplugin",
                            new Object[0]));
            return false;
        }
    	return true;
    }
    
    boolean isEmptyPkValue(Object pk) {
        // Null or empty, Long 0 and Integer 0 all count as "not yet saved".
        return SWCObjectUtils.isEmpty(pk) || ((pk instanceof Long) && (((Long) pk).longValue() == 0))
                || ((pk instanceof Integer) && (((Integer) pk).intValue() == 0));
    }
    
    private boolean isChangeAfterCal() {
    	IPageCache pageCache = this.getPageCache();
        // A missing or empty entry means no pending change; otherwise the text is parsed as a
        // boolean, case-insensitively.
        String isChangeAfterCalStr = pageCache.get("changAfterCal");
    	if(SWCStringUtils.isEmpty(isChangeAfterCalStr)) {
    		return false;
    	}
        boolean isChangeAfterCal = Boolean.parseBoolean(isChangeAfterCalStr);
        return isChangeAfterCal;
    }
    
    private boolean checkAfterCalMustinput() {
    	Boolean personalpay = (Boolean) this.getModel().getValue("personalpay");
        // Only an explicit true counts; null is treated as not chosen.
        if (personalpay != null && personalpay) {
          return true;
        }
        return false;
    }
    
    /**
     * 校验薪资截止日期与业务日期的年月是否一致
     */
    private String verifyPayrollDate() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date endDate = dataEntity.getDate("ENDDATE");
        Date payrollDate = dataEntity.getDate("payrolldate");
        // Both dates must exist; year and month of end date and payroll date must agree, otherwise
        // a warning text is returned.
        if (endDate != null && payrollDate != null) {
            if(SWCDateTimeUtils.getYear(endDate) != SWCDateTimeUtils.getYear(payrollDate)
            || SWCDateTimeUtils.getMonth(endDate) != SWCDateTimeUtils.getMonth(payrollDate)) {
            	return ResManager.loadKDString("薪资起止日期的截止日期与薪资所属年月不符，可能会出现错误数据",
                        "CalPayrollTaskEdit_2", "swc-hsas-formplugin", new Object[0]);
            }
        }
        return null;
    }
    
    /**
     * 校验薪资截止日期与业务年是否一致
     */
    private String verifyPayrollYear() {
    	DynamicObject dataEntity = this.getModel().getDataEntity();
        Date endDate = dataEntity.getDate("ENDDATE");
        Date payrollYear = dataEntity.getDate("payrollyearshow");
        // Only the years are compared here, unlike verifyPayrollDate.
        if (endDate != null && payrollYear != null) {
            if(SWCDateTimeUtils.getYear(endDate) != SWCDateTimeUtils.getYear(payrollYear)) {
            	return ResManager.loadKDString("薪资起止日期的截止日期与薪资所属年不符，可能会出现错误数据",
                        "CalPayrollTaskEdit_20", "swc-hsas-formplugin", new Object[0]);
            }
        }
        return null;
    }
    
    /**
     * 薪资截止日期变化后的校验提示
     */
    private void endDateChangeEvent() {
    	// Collects the group-version and exchange-rate warnings; one becomes a tip, two a result
    	// form.
    	List<String> errorList = new ArrayList<String>(10);
		String error = this.verifyPayrollGrpV();
        if (SWCStringUtils.isNotEmpty(error)) {
            errorList.add(error);
        }
        error = this.verifyExrateDate();
        if (SWCStringUtils.isNotEmpty(error)) {
            errorList.add(error);
        }
        
        if (errorList.size() == 1) {
            this.getView().showTipNotification(errorList.get(0));
        } else if (errorList.size() > 1) {
            this.showOperationResult(
                    ResManager.loadKDString("选择薪资起止日期", 
                            "CalPayrollTaskEdit_0", "swc-hsas-formplugin", new Object[0]),
                    ResManager.loadKDString("存在警告提示，请检查修改", 
                            "CalPayrollTaskEdit_1", "swc-hsas-formplugin", new Object[0]), 
                    errorList);
        }
    }
    
    /**
     * 将新建方式设置成模板新建
     */
    private void setCreateTaskInfo() {
        IDataModel model = this.getModel();
        // Only an unsaved task (id 0) gets this creation info; saved tasks keep theirs.
        if(model.getDataEntity().getLong("id") == 0) {
	        model.setValue("tasknewmethod", "1");
	        model.setValue("tasknewtplhis", null);
	        model.setValue("tasknewmarkcode", null);
	        model.setValue("tasknewperson", model.getDataEntity().get("creator.name"));
        }
    }
    
    /**
     * 关键字段是否全部为空
     * 
     * @return
     */
    private boolean isFieldsEmpty() {
    	boolean isEmpty = true;
        // Stops at the first non-empty field; true only when all are empty.
        for (String field : BATCH_NULL_FIELDS) {
            isEmpty = SWCObjectUtils.isEmpty(this.getModel().getValue(field));
            if (!isEmpty) {
                return false;
            }
        }
        return isEmpty;
    }
    
    private boolean isFieldsModify() {
    	DynamicObject dataEntity = this.getModel().getDataEntity();
    	// true means nothing would be lost by switching the category: personalpay is off and every
    	// key field is empty.
    	boolean personalpay = dataEntity.getBoolean("personalpay");
    	return (!personalpay && this.isFieldsEmpty());
    }
    
    private DynamicObject getPeriodInfo(DynamicObject periodInfo) {
        if (SWCObjectUtils.isEmpty(periodInfo)) {
        	return periodInfo;
        }
        // The period from the change set is reloaded from hsas_calperiod with the date fields the
        // setters read; an empty value is returned as is.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calperiod");
        QFilter filter = new QFilter("id", "=", Long.valueOf(periodInfo.getLong("id")));
        String selectPros = "id, startdate, enddate, ratedate,paydate, periodyear, perioddate";
        periodInfo = serviceHelper.queryOne(selectPros, new QFilter[] { filter });
        return periodInfo;
    }
    
    /**
     * 设置字段可见及是否必录
     * 
     * @param tag
     * @param keys
     */
    private void setFieldVisibleMustInput(boolean tag, String... keys) {
        // Visibility and must-input change together, so a hidden field is never required on save.
        for (String key : keys) {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(key);
            fieldEdit.setMustInput(tag);
            fieldEdit.setVisible(key, tag);
        }
    }
    
    /**
     * 设置新建信息面板 ： 折叠
     */
    private void setCreateInfoPanel() {
        // The creation-info panel starts collapsed on every bind.
        Container flexPanel = (Container) this.getView().getControl("fs_createinfo");
        flexPanel.setCollapse(true);
    }
    
    /**
     * 判断计算规则版本是否发生变化
     * 
     * @return
     */
    private boolean isCalRuleVChanged() {
    	DynamicObject calRulevNewDy = this.getModel().getDataEntity()
                .getDynamicObject("calrulev");
        // Baseline saved by setPartModifyPage. With no current version, it counts as a change
        // exactly when a baseline existed.
        String calRuleVId = this.getView().getPageCache().get(CAL_RULEV_OLD_STR);
        if (calRulevNewDy == null) {
            return calRuleVId != null;
        }
        // Same id means unchanged without any query.
        if (SWCObjectUtils.equals(calRulevNewDy.getString("id"), calRuleVId)) {
            return false;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrulehis");
        String selPros = "calruleitementry,salaryitem";
        // Loads the old version's item entries to compare with the current one.
        DynamicObject calRulevOldDy = helper.queryOne(selPros,
                new QFilter[] {new QFilter("id", "=", calRuleVId)});
        DynamicObjectCollection calruleitementryOld = calRulevOldDy
                .getDynamicObjectCollection("calruleitementry");
        DynamicObjectCollection calruleitementryNew = calRulevNewDy
                .getDynamicObjectCollection("calruleitementry");
        // A different count is a change. Otherwise salary item ids are compared position by
        // position, so old A,B against new A,B is unchanged and new B,A is changed.
        if (calruleitementryNew.size() != calruleitementryOld.size()) {
            return true;
        }
        for (int i = 0; i < calruleitementryNew.size(); i++) {
            if (((DynamicObject) calruleitementryNew.get(i)).getLong("salaryitem.id")
                    != ((DynamicObject) calruleitementryOld.get(i)).getLong("salaryitem.id")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 设置页面为部分修改的信息
     * 
     * @param dataEntity
     */
    private void setPartModifyPage(DynamicObject dataEntity) {
        
        // Partial modify leaves only calrulev editable and hides delete and save-and-new.
        this.getView().setEnable(Boolean.FALSE,
                new String[] { "name", "adminorg",
                        "periodcategory", "payrollgroup",
                        "payrollgroupv", "description",
                        "calrule", "period", 
                        "daterange", "exratedate", "paydate",
                        "payrollyearshow", "payrolldate", "calcount",
                        "org", "paysubject", "paysubjectv",
                        "tracker", "ishandleproration", 
                        "isautoprorationtask" });
        this.getView().setEnable(Boolean.TRUE, new String[] { "calrulev" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "bar_delete", "bar_saveandnew" });
        
        // The rule version can be held as a Long or as a loaded object; either way its primary key
        // is stored as text for isCalRuleVChanged.
        Object calRuleV = dataEntity.get("calrulev");
        if (calRuleV != null) {
        	if (calRuleV instanceof Long) {
                this.getView().getPageCache().put(CAL_RULEV_OLD_STR, ((Long) calRuleV).toString());
            } else if (calRuleV instanceof DynamicObject) {
                this.getView().getPageCache().put(CAL_RULEV_OLD_STR, ((DynamicObject) calRuleV).getPkValue().toString());
            }
        }
        this.getView().getPageCache().put(IS_PART_MODIFY, "true");
    }
    
    /**
     * 根据业务年设置业务年显示
     */
    private void setPayrollYearShow() {
        IDataModel model = this.getModel();
        // 0 means no stored year and leaves the display as is. Otherwise the display date has that
        // year, with month, day and time from the current instant.
        int payrollYear = model.getDataEntity().getInt("payrollyear");
        if(payrollYear != 0) {
        	Calendar calendar = Calendar.getInstance();
        	calendar.set(Calendar.YEAR, payrollYear);
            model.setValue("payrollyearshow", calendar.getTime());
        }
    }
    
    /**
     * 是否正在添加核算人员或已经打开过核算列表
     * 
     * @param args
     * @return
     */
    private boolean checkIsOpenCalTable(BeforeDoOperationEventArgs args) {
        // The app cache holds add-person progress under cache_addperson_key_<task pk>. An entry
        // whose status is anything other than 2 cancels the operation.
        CalPersonAddProgressInfo progressMap = SWCAppCache.get("hsas").get(
                String.format("cache_addperson_key_%s", this.getModel().getDataEntity().getPkValue()), CalPersonAddProgressInfo.class);
        if (progressMap != null && 2 != progressMap.getStatus()) {
            args.setCancel(true);
            String format = ResManager.loadKDString("%s：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。",
                    "CalPayrollTaskEdit_17", "swc-hsas-formplugin", new Object[0]);
            String errorMsg = String.format(format, this.getModel().getDataEntity().getString("number"));
            this.getView().showErrorNotification(errorMsg);
            return true;
        }
        // 核算列表已被打开
        String userId = this.getDataMutexLock(this.getModel().getDataEntity().getPkValue());
        if (SWCStringUtils.isNotEmpty(userId)) {
            args.setCancel(true);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该核算任务已经打开了核算列表，不能再修改数据",
                            "CalPayrollTaskEdit_12", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        return false;
    }
    
    /**
     * 重新设置表单的分号流水号
     * 
     * @param formOperate
     */
    private void resetNumber(FormOperate formOperate) {
    	// getSerialNumber is called with false; its number goes on the form and its prefix and
    	// serial index go to the operation as option variables.
    	Map<String, Object> numberMap = CalPayrollTaskHelper.getSerialNumber(this.getModel().getDataEntity(), false);
        String number = MapUtils.getString(numberMap, "number");
        this.getView().getModel().setValue("number", number);
        String numberPrefix = MapUtils.getString(numberMap, "prefix");
        int serialIndex = MapUtils.getIntValue(numberMap, "serialIndex");
        formOperate.getOption().setVariableValue("numberPrefix", numberPrefix);
        formOperate.getOption().setVariableValue("serialIndex", String.valueOf(serialIndex));
    }
    
    /**
     * 保存的前置校验 true：校验不通过，取消保存；false：校验通过
     * 
     * @param args
     */
    private boolean checkBeforeSave(BeforeDoOperationEventArgs args) {
        // 判断当前薪资核算任务是否具备修改权限
        if(!this.checkAllowModify()) {
    		args.setCancel(true);
    		return true;
    	}
        // 计算后处理方式是否有变更
        boolean isChangeAfterCal = this.isChangeAfterCal();
        if (isChangeAfterCal) {
        	// 校验不通过，取消操作的执行
            args.setCancel(true);
            String msg = ResManager.loadKDString("核算后处理方式未保存", "CalPayrollTaskEdit_11", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return true;
        } else {
            // 后处理方式无变更
            this.updateIsChange();
            this.afterCalCancel();
        }
        return false;
    }
    
    private boolean checkCalMethod(BeforeDoOperationEventArgs args) {
    	// 核算后处理方式是否为空校验
        boolean isMustInput = this.checkAfterCalMustinput();
        if (!isMustInput) {
        	// 校验不通过，取消操作的执行
            args.setCancel(true);
            String msg = ResManager.loadKDString("请至少选择一种核算后处理方式。", "CalPayrollTaskEdit_27", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
        } else {
            //计算后处理含发放，所选计算规则版本需包含至少一项实发项目
            Boolean isPersonalpay = (Boolean) this.getModel().getValue("personalpay");
            if (isPersonalpay != null && isPersonalpay) {
            	DynamicObject calRuleVObj = (DynamicObject) this.getModel().getValue("calrulev");
                if (calRuleVObj != null) {
                	boolean hasPayoutItem = verifyHasPayoutItem(calRuleVObj);
                	// A version without payout items is cleared and the error shown; true tells
                	// the caller to stop.
                	if(!hasPayoutItem) {
            			String msg = ResManager.loadKDString("核算后处理方式含个体发放，所选计算规则版本需包含至少一项实发项目，请重新选择", "CalPayrollTaskEdit_9", "swc-hsas-formplugin", new Object[0]);
            			this.getView().showErrorNotification(msg);
            			this.getModel().setValue("calrulev",null);
            			return true;
                	}
                }
            }
        }
        return false;
    }
    
    /**
     * 修改前按核算表重建状态校验
     */
    private void checkBeforeModify() {
        // 判断核算表重建状态
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String dataRebuildStatus = dataEntity.getString("caltablestatus");
        String taskStatus = dataEntity.getString("taskstatus");
        
        // Dispatches on the stored calculation-table status: "1" checks modify rights, "2" shows
        // the in-progress dialog, "3" offers a rebuild for this task's primary key.
        switch (dataRebuildStatus) {
            case "1": 
                // Only a task in processing status is handled under "1"; other statuses do nothing
                // here.
                if (CalPayrollTaskStateEnum.PROCESSING.getCode().equals(taskStatus)) {
                    // 判断核算任务的核算人数是否为0
                    int calPersonCount = dataEntity.getInt("calpersoncount");
                    // With no persons, the page is switched to view status with from=modify and
                    // refreshed; setToolbarVisible then shows bar_modify or the reason.
                    if (calPersonCount <= 0) {
                        //该核算任务中没有添加核算人员
                    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    	formShowParameter.setCustomParam("from", "modify");
                    	formShowParameter.setStatus(OperationStatus.VIEW);
                        this.getView().updateView();
                        break;
                    } else {
                        // 未计算的核算人员数量
                        long calTaskId = dataEntity.getLong("id");
                        int count = CalPayrollTaskHelper.countUncalPerson(calTaskId);
                        // All persons uncalculated: the same switch, then the partial-modify
                        // layout. Any calculated person gives an error instead.
                        if (calPersonCount == count) {
                        	//核算任务中未计算人员与核算人员相等，支持部分修改
                        	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                        	formShowParameter.setCustomParam("from", "modify");
                        	formShowParameter.setStatus(OperationStatus.VIEW);
                            this.getView().updateView();
                            // 支持部分修改，进入修改界面
                            this.setPartModifyPage(dataEntity);
                            break;
                        } else {
                        	//该核算任务已进行过计算，无法修改
                        	this.getView().showErrorNotification(
                                    ResManager.loadKDString(
                                            "只有核算任务中没有添加核算人员，或者核算人员的核算状态都为 “未计算”时才允许进行数据修改。", "CalPayrollTaskEdit_26", "swc-hsas-formplugin",
                                            new Object[0]));
                            break;
                        }
                    }
                }
                break;
            case "2": 
                // 重建中
            	CalPayrollTaskHelper.showDialogIKnowItLoading(this);
                break;
            case "3": 
                // 重建中断
            	CalPayrollTaskHelper.showDialogConfirmRebuild(this, String.valueOf(dataEntity.getPkValue()));
                break;
            default:
                break;
        }
    }
    
    /**
     * 部分修改时，计算规则版本发生变化则记录到操作参数中
     * @param args
     */
    private void checkCalRuleVChanged(BeforeDoOperationEventArgs args) {
    	// Flags the operation only during partial modify and only when the rule version differs
    	// from the baseline.
    	if("true".equals(this.getPageCache().get(IS_PART_MODIFY)) && isCalRuleVChanged()) {
            FormOperate formOperate = (FormOperate) args.getSource();
            formOperate.getOption().setVariableValue("part_modify_and_calrulev_changed", "true");
        }
    }
    
    /**
     * 获取payrollgroupv
     * 
     * @param boId
     * @return
     */
    private DynamicObject[] getPayrollGroupVs(Long boId) {
        // Versions of the group with datastatus 1, 2 or 0 already effective now, newest first.
        // Category "0" also requires isallownofixedperiod "1".
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrphis");
        QFilter filter = new QFilter("bo", "=", boId);
        filter.and("datastatus", "in", new String[]{"1","2","0"});
        filter.and("bsed", "<=", new Date());
        String periodCategory = this.getModel().getDataEntity().getString("periodcategory");
        if("0".equals(periodCategory)) {
    		filter.and("isallownofixedperiod", "=", "1");
        }
        String selectProperties = "id,bo";
        DynamicObject[] payrollgroupvs = helper.query(selectProperties,
                new QFilter[] {filter}, "bo asc,bsed desc");
        return payrollgroupvs;
    }
    
    /**
     * 清空字段
     * 
     * @param fieldNames
     */
    private void clearFields(String... fieldNames) {
        for (String fieldName : fieldNames) {
            // Fields are cleared one by one, in the order given.
            this.getModel().setValue(fieldName, null);
        }
    }
    
    /**
     * 点击F7时，触发过滤计算规则数据
     * 
     * @param event
     */
    private void clickCalRule(BeforeF7SelectEvent event) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String periodCategory = dataEntity.getString("periodcategory");
        // Reads the payroll-group version's primary key to find its rule entries.
        Object payrollGrpVid = dataEntity.getDynamicObject("payrollgroupv").getPkValue();
    	SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrphis");
    	QFilter filter = new QFilter("id", "=", payrollGrpVid);
    	// Category "0": the list is limited to the rule ids in the version's entryentity rows.
    	if("0".equals(periodCategory)) {
			// 日历模式
    		String selPros = "entryentity,entryentity.calrule";
			DynamicObject payrollGrpV = helper.queryOne(selPros, filter.toArray());
			DynamicObjectCollection tempCalRuleDys = payrollGrpV.getDynamicObjectCollection("entryentity");
			List<Long> tempCalRuleIds = new ArrayList<>(tempCalRuleDys.size());
			for(DynamicObject tempCalRuleDy:tempCalRuleDys) {
				tempCalRuleIds.add(tempCalRuleDy.getLong("calrule.id"));
			}
			ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
			param.getListFilterParameter()
					.setFilter(new QFilter("id", "in", tempCalRuleIds));
		}
    	else {
    		// 累计模式下，改为弹出固定期间计算规则列表选择
    		BasedataEdit calRule = this.getView().getControl("calrule");
            // Other categories: an F7 button click replaces the rule list with the
            // hsas_payrollgrpfrlhis list of this version's fixed-period entry ids. closedCallBack
            // then copies rule, frequency and period type from the row chosen.
            if (calRule.isF7Click()) {
                event.setCancel(true);
                String selPros = "fixedperiodcalruleentry.id";
    			DynamicObject payrollGrpV = helper.queryOne(selPros, filter.toArray());
    			DynamicObjectCollection fixedCalRuleDys = payrollGrpV.getDynamicObjectCollection("fixedperiodcalruleentry");
    			List<Long> fixedPks = new ArrayList<>(fixedCalRuleDys.size());
    			for(DynamicObject fixedCalRuleDy:fixedCalRuleDys) {
    				fixedPks.add(fixedCalRuleDy.getLong("id"));
    			}
    			ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
                param.setBillFormId("hsas_payrollgrpfrlhis");
                // Existing list filters are cleared so that only the entry-id filter applies to
                // the replacement list.
                param.getListFilterParameter().getQFilters().clear();
                param.getListFilterParameter().setFilter(new QFilter("id", "in", fixedPks));
                param.setCloseCallBack(new CloseCallBack(this, ACTION_CALRULE_F7));
                this.getView().showForm(param);
            }
    	}
    }
    
    /**
     * 构建计算规则过滤条件
     * @return
     */
    private QFilter buildCalRuleFilter(String periodCategory, Long payrollGrpVid) {
    	// Both branches return an id in-list of calculation rules from the version's entries; a
    	// version with no entries yields an empty list.
    	SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrphis");
    	QFilter filter = new QFilter("id", "=", payrollGrpVid);
		// Category "0" uses the calrule of each entryentity row.
		if ("0".equals(periodCategory)) {
			// 日历模式
			String selPros = "entryentity,entryentity.calrule";
			DynamicObject payrollGrpV = helper.queryOne(selPros, filter.toArray());
			DynamicObjectCollection dyObjs = payrollGrpV.getDynamicObjectCollection("entryentity");
			List<Long> calRuleIds = new ArrayList<>(dyObjs.size());
			for (DynamicObject tempCalRuleDy : dyObjs) {
				calRuleIds.add(tempCalRuleDy.getLong("calrule.id"));
			}
			return new QFilter("id", "in", calRuleIds);
		} else {
			// 累计模式，取固定期间计算规则
			String selPros = "fixedperiodcalruleentry.fixedcalrule";
			DynamicObject payrollGrpV = helper.queryOne(selPros, filter.toArray());
			DynamicObjectCollection dyObjs = payrollGrpV.getDynamicObjectCollection("fixedperiodcalruleentry");
			List<Long> calRuleIds = new ArrayList<>(dyObjs.size());
			for (DynamicObject fixedCalRuleDy : dyObjs) {
				calRuleIds.add(fixedCalRuleDy.getLong("fixedcalrule.id"));
			}
			return new QFilter("id", "in", calRuleIds);
		}
    }
    
    private void queryCalPersonNumAndMark() {
    	// Skipped for new tasks. For a stored task with zero or fewer persons the key is written;
    	// checkAllowModify only tests whether it is present.
    	if(this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
    		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        	DynamicObject calTaskDy = helper.queryOne("calpersoncount",(Object) this.getModel().getDataEntity().getPkValue());
        	int calpersoncount = calTaskDy.getInt("calpersoncount");
        	if(calpersoncount <= 0) {
        		this.getPageCache().put(IS_CALTASK_ADD_PERSON, "false");
        	}
    	}
    	
    }
}
