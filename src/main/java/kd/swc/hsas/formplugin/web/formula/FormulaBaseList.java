/*
 * Drives a history-style base-data list of hsas_formulabase records. When the list opens as the
 * bos_listf7 picker, rows whose salaryitem is one of two proration constants are hidden unless the
 * caller passes the isNotFilterDataFlag parameter. The donothing_modify operation is checked
 * before it runs and carried out after: it opens the selected record as a modal whose state
 * follows the row's status letter. Clicking a name link, or closing a child form while an
 * "opeanSetting" marker is cached, opens the hsas_formula setting page in a new tab. Salary-item
 * filters on the list are limited by the organisation cached in the page cache.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.ProrationConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCHisBaseDataList;

/**
 * 公共公式列表插件
 */
public class FormulaBaseList extends SWCHisBaseDataList {
	
	private static final String SALARYITEM = "salaryitem";
    @Override
    public void setFilter(SetFilterEvent e) {
    	//默认过滤掉：分母薪酬项目、分子薪酬项目
		ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
		// The parameter may be absent; null is treated the same as false, so the picker filters by
		// default.
		Boolean isNotFilterDataFlag = (Boolean) parameter.getCustomParam("isNotFilterDataFlag");
		//列表f7参照时过滤，传入不过滤标识时不过滤
		if(SWCStringUtils.equals(parameter.getFormId(), "bos_listf7") && (null == isNotFilterDataFlag || !isNotFilterDataFlag)){
			// Any row whose salaryitem equals either constant id is excluded from the picker.
			QFilter qFilter = new QFilter(SALARYITEM,"not in",new Long[]{ProrationConstants.DENOMINATOR_SALARYITEM_ID, ProrationConstants.NUMERATOR_SALARYITEM_ID});
			e.getQFilters().add(qFilter);
		}
	}
    
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The base list checks run first; this method only adds the single-selection rule for the
		// modify key.
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
        //修改公式
        if(StringUtils.equals(operate.getOperateKey(), "donothing_modify")){
            ListSelectedRowCollection selectedRows = getSelectRowIds();
            // Only selecting more than one row cancels the operation; zero rows passes here and
            // afterDoOperation then returns early.
            if(selectedRows != null && selectedRows.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行修改","FormulaBaseList_2","swc-hsas-formplugin",new Object[0]));
                args.setCancel(true);
            }
        }  	
	}
    
    @Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		FormOperate operate = (FormOperate)args.getSource();
        //修改公式
        if(StringUtils.equals(operate.getOperateKey(), "donothing_modify")){
            ListSelectedRowCollection selectedRows = getSelectRowIds();
            if(selectedRows == null || selectedRows.size() == 0) {
            	return;
            }
            ListSelectedRow selectRow = selectedRows.get(0);
            Long pkId = (Long)selectRow.getPrimaryKeyValue();
            String status = selectRow.getBillStatus();
            // Two separate states are set on the form: the bill status follows the row's letter,
            // while the open status is EDIT only for "A". For example, status "B" gives bill
            // status SUBMIT but opens in VIEW.
            BillOperationStatus operationStatus = getBillStatus(status);
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("hsas_formulabase");
            showParameter.setBillStatus(operationStatus);
            // The callback key routes the modal's closing back to billClosedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this,"donothing_modify"));
            if("A".equals(status)) {// 状态为创建
            	showParameter.setStatus(OperationStatus.EDIT);
            } else {
            	showParameter.setStatus(OperationStatus.VIEW);
            }
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setPkId(pkId);
            // The key "createOrg" is read as-is and passed to the form; it is null when nothing
            // was cached under that key.
            String useOrgID = this.getPageCache().get("createOrg");
            showParameter.setCustomParam("useorgId",useOrgID);
            this.getView().showForm(showParameter);
        }
	}    
	
    /**
     * A switch on a String needs a non-null status; any letter other than A, B or C maps to VIEW.
     */
    private BillOperationStatus getBillStatus(String status) {
        switch (status){
            case "A":
                return BillOperationStatus.EDIT;
            case "B":
                return BillOperationStatus.SUBMIT;
            case "C":
                return BillOperationStatus.AUDIT;
            default:
                return BillOperationStatus.VIEW;
        }
    }
 
	@Override
	public void billClosedCallBack(BillClosedCallBackEvent e) {
		super.billClosedCallBack(e);
			SWCPageCache pageCache = new SWCPageCache(this.getView());
			String name = pageCache.get("opeanSetting",String.class);
			// This reads the lowercase key "createorg", and String.valueOf turns a missing entry
			// into the text "null".
			String createorg = String.valueOf(pageCache.get("createorg", String.class));
			// A closed form whose pk prints as "0" saved no record, so the setting page opens only
			// when a marker exists and the pk is real.
			if (SWCStringUtils.isNotEmpty(name) && !"0".equals(String.valueOf(e.getPkId())))
			{
				// The marker is removed before the page opens, so a later close does not open the
				// setting page again.
				pageCache.remove("opeanSetting");
					// The flag is true here because this path follows a newly created record,
					// unlike the hyperlink path.
					openFormulaSettingPage(Long.parseLong(createorg), (Long)e.getPkId(), name, true);
					this.getView().invokeOperation("refresh");
			}
			else {
				// When no setting page is pending, a "saveFlag" marker triggers a single refresh
				// and is then cleared.
				String value = pageCache.get("saveFlag",String.class);
				if(SWCStringUtils.isNotEmpty(value)) {
					pageCache.remove("saveFlag");
					this.getView().invokeOperation("refresh");
				}
			}
	}
    
    /**
     * 列表名称超链接，打开计算公式设置
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // In picker mode the default link behaviour is kept; only the name column of the normal
        // list is taken over.
        if (!SWCStringUtils.equals("bos_listf7", this.getView().getFormShowParameter().getFormId())
        		&& SWCStringUtils.equals("name",args.getHyperLinkClickEvent().getFieldName())) {
        args.setCancel(true); //取消默认超链接事件
            IListView listView = (IListView) this.getView();
			ListSelectedRow selectRow = listView.getCurrentSelectedRowInfo();
			openFormulaSettingPage(selectRow.getMainOrgId(),(Long)selectRow.getPrimaryKeyValue(),selectRow.getName(),false);
		}
    }
    
    private ListSelectedRowCollection getSelectRowIds(){
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        return selectedRows;
    }
    
    
    /**
     * 跳转到计算公式设置
     */
    private void openFormulaSettingPage(Long mainOrgId,Long pkId, String name, boolean isNewAddFlag){
    	BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_formula");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if(Objects.nonNull(mainOrgId)) {
        	showParameter.setCustomParam("mainorgId", String.valueOf(mainOrgId));
        }
        showParameter.setCustomParam("formulabaseId",String.valueOf(pkId));
        showParameter.setCustomParam("isNewAddFlag", isNewAddFlag);
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
    	// The setting page is linked to the first hsas_formula record whose formulabase is this
    	// pk. When none exists, no pk is set and the form opens without one.
    	DynamicObject[] result = formulaHelper.query("id,number,status", new QFilter[] { new QFilter("formulabase", "=", pkId) });
    	if(result != null && result.length > 0) {
    		DynamicObject formulaData = result[0];
    		Long formulaId = (Long)formulaData.getPkValue();
    		showParameter.setPkId(formulaId);
    		showParameter.setStatus(OperationStatus.EDIT);
    		// The stored status letter decides the bill status; the open status stays EDIT either
    		// way.
    		this.setBillStatus(showParameter,formulaData.getString("status"));
    	}
        // The caption joins the localized title and the record name with " - ".
        showParameter.setCaption((ResManager.loadKDString("计算公式","FormulaBaseList_1","swc-hsas-formplugin",new Object[0])) + " - " + name);
        this.getView().showForm(showParameter);
    }	
    
    /**
     * Unlike getBillStatus, an unknown letter leaves the bill status unset instead of falling back
     * to VIEW.
     */
    private void setBillStatus(BaseShowParameter showParameter, String status) {
        switch (status){
            case "A":
            	showParameter.setBillStatus(BillOperationStatus.EDIT);
                break;
            case "B":
            	showParameter.setBillStatus(BillOperationStatus.SUBMIT);
                break;
            case "C":
            	showParameter.setBillStatus(BillOperationStatus.AUDIT);
                break;
            default:
                break;
        }
    }	
    
	//过滤容器中薪酬项目F7按创建组织过滤
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		switch (args.getFieldName()) {
		case "salaryitem.id":
		case "salaryitem.name":
			// The id and name columns share one filter: base-data permission for hsbs_salaryitem
			// under the cached organisation. A null result adds nothing.
			QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", Long.valueOf(this.getPageCache().get("createOrg")));
			if(orgFilter != null) {
				args.addCustomQFilter(orgFilter);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		switch (args.getFieldName()) {
		case "salaryitem.id":
		case "salaryitem.name":
			String createOrg = this.getPageCache().get("createOrg");
			QFilter orgFilter = null;
			// A blank cached organisation skips the permission lookup, so the column filter is
			// then left unrestricted.
			if (StringUtils.isNotBlank(createOrg)) {
				orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", Long.valueOf(createOrg));
			}
			if (orgFilter != null) {
				args.addCustomQFilter(orgFilter);
			}
			break;
		default:
			break;
		}
	}
}
