/*
 * Accumulates totals for a pay-order detail, keyed by a string. Each add method fetches the info
 * entry for its key from the one shared detail object and raises its count or amount. getDetail
 * returns that same object, so later adds still change it.
 */
package kd.swc.hsas.business.agencypay;

import java.math.BigDecimal;

import kd.swc.hsas.common.vo.AgentcyPayDetail;
import kd.swc.hsas.common.vo.AgentcyPayDetailInfo;

/**
 * 代发单明细按币别累计笔数、未发放笔数与金额
 */
public class AgencyPayDetailService {

    private final AgentcyPayDetail detail = new AgentcyPayDetail();

    public void addTotalCount(String key, int count) {
        AgentcyPayDetailInfo info = detail.getInfo(key);
        info.setTotalCount(info.getTotalCount() + count);
    }

    public void addUnpayCount(String key, int count) {
        AgentcyPayDetailInfo info = detail.getInfo(key);
        info.setUnpayCount(info.getUnpayCount() + count);
    }

    public void addAmount(String key, BigDecimal amount) {
        AgentcyPayDetailInfo info = detail.getInfo(key);
        // A null amount counts as zero, so the running amount is never added with null.
        info.setAmount(info.getAmount().add(amount == null ? BigDecimal.ZERO : amount));
    }

    public AgentcyPayDetail getDetail() {
        return detail;
    }
}
