// Stand-in for the host platform's report task result: the rows a query class returned and the columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportTaskResult {
    private final String resultId;
    private final List<Map<String, Object>> rows;
    private final List<ReportColumn> columns;

    public ReportTaskResult(String resultId, List<Map<String, Object>> rows, List<ReportColumn> columns) {
        this.resultId = resultId;
        this.rows = rows;
        this.columns = columns;
    }

    public ReportRowSet getData(int start, int length) {
        int from = Math.min(start, rows.size());
        return new ReportRowSet(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + length))));
    }

    public List<ReportColumn> getReportColumnList() {
        return columns;
    }

    public String getResultId() {
        return resultId;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
