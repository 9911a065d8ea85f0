// Stand-in for the host platform's report list model: the columns and the task result of the last query of a report list.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;

public class AbstractReportListModel implements IReportListModel {
    private final String pageId;
    private final String ctrlId;
    private final MainEntityType itemType;
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private ReportTaskResult reportTaskResult;
    private ReportQueryParam reportQueryParam;
    private Object otherQueryParam;

    public AbstractReportListModel(String pageId, String ctrlId, MainEntityType itemType) {
        this.pageId = pageId;
        this.ctrlId = ctrlId;
        this.itemType = itemType;
    }

    public void setResult(List<AbstractReportColumn> columns, ReportTaskResult result, ReportQueryParam param, Object otherParam) {
        this.columns = columns;
        this.reportTaskResult = result;
        this.reportQueryParam = param;
        this.otherQueryParam = otherParam;
    }

    @Override
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    @Override
    public int getRowCount() {
        return reportTaskResult == null ? 0 : reportTaskResult.getRowCount();
    }

    @Override
    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    @Override
    public Object getOtherQueryParam() {
        return otherQueryParam;
    }

    /** One result row as an object of the report's fields. */
    @Override
    public DynamicObject getRowData(int row) {
        DynamicObject obj = new DynamicObject(itemType);
        Map<String, Object> values = reportTaskResult.getRows().get(row);
        values.forEach(obj::set);
        return obj;
    }

    public ReportTaskResult getReportTaskResult() {
        return reportTaskResult;
    }

    public void setReportTaskResult(ReportTaskResult reportTaskResult) {
        this.reportTaskResult = reportTaskResult;
    }

    public void close() {
        host.Journal.log("report closed " + ctrlId);
    }

    public void preProcessExportData(List<AbstractReportColumn> columns, DynamicObjectCollection data, NumberFormatProvider provider) {
    }

    public MainEntityType getItemType() {
        return itemType;
    }

    public String getPageId() {
        return pageId;
    }

    public String getCtrlId() {
        return ctrlId;
    }

    public ReportCache getReportCache() {
        return new ReportCache();
    }

    /** The host's cache of report query parameters, by page. */
    public class ReportCache {
        /**
         * The pageId argument is ignored in this stub: it returns this model's last query
         * parameters, not the ones cached for that page.
         */
        public ReportQueryParam getReportQueryParam(String pageId) {
            return reportQueryParam;
        }
    }
}
