// Stand-in for the host platform's answers to an operation's interaction confirms: sponsor -> answer.
package kd.bos.entity.operate.interaction;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class InteractionConfirmResult {
    private Map<String, String> results = new LinkedHashMap<>();

    public Map<String, String> getResults() {
        return results;
    }

    public void setResults(Map<String, String> results) {
        this.results = results;
    }

    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult result = json == null || json.trim().isEmpty() ? null : JSON.parseObject(json, InteractionConfirmResult.class);
        return result == null ? new InteractionConfirmResult() : result;
    }

    public String toJsonString() {
        return JSON.toJSONString(this);
    }
}
