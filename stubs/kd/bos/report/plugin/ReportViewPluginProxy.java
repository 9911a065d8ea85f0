// Stand-in for the host platform's report view plug-in proxy: report events to the form's report plug-ins.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.FormViewPluginProxy;

public class ReportViewPluginProxy extends FormViewPluginProxy {
    public ReportViewPluginProxy(kd.bos.mvc.base.BaseView view) {
        super(view);
    }

    public void fireAfterCreateColumn(String key, List<AbstractReportColumn> columns, ReportQueryParam param, Object selectedObj) {
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterCreateColumn(key, columns, param, selectedObj);
            }
        });
    }

    public void fireProcessRowData(String key, DynamicObjectCollection rows, ReportQueryParam param) {
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).processRowData(key, rows, param);
            }
        });
    }
}
