/*
 * Collects per-currency agency pay summaries, keeping them in first-access order.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 代发单明细汇总：币别名称 -> 该币别的汇总
 */
public class AgentcyPayDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, AgentcyPayDetailInfo> infoMap = new LinkedHashMap<>(16);

    public Map<String, AgentcyPayDetailInfo> getInfoMap() {
        return infoMap;
    }

    public AgentcyPayDetailInfo getInfo(String key) {
        // computeIfAbsent creates and stores an empty summary for an unseen key, so this never
        // returns null and even a plain read adds an entry.
        return infoMap.computeIfAbsent(key, AgentcyPayDetailInfo::new);
    }
}
