/*
 * Controls a bill form's side workflow panel and keeps its approval record control bound to the
 * current bill. After data binding, the right panel is hidden and the split panel collapsed in two
 * cases: when the form was opened with a businessKey parameter, or when a parent view exists whose
 * page cache has no isneedcollapse entry. The approval record's business key is then set from the
 * bill's primary key. The refresh, submit and unsubmit operations set that key again, and after
 * any operation the right panel is shown whenever no businessKey was passed.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.workflow.component.ApprovalRecord;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

public class SideWorkflowPlugin extends SWCCoreBaseBillEdit {
    private static final String RIGHTMAIN_PANEL="rightmainpanel";
    private static final String TITLEPANEL_FLEX="titlepanelflex";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setWorkflowVisible();
    }

    private void setWorkflowVisible(){
        String bizKey=(String)this.getView().getFormShowParameter().getCustomParam("businessKey");
        if(!SWCStringUtils.isEmpty(bizKey)){
            this.getView().setVisible(false,RIGHTMAIN_PANEL,TITLEPANEL_FLEX);
            Container panel = this.getView().getControl("splitpanelap1");
            panel.setCollapse(true);//收起
        }else{
            IFormView parentView = this.getView().getParentView();//获取到父界面视图
            if (parentView != null) {
                // A parent that has stored a non-empty isneedcollapse value in its page cache
                // keeps the panel expanded; with no parent view at all the panel is left as it is.
                String isneedcollapse=parentView.getPageCache().get("isneedcollapse");
                if(SWCStringUtils.isEmpty(isneedcollapse)){
                    this.getView().setVisible(false,RIGHTMAIN_PANEL,TITLEPANEL_FLEX);
                    Container panel = this.getView().getControl("splitpanelap1");
                    panel.setCollapse(true);//收起
                }
            }
        }

        // Runs after either branch, so the approval record is bound even when its panel is hidden.
        refreshWFRecord();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch(operateKey){
            case "refresh":
                refreshWFRecord();
                break;
            case "submit":
                refreshWFRecord();
                break;
            case "unsubmit":
                refreshWFRecord();
                break;
            case "save":
                this.getView().setVisible(true,RIGHTMAIN_PANEL);
                break;
            default:
                break;
        }
        // This runs after every operation, including refresh, submit and unsubmit, so the right
        // main panel is shown again afterwards unless the bill was opened with a business key.
        if (SWCStringUtils.isEmpty((String)this.getView().getFormShowParameter().getCustomParam("businessKey"))) {
            this.getView().setVisible(true,RIGHTMAIN_PANEL);
        }
    }

    private void refreshWFRecord() {
        String id = getId();
        ApprovalRecord approvalRecord = (ApprovalRecord)this.getControl("approvalrecordap");
        if (null != approvalRecord) {
            // getId returns an empty string when the show parameter has no primary key, so in that
            // case the control gets the key "0" instead of an empty one.
            approvalRecord.setBusinessKey(SWCStringUtils.isEmpty(id) ? "0" : id);
        }
    }

    private String getId() {
        // The form must have been opened with a BillShowParameter; any other show parameter type
        // makes this cast throw.
        BillShowParameter param = (BillShowParameter)this.getView().getFormShowParameter();
        Object id = param.getPkId();
        if (null == id)
            return "";
        return param.getPkId().toString();
    }
}
