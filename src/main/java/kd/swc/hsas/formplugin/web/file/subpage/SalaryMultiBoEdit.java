/*
 * Base edit plugin for salary file sub-records, extended by SalaryFileRegularitemEdit. It links
 * new records to the salary file id passed by the opener and narrows the frequency and
 * standard-item pickers. On save or change-confirm it blocks abandoned files and, for new records,
 * hands the file id and status to the operation for write-back. After success it swaps the buttons
 * for a close button and refreshes the parent view.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SalaryFileStatusHelper;
import kd.swc.hsas.business.salaryfile.SalaryMultiBoServiceHelper;
import kd.swc.hsbp.business.cal.helper.CalFrequencyFilterHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class SalaryMultiBoEdit extends SWCDataBaseEdit implements BeforeF7SelectListener{
	
	/**
	 * Field name of the standard salary item; its picker is filtered in beforeF7Select, and
	 * subclasses react to its changes.
	 */
	public static final String STANDARD_ITEM = "standarditem";

	/**
	 * Routes picker opening on both the frequency and standard-item controls to this plugin's
	 * beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit frequency = (BasedataEdit) this.getView().getControl("calfrequency");
		frequency.addBeforeF7SelectListener(this);
		BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(STANDARD_ITEM);
		basedataEdit.addBeforeF7SelectListener(this);
	}
	
    @Override
    public void afterCreateNewData(EventObject e) {
        // Forms whose id ends in "his" skip this; otherwise the opener's "salaryfileid" custom
        // parameter is set as the new record's salary file.
        if(!this.getView().getFormShowParameter().getFormId().endsWith("his")) {
            this.getModel().setValue("salaryfile", this.getView().getFormShowParameter().getCustomParam("salaryfileid"));
        }
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The close button stays hidden until a successful save or change-confirm shows it.
        this.getView().setVisible(Boolean.FALSE, "close");
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "save":
            case "donothing_confirmchange":
                // 验证是否是废弃档案 salaryfileid 
                long salaryFileID = this.getModel().getDataEntity().getLong("salaryfile.id");
                String status = this.getModel().getDataEntity().getString("salaryfile.status");

                // An abandoned file ends the checks here, with the operation already cancelled.
                if(validateStatusAndShowTips(args, salaryFileID, status)) {
                    break;
                }
                // 如果是新增保存，需要把salaryfileid放入到参数，在操作后进行回写
                Long pkId = (Long)this.getModel().getValue("id");
                // A null or 0 id means the record is new; any other id skips the option variables.
                if(null != pkId && !pkId.equals(0L)) {
                    break;
                }
                operate.getOption().setVariableValue("writeback", "1");
                operate.getOption().setVariableValue("salaryfileid", String.valueOf(salaryFileID));
                operate.getOption().setVariableValue("status", status);
                break;
            default:
                break;
        }
    }
    

    /**
     * Returns true only for an abandoned file, after cancelling the operation, showing the tip on
     * the parent view and pushing the parent's actions. Otherwise, on the "hsas_salarystru" and
     * "hsas_regularitem" forms, a file status of "C" or "D" sets this record's status to "C", and
     * the method returns false.
     */
    private boolean validateStatusAndShowTips(BeforeDoOperationEventArgs args, long salaryFileID, String status) {
        // 验证是否属于废弃档案
        String formId = this.getView().getFormShowParameter().getFormId();
        
        if (SalaryFileStatusHelper.validateIsAbandonBySalaryFile(salaryFileID)) {
            args.setCancel(true);
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("该档案已废弃，不能操作","SalaryFileCommonSetFileIdEdit_1","swc-hsas-formplugin",new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
            return true;
        }

        // 验证 外部是否是删除， 如果删除了，更新成生效
        if(("hsas_salarystru".equals(formId) || "hsas_regularitem".equals(formId)) && (SWCStringUtils.equals(status, "C") || SWCStringUtils.equals(status, "D"))) {
            this.getModel().setValue("status", "C");
        }
        return false;
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "save":
            case "donothing_confirmchange":
                OperationResult operationResult = e.getOperationResult();
                if(operationResult.isSuccess()) {
                    // 获取返回的pkid，更新到薪酬档案单中
                    setPkIdIntoSalaryFileDyobj();
                    this.getView().setVisible(Boolean.TRUE, "close");
                    this.getView().setVisible(Boolean.FALSE, "cancel","save","confirmchange");
                    this.getView().getParentView().invokeOperation("refresh");
                    if(SWCStringUtils.equals("donothing_confirmchange", e.getOperateKey())) {
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("变更成功", "SalaryMultiBoEdit_0", "swc-hsas-formplugin",new Object[0]));
                    }
                    // Called after all parent calls so the parent view's queued refresh and
                    // notification are sent within this request.
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                break;
            default:
                break;
        }

    }
    
    /**
     * Empty hook, called after a successful save or change-confirm; a subclass may override it.
     */
    protected void setPkIdIntoSalaryFileDyobj() {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "calfrequency"://周期
                FormShowParameter params = this.getView().getFormShowParameter();
                String countryId = (String)params.getCustomParam("payrollgroupcountry");
                // A missing, empty or zero "payrollgroupcountry" parameter cancels the picker with
                // a tip; any other value, e.g. "5", filters frequencies by country id 5.
                if(SWCStringUtils.isEmpty(countryId) || Long.parseLong(countryId) == 0) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护国家地区", "CalPeriodEdit_26", "swc-hsas-formplugin", new Object[0]));
                } else {
                    CalFrequencyFilterHelper.setCalFrequencyFilter(evt,(Long.valueOf(countryId)));
                }
                break;
            case STANDARD_ITEM: // 薪酬项目
            	// The standard-item list filter is set to whatever getStandardItemFilters returns.
            	ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            	List<QFilter> qFilters = getStandardItemFilters();
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
                break;
        }
    }
    
    /**
     * Returns a new list holding the helper's filter built from this form's show parameters, so an
     * override can add conditions.
     */
    protected List<QFilter> getStandardItemFilters() {
        List<QFilter> qFilters = new ArrayList<QFilter>();
        
        QFilter standardItemFilter = SalaryMultiBoServiceHelper.getStandardItemFilter(this.getView().getFormShowParameter());
        qFilters.add(standardItemFilter);
        
        return qFilters;
    }
}
