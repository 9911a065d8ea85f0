/*
 * Fills a salary slip recover confirmation dialog from custom parameters supplied by the opening
 * view, and reports back to that view whether recovery went ahead. beforeBindData writes the
 * selection summary and shows or hides the success and failure panels by their counts.
 * afterDoOperation returns isOk true and sets the page cache flag isClose before closing.
 * beforeClosed reads that flag, so only a close without a successful recover operation returns
 * isOk false.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class SalarySlipRecoverEdit extends SWCDataBaseEdit {
	/**
	 * Operation key of the confirm button; afterDoOperation reacts only to this key.
	 */
	private static final String BTN_OK = "donothing_recover";
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		
        // Each custom parameter is cast to Integer and unboxed, so the opener must supply all four
        // as integers; a missing one throws a NullPointerException here.
        int totalNum = (int) formShowParameter.getCustomParam("totalNum");
        int calTableNum = (int) formShowParameter.getCustomParam("calTableNum");
        int successNum = (int) formShowParameter.getCustomParam("enable");
        int failNum = (int) formShowParameter.getCustomParam("disenable");
        
        Label label = (Label)this.getControl("labcollect");
        // One task uses wording with the record count only; otherwise both counts fill the
        // template, e.g. 3 tasks and 40 records.
        if (calTableNum == 1) {
        	label.setText(String.format(ResManager.loadKDString("您已选择%s条核算记录执行工资条回收，其中：",
        			"SalarySlipRecoverEdit_3",
        			"swc-hsas-formplugin",
        			new Object[] {}),
        			totalNum));
        } else {
        	label.setText(String.format(ResManager.loadKDString("您已选择%s个核算任务，权限内核算记录共计%s条，其中：",
        			"SalarySlipRecoverEdit_0",
        			"swc-hsas-formplugin",
        			new Object[] {}),
        			calTableNum, totalNum));
        }
        
        
        // A zero count hides its whole panel instead of showing 0.
        if (successNum == 0) {
        	this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap4"});
        } else {
        	this.getModel().setValue("successnum", successNum);
        }
        if (failNum == 0) {
        	this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap6"});
        } else {
        	this.getModel().setValue("failnum", failNum);
        	Label labelUnRecover = (Label)this.getControl("labunrecover");
        	labelUnRecover.setText(ResManager.loadKDString("条未发布工资条，或发布的工资条已回收或者已失效，无法回\r\n收，将为您自动排除",
        			"SalarySlipRecoverEdit_1",
        			"swc-hsas-formplugin",
        			new Object[] {}));
        }
        
	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if (BTN_OK.equals(e.getOperateKey())) {
			if (e.getOperationResult().isSuccess()) {
				Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
				returnData.put("isOk", Boolean.TRUE);
				this.getView().returnDataToParent(returnData);
		       	// Set before close so beforeClosed sees it and does not send a second result with
		       	// isOk false.
		       	this.getPageCache().put("isClose", "1");
				this.getView().close();
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		String closeTrue = this.getPageCache().get("isClose");
		 // An empty flag means the dialog was closed without a successful recover operation.
		 if (SWCStringUtils.isEmpty(closeTrue)) {
			Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
			returnData.put("isOk", Boolean.FALSE);
			this.getView().returnDataToParent(returnData);
		}
	}
}
