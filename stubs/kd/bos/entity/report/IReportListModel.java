// Stand-in for the host platform's IReportListModel.
package kd.bos.entity.report;

public interface IReportListModel {
    kd.bos.dataentity.entity.DynamicObject getRowData(int row);
}
