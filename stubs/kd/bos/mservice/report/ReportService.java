// Stand-in for the host platform's report service: runs a report list's query again (doQuery) on its open page.
package kd.bos.mservice.report;

import kd.bos.form.IFormView;
import kd.bos.report.ReportList;

public class ReportService {
    public static void doQuery(String pageId, String ctrlId) {
        IFormView view = host.Session.page(pageId);
        ReportList list = view.getControl(ctrlId);
        list.submitTask(list.getReportModel().getReportQueryParam(), list.getReportModel().getOtherQueryParam());
    }
}
