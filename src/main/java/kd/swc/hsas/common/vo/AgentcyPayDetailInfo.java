/*
 * Holds one currency's agency pay totals, changed through setters, and orders summaries by total
 * count.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 代发单按币别的汇总：笔数、未发放笔数、金额。排序按笔数从多到少（首个决定图表坐标最大值）。
 */
public class AgentcyPayDetailInfo implements Serializable, Comparable<AgentcyPayDetailInfo> {

    private static final long serialVersionUID = 1L;

    private final String key;
    private int totalCount;
    private int unpayCount;
    /**
     * Starts at zero so callers can add to it without a null check.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    public AgentcyPayDetailInfo(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getUnpayCount() {
        return unpayCount;
    }

    public void setUnpayCount(int unpayCount) {
        this.unpayCount = unpayCount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    public int compareTo(AgentcyPayDetailInfo other) {
        // The arguments are swapped to sort in descending order: with totals 5 and 3, compare(3,
        // 5) is negative, so 5 comes first; equal counts compare as 0 whatever the amounts.
        return Integer.compare(other.totalCount, totalCount);
    }
}
