// Stand-in for the host platform's report row set: a window of result rows read one by one.
package kd.bos.entity.report;

import java.util.List;
import java.util.Map;

public class ReportRowSet {
    private final List<Map<String, Object>> rows;
    private int index = -1;

    public ReportRowSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean next() {
        return ++index < rows.size();
    }

    public Object getObject(String key) {
        return rows.get(index).get(key);
    }

    public boolean containsColumn(String key) {
        return rows.get(index).containsKey(key);
    }
}
