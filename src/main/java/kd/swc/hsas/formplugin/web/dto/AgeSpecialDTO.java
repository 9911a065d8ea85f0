/*
 * Serializable holder of one entry: a proxy-view name and that entry's id. It has only getters and
 * setters with no checks, so both values start null and may stay null.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;

/**
 * 审批特殊规则代理视图分录数据明细
 */
public class AgeSpecialDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    // 代理视图名称
    private String agespecialschename;

    // 代理视图分录id
    private Long agespecialschentry;

    public String getAgespecialschename() {
        return agespecialschename;
    }

    public void setAgespecialschename(String agespecialschename) {
        this.agespecialschename = agespecialschename;
    }

    public Long getAgespecialschentry() {
        return agespecialschentry;
    }

    public void setAgespecialschentry(Long agespecialschentry) {
        this.agespecialschentry = agespecialschentry;
    }
}
