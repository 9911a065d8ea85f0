// Stand-in for the shared library's progress of adding persons to a payroll task (status 2 = ended).
package kd.swc.hsbp.business.addperson.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalPersonAddProgressInfo implements Serializable {
    private int status;
    private Integer total = 0;
    private Integer finish = 0;
    private List<Long> fileIds = new ArrayList<>();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getFinish() {
        return finish;
    }

    public void setFinish(Integer finish) {
        this.finish = finish;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    private java.util.Date startDate;
    private int remain;
    private int fail;
    private int success;
    private java.util.List<String> failList;
    private int prorationTotal;
    private int prorationFinish;
    private int prorationRemain;
    private int prorationFail;
    private int prorationSuccess;

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public java.util.List<String> getFailList() {
        return failList;
    }

    public void setFailList(java.util.List<String> failList) {
        this.failList = failList;
    }

    public int getProrationTotal() {
        return prorationTotal;
    }

    public void setProrationTotal(int prorationTotal) {
        this.prorationTotal = prorationTotal;
    }

    public int getProrationFinish() {
        return prorationFinish;
    }

    public void setProrationFinish(int prorationFinish) {
        this.prorationFinish = prorationFinish;
    }

    public int getProrationRemain() {
        return prorationRemain;
    }

    public void setProrationRemain(int prorationRemain) {
        this.prorationRemain = prorationRemain;
    }

    public int getProrationFail() {
        return prorationFail;
    }

    public void setProrationFail(int prorationFail) {
        this.prorationFail = prorationFail;
    }

    public int getProrationSuccess() {
        return prorationSuccess;
    }

    public void setProrationSuccess(int prorationSuccess) {
        this.prorationSuccess = prorationSuccess;
    }
}
