// Stand-in for the host platform's report list control: runs the report's query class (loaded by name) and keeps its rows.
package kd.bos.report;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.io.File;
import java.io.OutputStream;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.rule.ClientBR;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;

public class ReportList extends EntryGrid {
    private String reportPluginClassName;
    private List<ClientBR> clientRules = new ArrayList<>();
    private AbstractReportListModel reportModel;
    private int taskSeq;
    private static final ThreadLocal<String> EXPORT_FILENAME = new ThreadLocal<>();

    public void setReportPluginClassName(String reportPluginClassName) {
        this.reportPluginClassName = reportPluginClassName;
    }

    public String getReportPluginClassName() {
        return reportPluginClassName;
    }

    public List<ClientBR> getClientRules() {
        return clientRules;
    }

    public void setClientRules(List<ClientBR> clientRules) {
        this.clientRules = clientRules == null ? new ArrayList<>() : clientRules;
    }

    public AbstractReportListModel getReportModel() {
        if (reportModel == null) {
            reportModel = new AbstractReportListModel(getView().getPageId(), getKey(), new MainEntityType(getView().getFormShowParameter().getFormId()));
        }
        if (reportModel.getReportTaskResult() == null && getView().getFormShowParameter().getCustomParam("filter") != null) {
            List<Map<String, Object>> rows = new ArrayList<>();
            rows().forEach(r -> rows.add(new LinkedHashMap<>(r.values())));
            List<ReportColumn> cols = new ArrayList<>();
            if (!rows.isEmpty()) {
                rows.get(0).keySet().forEach(k -> cols.add(ReportColumn.create(k, k, "text")));
            }
            reportModel.setResult(new ArrayList<>(cols), new ReportTaskResult(getKey() + "-filter", rows, cols), null, null);
        }
        return reportModel;
    }


    /** Runs the query class on the parameter: its columns and rows become the model's result; the rows are journaled. */
    public void submitTask(ReportQueryParam param, Object selectedObj) {
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(reportPluginClassName).getDeclaredConstructor().newInstance();
            plugin.setQueryParam(param);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (DataSet data = plugin.query(param, selectedObj)) {
                for (kd.bos.algo.Row row : data) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String field : data.getFieldNames()) {
                        values.put(field, row.get(field));
                    }
                    rows.add(values);
                }
            }
            List<AbstractReportColumn> columns = plugin.getColumns(new ArrayList<>());
            if (columns.isEmpty() && !rows.isEmpty()) {
                rows.get(0).keySet().forEach(k -> columns.add(ReportColumn.create(k, k, "text")));
            }
            List<ReportColumn> flat = new ArrayList<>();
            flatten(columns, flat);
            getReportModel().setResult(columns, new ReportTaskResult(getKey() + "-" + (++taskSeq), rows, flat), param, selectedObj);
            host.Journal.log("report " + getKey() + " columns " + flat + " rows " + rows.size());
            rows.forEach(r -> host.Journal.log("  " + r));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("report query " + reportPluginClassName, e);
        }
    }

    private static void flatten(List<AbstractReportColumn> columns, List<ReportColumn> flat) {
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumn) {
                flat.add((ReportColumn) c);
            } else if (c instanceof ReportColumnGroup) {
                flatten(((ReportColumnGroup) c).getChildren(), flat);
            }
        }
    }

    /** The rows as a plain .xlsx in the run's temp folder; its path. */
    public String exportExcel() {
        ReportTaskResult result = getReportModel().getReportTaskResult();
        List<ReportColumn> cols = result == null ? new ArrayList<>() : result.getReportColumnList();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            Row head = sheet.createRow(0);
            for (int c = 0; c < cols.size(); c++) {
                head.createCell(c).setCellValue(cols.get(c).getCaption().getLocaleValue());
            }
            for (int r = 0; result != null && r < result.getRowCount(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < cols.size(); c++) {
                    Object v = result.getRows().get(r).get(cols.get(c).getFieldKey());
                    row.createCell(c).setCellValue(v == null ? "" : v.toString());
                }
            }
            Object schemeName = view.getFormShowParameter().getCustomParam("schemename");
            File file = Files.createTempFile("report_" + schemeName + "_", ".xlsx").toFile();
            try (OutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
            host.Journal.log("export " + getKey() + " " + (result == null ? 0 : result.getRowCount()) + " rows");
            return file.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's export action: exportExcel, the list's file name (getTempFilename of its form) open to the exporter meanwhile. */
    public String export() {
        EXPORT_FILENAME.set(getTempFilename(view.getFormShowParameter().getFormId()));
        try {
            return exportExcel();
        } finally {
            EXPORT_FILENAME.remove();
        }
    }

    /** The file name of the export this thread runs. */
    public static String getExportFilename() {
        return EXPORT_FILENAME.get();
    }

    protected String getTempFilename(String formname) {
        return formname + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xlsx";
    }

    public String getExcelExporter() {
        return "";
    }

    public void loadAllData() {
    }

    protected HyperLinkClickEvent createHyperLinkClickEvent(String fieldName, int rowIndex) {
        DynamicObject rowData = getReportModel().getRowData(rowIndex);
        return new HyperLinkClickEvent(this, fieldName, rowIndex, rowData);
    }

    private int[] selectedRows = new int[0];

    /** The rows: calc records whose ids the report's "filter" parameter (a QFilter as JSON) lists. */
    public DynamicObjectCollection rows() {
        String filter = view.getFormShowParameter().getCustomParam("filter");
        List<Object> ids = new ArrayList<>();
        if (filter != null) {
            JSONObject json = JSON.parseObject(filter);
            Object value = json.get("value");
            if (value instanceof List) {
                ids.addAll((List<?>) value);
            }
        }
        return host.Store.query("hsas_caltable", null, new QFilter[] {new QFilter("id", "in", ids)}, "id", -1);
    }

    public void selectRows(int... rows) {
        this.selectedRows = rows;
    }

    public AbstractGrid.GridState getEntryState() {
        AbstractGrid.GridState state = new AbstractGrid.GridState();
        state.setSelectedRows(selectedRows);
        return state;
    }
}
