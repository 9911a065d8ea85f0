// Stand-in for the host platform's FilterValue: the filter panel's entered values by group.
package kd.bos.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterValue {
    private Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();

    public Map<String, List<Map<String, List<Object>>>> createMapFilterValues() {
        return new HashMap<>(values);
    }

    public void setValues(Map<String, List<Map<String, List<Object>>>> values) {
        this.values = values == null ? new HashMap<>() : values;
    }
}
