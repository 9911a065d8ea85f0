// Stand-in for the host platform's context of client rules run on a report.
package kd.bos.form.rule;

import java.util.List;
import java.util.Map;

public class ReportClientRuleExecuteContext {
    private final List<Map<String, Object>> actions;

    public ReportClientRuleExecuteContext(Object reportModel, Object dataModel, String preCondition, List<Map<String, Object>> actions) {
        this.actions = actions;
    }

    public List<Map<String, Object>> getActions() {
        return actions;
    }
}
