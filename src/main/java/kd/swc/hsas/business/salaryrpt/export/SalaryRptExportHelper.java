/*
 * The column tree is first flattened into two index-aligned lists, the visible leaf columns and
 * their header captions. The workbook is then built row by row from those lists and written to a
 * new temporary directory. The path goes back to the caller, and any I/O failure comes back as an
 * unchecked exception.
 */
package kd.swc.hsas.business.salaryrpt.export;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.export.IExporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;

/**
 * Writes a salary report to an .xlsx named as the report list names its export: the title, a header row of the visible
 * columns' captions (a group's caption over its columns), then one row per report row; returns the file's path.
 */
public class SalaryRptExportHelper implements IExporter<AbstractReportColumn> {

    private static final Log LOGGER = LogFactory.getLog(SalaryRptExportHelper.class);

    @Override
    public String export(List<AbstractReportColumn> columns, DynamicObjectCollection data, NumberFormatProvider provider) {
        List<ReportColumn> cols = new ArrayList<>();
        List<String> headers = new ArrayList<>();
        // Afterwards headers.get(c) always captions cols.get(c); groups and hidden columns get no
        // cell.
        flatten(columns, null, cols, headers);
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            // Next free sheet row; a title row, when present, moves the header and data down by
            // one.
            int r = 0;
            // the report list hands the title in the first row's "org"
            Object title = data.isEmpty() ? null : data.get(0).get("org");
            if (title != null) {
                sheet.createRow(r++).createCell(0).setCellValue(title.toString());
            }
            Row head = sheet.createRow(r++);
            for (int c = 0; c < cols.size(); c++) {
                head.createCell(c).setCellValue(headers.get(c));
            }
            for (DynamicObject obj : data) {
                Row row = sheet.createRow(r++);
                for (int c = 0; c < cols.size(); c++) {
                    Object value = obj.get(cols.get(c).getFieldKey());
                    // Numbers become numeric cells via double; a referenced DynamicObject shows
                    // its name, and null becomes an empty string.
                    if (value instanceof Number) {
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else {
                        row.createCell(c).setCellValue(value == null ? "" : value instanceof DynamicObject
                            ? ((DynamicObject) value).getString("name") : value.toString());
                    }
                }
            }
            // Each export gets its own temporary directory, so two exports with the same file name
            // write to different paths; the file is left on disk for the caller.
            Path file = Files.createTempDirectory("salaryrpt").resolve(ReportList.getExportFilename());
            try (FileOutputStream out = new FileOutputStream(file.toFile())) {
                book.write(out);
            }
            return file.toString();
        } catch (IOException e) {
            LOGGER.error("export salary report", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks depth first, keeping leaf order. Only the nearest group's caption is used: a leaf
     * "Base" under group "Pay" gets "Pay/Base", while a top-level leaf or one captioned like its
     * group keeps its caption alone.
     */
    private static void flatten(List<AbstractReportColumn> columns, String group, List<ReportColumn> cols, List<String> headers) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                flatten(((ReportColumnGroup) column).getChildren(), column.getCaption().getLocaleValue(), cols, headers);
            } else if (column instanceof ReportColumn && !((ReportColumn) column).isHide()) {
                cols.add((ReportColumn) column);
                String caption = column.getCaption().getLocaleValue();
                headers.add(group == null || group.equals(caption) ? caption : group + "/" + caption);
            }
        }
    }
}
