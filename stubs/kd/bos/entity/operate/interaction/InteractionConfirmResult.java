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
        return JSON.parseObject(json, InteractionConfirmResult.class);
    }

    public String toJsonString() {
        return JSON.toJSONString(this);
    }
}
