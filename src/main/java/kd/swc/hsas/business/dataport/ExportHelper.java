package kd.swc.hsas.business.dataport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.fileservice.FileServiceFactory;

/**
 * ExportHelper: writes import templates. Row 1 holds "caption # entity id" (the start page checks
 * it), row 2 the field keys, row 3 the captions; data goes from row 4.
 */
public class ExportHelper {
    /** Writes the template of an import and returns its download URL. */
    @SuppressWarnings("unchecked")
    public static String getImportTemplate(Map<String, Object> rel) {
        Map<String, String> columns = (Map<String, String>) rel.get("columns");
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet(String.valueOf(rel.get("caption")));
            sheet.createRow(0).createCell(0).setCellValue(rel.get("caption") + " # " + rel.get("entityid"));
            Row keys = sheet.createRow(1);
            Row captions = sheet.createRow(2);
            int col = 0;
            for (Map.Entry<String, String> column : columns.entrySet()) {
                keys.createCell(col).setCellValue(column.getKey());
                captions.createCell(col++).setCellValue(column.getValue());
            }
            wb.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(rel.get("entityid") + "_template.xlsx", out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
