// Stand-in for the host platform's report column group: a header over child columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> col = new HashMap<>();
        col.put("header", getCaption());
        List<Map<String, Object>> cols = new ArrayList<>();
        children.forEach(c -> cols.add(c.createColumn()));
        col.put("children", cols);
        return col;
    }
}
