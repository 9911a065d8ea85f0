// Stand-in for the host platform's ApprovalRecord control: the approval history panel bound to a bill.
package kd.bos.workflow.component;

import host.Journal;
import kd.bos.form.control.Control;

public class ApprovalRecord extends Control {
    private String businessKey;

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
        Journal.log("approvalRecord " + getKey() + " businessKey=" + businessKey);
    }

    public String getBusinessKey() {
        return businessKey;
    }
}
