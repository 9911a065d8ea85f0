// Stand-in for the host platform's i report list model.
package kd.bos.entity.report;

public interface IReportListModel {
}
