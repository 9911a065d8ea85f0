// Stand-in for the shared library's progress of adding persons to a payroll task (status 2 = ended).
package kd.swc.hsbp.business.addperson.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalPersonAddProgressInfo implements Serializable {
    private int status;
    private Integer total;
    private Integer finish;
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
}
