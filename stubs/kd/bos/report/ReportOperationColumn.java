// Stand-in for the host platform's report operation column (links, not data).
package kd.bos.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.AbstractReportColumn;

public class ReportOperationColumn extends AbstractReportColumn {
    @Override
    public Map<String, Object> createColumn() {
        return new HashMap<>();
    }
}
