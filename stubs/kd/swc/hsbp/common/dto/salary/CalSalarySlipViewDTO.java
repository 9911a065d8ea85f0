// Stand-in for the shared library's CalSalarySlipViewDTO: the payslip view chosen for a release (id, number, name).
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

public class CalSalarySlipViewDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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
