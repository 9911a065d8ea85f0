/*
 * Serializable holder of one scheme entry: its name and its entry id. The setters store any value,
 * null included, without checks, and nothing is set by default.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.io.Serializable;

/**
 * 公示报表设置分录数据明细
 */
public class ApvSpecialDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    // 公示方案名称
    private String apvspecialschename;

    // 公示方案分录id
    private Long apvspecialschentry;

    public String getApvspecialschename() {
        return apvspecialschename;
    }

    public void setApvspecialschename(String apvspecialschename) {
        this.apvspecialschename = apvspecialschename;
    }

    public Long getApvspecialschentry() {
        return apvspecialschentry;
    }

    public void setApvspecialschentry(Long apvspecialschentry) {
        this.apvspecialschentry = apvspecialschentry;
    }
}
