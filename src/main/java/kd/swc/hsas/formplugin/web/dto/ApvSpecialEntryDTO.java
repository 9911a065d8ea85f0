/*
 * Wraps a list of ApvSpecialDTO entry detail rows in a serializable object. The list reference is
 * stored and returned as given, so callers and this object share the same list.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 公示报表设置数据传输对象
 */
public class ApvSpecialEntryDTO implements Serializable {

    // 公示报表设置分录数据明细列表
    private List<ApvSpecialDTO> apvSpecialDTOList;

    /**
     * Leaves the list null until the setter or the other constructor supplies one.
     */
    public ApvSpecialEntryDTO() {}

    public ApvSpecialEntryDTO(List<ApvSpecialDTO> apvSpecialDTOList) {
        this.apvSpecialDTOList = apvSpecialDTOList;
    }

    public List<ApvSpecialDTO> getApvSpecialDTOList() {
        return apvSpecialDTOList;
    }

    public void setApvSpecialDTOList(List<ApvSpecialDTO> apvSpecialDTOList) {
        this.apvSpecialDTOList = apvSpecialDTOList;
    }
}
