// Stand-in for the host platform's IReportListModel.
package kd.bos.entity.report;

public interface IReportListModel {
    java.util.List<AbstractReportColumn> getColumns();

    int getRowCount();

    ReportQueryParam getReportQueryParam();

    Object getOtherQueryParam();

    kd.bos.dataentity.entity.DynamicObject getRowData(int row);
}
