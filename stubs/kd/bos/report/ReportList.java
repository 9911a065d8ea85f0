// Stand-in for the host platform's report list control of an embedded salary report: its rows are the calc records (hsas_caltable) its "filter" parameter names; it exports them to a real .xlsx.
package kd.bos.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class ReportList extends Control {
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

    public IReportListModel getReportModel() {
        DynamicObjectCollection rows = rows();
        return row -> rows.get(row);
    }

    /** Writes the rows to an .xlsx in the run's temp folder and returns its path. */
    public String exportExcel() {
        DynamicObjectCollection rows = rows();
        Object schemeName = view.getFormShowParameter().getCustomParam("schemename");
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(String.valueOf(schemeName));
            List<String> columns = rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).values().keySet());
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                head.createCell(c).setCellValue(columns.get(c));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row line = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    Object v = rows.get(r).values().get(columns.get(c));
                    line.createCell(c).setCellValue(v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v));
                }
            }
            File file = Files.createTempFile("report_" + schemeName + "_", ".xlsx").toFile();
            try (OutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
            host.Journal.log("export " + getKey() + " " + rows.size() + " rows");
            return file.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
