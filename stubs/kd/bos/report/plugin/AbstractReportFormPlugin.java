// Stand-in for the host platform's report form plug-in base: query checks and hooks around the report query.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.FormatShowFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    }

    public void afterCreateColumn(String key, List<AbstractReportColumn> columns, ReportQueryParam queryParam, Object selectedObj) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    protected void filterContainerInit(kd.bos.form.control.events.FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }
}
