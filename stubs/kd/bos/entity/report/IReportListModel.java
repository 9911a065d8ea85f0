// Stand-in for the host platform's report list model: an empty interface, only its name is needed.
package kd.bos.entity.report;

public interface IReportListModel {
}
