// Stand-in for the shared library's payslip view choice: the salary view, caption, remark and flags a release uses.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

public class CalSalarySlipViewDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long salaryViewId;
    private String caption;
    private String remark;
    private boolean showPayFlow;
    private String encryptLevel;
    private String encryptType;

    public Long getSalaryViewId() {
        return salaryViewId;
    }

    public void setSalaryViewId(Long salaryViewId) {
        this.salaryViewId = salaryViewId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isShowPayFlow() {
        return showPayFlow;
    }

    public void setShowPayFlow(boolean showPayFlow) {
        this.showPayFlow = showPayFlow;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    @Override
    public String toString() {
        return "CalSalarySlipViewDTO{view=" + salaryViewId + ", caption=" + caption + ", remark=" + remark + ", showPayFlow=" + showPayFlow + "}";
    }
}
