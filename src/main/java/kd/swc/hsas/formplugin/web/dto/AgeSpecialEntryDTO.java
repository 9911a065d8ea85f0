/*
 * Wraps a list of AgeSpecialDTO rows for transfer. The list is null until set, and the getter
 * returns the stored list itself, so adding to it changes this object.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 审批特殊规则代理视图数据传输对象
 */
public class AgeSpecialEntryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    // 代理视图分录数据明细列表
    private List<AgeSpecialDTO> ageSpecialDTOList;

    public AgeSpecialEntryDTO() {}

    public List<AgeSpecialDTO> getAgeSpecialDTOList() {
        return ageSpecialDTOList;
    }

    public void setAgeSpecialDTOList(List<AgeSpecialDTO> ageSpecialDTOList) {
        this.ageSpecialDTOList = ageSpecialDTOList;
    }
}
