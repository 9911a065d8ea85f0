/*
 * Carries the overview rows of an approval bill template page as one serializable list.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 审批单模板页面数据：审批概览行
 */
public class ApproveSettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list so a new object never returns null, though the setter accepts null.
     */
    private List<ApproveSettingViewDTO> approveSettingViewDTOList = new ArrayList<>(10);

    public List<ApproveSettingViewDTO> getApproveSettingViewDTOList() {
        return approveSettingViewDTOList;
    }

    public void setApproveSettingViewDTOList(List<ApproveSettingViewDTO> approveSettingViewDTOList) {
        this.approveSettingViewDTOList = approveSettingViewDTOList;
    }
}
