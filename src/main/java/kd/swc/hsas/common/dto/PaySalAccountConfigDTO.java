/*
 * Serializable bean for one pay account usage rule: its range type, its JSON filter and its
 * account entry rows.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发放账户使用配置的一条规则：人员范围（全体/按条件）、条件内容以及账户分录行
 */
public class PaySalAccountConfigDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 人员范围：1 全体，2 按条件 */
    private String rangeType;
    /** 过滤条件（json），空表示全体 */
    private String ruleContent;
    /** 账户分录行：字段 -> 值（基础资料字段存 id） */
    private List<Map<String, Object>> accounts = new ArrayList<>();

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public String getRuleContent() {
        return ruleContent;
    }

    public void setRuleContent(String ruleContent) {
        this.ruleContent = ruleContent;
    }

    public List<Map<String, Object>> getAccounts() {
        return accounts;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through this object.
     */
    public void setAccounts(List<Map<String, Object>> accounts) {
        this.accounts = accounts;
    }
}
