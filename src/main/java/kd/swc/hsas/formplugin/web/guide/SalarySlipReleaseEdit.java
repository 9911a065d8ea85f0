/*
 * Prepares and completes a salary slip release dialog. On binding it preselects the slip view,
 * title and end note from the current user's newest release record whose view is enabled. It also
 * copies the opener's encryption settings and task lists into the model, storing the lists as
 * text. Picking another view reloads its title and end note. After a successful release operation
 * it shows a result form or a notification on the parent view. It then saves a new release record
 * and refreshes the parent unless the parent is hsas_caltablelist.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class SalarySlipReleaseEdit extends SWCDataBaseEdit {
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_releasesalsliprecord");
		String userid = RequestContext.get().getUserId();
        QFilter creator = new QFilter("creator", QCP.equals, userid);
        QFilter isenable = new QFilter("salaryview.enable", QCP.equals, "1");
		// Sorting by createtime descending and taking one row picks the newest record. With no
		// match, the view, title and end note stay empty.
		DynamicObject viewObject = helper.queryOriginalOne("salaryview.id,salaryview.defaulttitle,salaryview.autoendnote", new QFilter[]{creator,isenable}, "createtime desc");
		if (viewObject != null) {
			this.getModel().setValue("salaryview", viewObject.get("salaryview.id"));
			this.getModel().setValue("caption", viewObject.get("salaryview.defaulttitle"));
			this.getModel().setValue("remark", viewObject.get("salaryview.autoendnote"));
		}
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		
		// 可发布的核算任务
        List<Long> releaseList = (List<Long>) formShowParameter.getCustomParam("caltasklist");
        // 不可发布的核算任务
        List<Long> unReleaseList = (List<Long>) formShowParameter.getCustomParam("unReleaseList");
        // The opener's encryption level and type are copied unchanged into the model.
        String encryptLevel = (String)formShowParameter.getCustomParam("encryptlevel");
        String encryptType = (String)formShowParameter.getCustomParam("encrypttype");
        this.getModel().setValue("encryptlevel", encryptLevel);
        this.getModel().setValue("encrypttype", encryptType);
        // Lists are stored as their toString text, e.g. "[101, 102]". afterDoOperation parses this
        // text back as a JSON array. A missing list leaves the field null.
        this.getModel().setValue("caltasklist", releaseList != null ? releaseList.toString() : null);
        this.getModel().setValue("unreleaselist", unReleaseList != null ? unReleaseList.toString() : null);
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("salaryview".equals(name)) {
            // 选择工资条视图时将对应的标题及尾注带到表单
        	DynamicObject salaryView = (DynamicObject) this.getModel().getValue(name);
            if (salaryView != null) {
    			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
    			QFilter isenable = new QFilter("enable", QCP.equals, "1");
    			// Looks up the chosen view by id, restricted to enabled views, to read its current
    			// default title and end note.
    			isenable.and(new QFilter("id", QCP.equals, salaryView.get("id")));
    			DynamicObject viewObject = helper.queryOriginalOne("defaulttitle,autoendnote", new QFilter[]{isenable});
    			this.getModel().setValue("caption", viewObject.get("defaulttitle"));
    			this.getModel().setValue("remark", viewObject.get("autoendnote"));
            } else {
            	// Clearing the view also clears the title and end note, so no stale text remains.
            	this.getModel().setValue("caption", "");
    			this.getModel().setValue("remark", "");
            }
        }
    }
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		if ("donothing_release".equals(operateKey)) {
			if (e.getOperationResult().isSuccess()) {
				String unReleaseStr = this.getModel().getDataEntity().getString("unreleaselist");
				// A non-empty list of tasks that cannot be released leads to a detailed result
				// form. Otherwise a plain success notification is shown on the parent view.
				if (!StringUtils.isEmpty(unReleaseStr)) {
					String releaseStr = this.getModel().getDataEntity().getString("caltasklist");
					List<String> releaseList = JSONObject.parseArray(releaseStr, String.class);
					List<String> unReleaseList = JSONObject.parseArray(unReleaseStr, String.class);
					
                    List<String> failList = new ArrayList<>(10);
                    String format = ResManager.loadKDString("共%d个核算任务，%d个发布工资条成功，%d个失败",
                            "SalarySlipReleaseEdit_1", "swc-hsas-formplugin", new Object[0]);
					// Total is the sum of both list sizes. Example: 3 releasable and 2
					// unreleasable tasks give a total of 5, 3 succeeded and 2 failed.
					String totalMessage = String.format(format,
							releaseList.size() + unReleaseList.size(), releaseList.size(), unReleaseList.size());
	
					FormShowParameter formShowParameter = this.getView().getFormShowParameter();
					
					// 失败的核算任务
			        String unReleaseTaskNumbers = (String) formShowParameter.getCustomParam("unReleaseTaskNumbers");
                    if (SWCStringUtils.isNotEmpty(unReleaseTaskNumbers)) {
                        // Task numbers arrive as one comma-separated string. Each number becomes a
                        // line of the form number: reason, all with the same reason text.
                        String[] tempArray = unReleaseTaskNumbers.split(",");
                        for (String taskNumber : tempArray) {
                            String failMsg = String.format("%s：%s", taskNumber, ResManager.loadKDString("只可对发布状态为未发布"
                                    + "且已审批的核算任务操作发布工资条", "SalarySlipReleaseEdit_3", "swc-hsas-formplugin", new Object[0]));
                            failList.add(failMsg);
                        }
                    }
					
					showOperationResult(ResManager.loadKDString("操作结果",
	        				"SalarySlipReleaseEdit_0",
	        				"swc-hsas-formplugin",
	        				new Object[] {}),
	        				totalMessage, failList);
				} else {
					this.getView().getParentView().showSuccessNotification(
					        ResManager.loadKDString("操作发布工资条成功，后台处理中，请耐心等候。", 
					        "SalarySlipReleaseEdit_2", "swc-hsas-formplugin", new Object[0]));
				}
				// Runs in both branches, after the message, so each successful release leaves a
				// record. beforeBindData later reads these records to preselect the view.
				this.saveSalarySlipReleaseRecord();
				IFormView parentView = this.getView().getParentView();
            	// The parent is refreshed and the refresh is pushed to the client, except when the
            	// parent is hsas_caltablelist.
            	if (parentView != null && !SWCStringUtils.equals("hsas_caltablelist", parentView.getEntityId())) {
					parentView.invokeOperation("refresh");
					this.getView().sendFormAction(parentView);
				}
			}
		}
	}

	/**
	 * 保存发放工资条记录
	 */
	private void saveSalarySlipReleaseRecord() {
		// Finds the history version of the chosen view whose datastatus is among the valid
		// statuses. The record then keeps both the view id and that version id.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipviewhis");
		DynamicObject viewObjct = (DynamicObject) this.getModel().getValue("salaryview");
		QFilter bo = new QFilter("bo", QCP.equals, viewObjct.get("id"));
		bo.and(new QFilter("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus()));
		DynamicObject viewV = helper.queryOriginalOne("id", new QFilter[] { bo });
		
		helper = new SWCDataServiceHelper("hsas_releasesalsliprecord");
		DynamicObject object = helper.generateEmptyDynamicObject();
		// One timestamp serves as both create and modify time, and the current user is both
		// creator and modifier.
		Date operateDate = new Date();
		object.set("salaryview", this.getModel().getValue("salaryview"));
		object.set("salaryviewv", viewV.get("id"));
		object.set("caption", this.getModel().getValue("caption"));
		object.set("remark", this.getModel().getValue("remark"));
		object.set("creator", RequestContext.get().getUserId());
		object.set("modifier", RequestContext.get().getUserId());
		object.set("createtime", operateDate);
		object.set("modifytime", operateDate);
		helper.saveOne(object);
	}
	
	private void showOperationResult(String operateName, String title, List<String> failList) {
        // The helper builds the result form parameters from the operation name, summary line and
        // failure lines. The form is opened on the parent view.
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
        this.getView().getParentView().showForm(parameters);
    }

}
