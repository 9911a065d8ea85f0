/*
 * Drives the calculation table import dialog from import.json. A helper writes an xlsx file laid
 * out like the import template: the marker and currency headers go on row 0, the column keys on
 * row 2 and the data from row 3. The first test uploads a file, starts the import, follows its
 * progress and checks the counts, the error file and the imported values. The second shows that
 * files with a wrong marker, a blank line or no data are refused at upload. The third downloads
 * the template and reads back its headers and the listed records.
 */
package kd.swc.hsas.formplugin.web.cal.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Session;
import kd.swc.hsas.formplugin.web.cal.Scenario;

class HSASCalTableImportTest {
    /**
     * JUnit Jupiter makes a new instance for each test method, so edits to this scenario stay
     * within one test.
     */
    private final JSONObject scenario = Scenario.load("import.json");

    /** A file as the template gives it: marker row, names, keys, then the data rows. */
    private static String file(String marker, String... rows) throws Exception {
        Path path = Files.createTempFile("caltable", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(path)) {
            Sheet sheet = wb.createSheet();
            // Only indexes 0 and 1 go to row 0, and the two nulls are never written. Indexes 4 to
            // 7 go to row 2, which puts the data columns in order: file number, SI001, SI002,
            // action type.
            String[] head = {"薪资核算列表#" + marker, "原币别#oricurrency", null, null, "档案编号#salaryfileNum", "Base pay#SI001", "Days#SI002", "操作类型#actiontype"};
            Row r0 = sheet.createRow(0);
            r0.createCell(0).setCellValue(head[0]);
            r0.createCell(1).setCellValue(head[1]);
            Row r2 = sheet.createRow(2);
            // The shift of four puts the key cell at index 4 in column 0 and the action type at
            // index 7 in column 3.
            for (int i = 4; i < head.length; i++) {
                r2.createCell(i - 4).setCellValue(head[i]);
            }
            for (int i = 0; i < rows.length; i++) {
                // An empty string leaves sheet row 3+i absent. For example, "F001,1,,", "",
                // "F002,2,," fills rows 3 and 5 and skips row 4, which the importer reports as the
                // 5th line.
                if (rows[i].isEmpty()) {
                    continue;
                }
                Row row = sheet.createRow(3 + i);
                // The limit of -1 keeps trailing empty fields, so "F001,3100.5,," gives four
                // cells. Empty cells are then left uncreated rather than holding an empty string.
                String[] cells = rows[i].split(",", -1);
                for (int c = 0; c < cells.length; c++) {
                    if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            wb.write(out);
        }
        // Forward slashes let the path sit inside the single-quoted JSON steps with no backslash
        // escapes.
        return path.toString().replace("\\", "/");
    }

    @Test
    void uploadedRowsAreImportedWithCountsAndAnErrorFile() throws Exception {
        // Four rows are uploaded. F001 has base pay 3100.5 and the first F002 has 21 days; both
        // import. F404 and the F002 row whose value is "abc" fail, which gives 4 handled, 2
        // succeeded and 2 failed.
        String url = file("hsas_caltablelist", "F001,3100.5,,", "F002,,21,", "F404,10,,", "F002,abc,,");
        String out = Scenario.run(scenario, "[{'upload': 'btnupload', 'urls': ['" + url + "']}, {'click': 'btnok'},"
            + " {'progress': 'progressbarap'}, {'click': 'btndetails'}, {'close': true}]");
        assertTrue(out.contains("showForm hsas_caltableimporting InCurrentForm") && out.contains("BillFormId=hsas_caltablelist, AppId=hsas, Url=" + url), out);
        assertTrue(out.contains("handlecount: text 4") && out.contains("success: text 2") && out.contains("failed: text 2"), out);
        // The failed rows come back as a downloadable file whose name ends in _err.xlsx.
        assertTrue(out.contains("download ") && out.contains("_err.xlsx&a=t"), out);
        assertTrue(out.contains("returnDataToParent {isChange=true}"), out);
        // The calculation amount 6201.00 is twice the original 3100.50, and both are shown with
        // two decimals.
        assertTrue(out.contains("salaryitem=salaryitem{id=101, number=SI001}, oriamountvalue=3100.50, calamountvalue=6201.00"), out);
        assertTrue(out.contains("salaryitem=salaryitem{id=102, number=SI002}, numvalue=21.0"), out);
        assertTrue(out.contains("oriamountvalue=2500, calamountvalue=2500"), out);
    }

    @Test
    void badFilesAreRefusedAtUpload() throws Exception {
        // A wrong marker in the first cell is reported at row 1, column 1, and the file is not
        // kept, so pressing OK asks for a data file.
        String wrongForm = Scenario.run(scenario, "[{'upload': 'btnupload', 'urls': ['" + file("hsas_other", "F001,1,,") + "']}, {'click': 'btnok'}]");
        assertTrue(wrongForm.contains("第1行第1列引入标识不正确"), wrongForm);
        assertTrue(wrongForm.contains("error: 请上传数据文件后操作"), wrongForm);
        String blank = Scenario.run(scenario, "[{'upload': 'btnupload', 'urls': ['" + file("hsas_caltablelist", "F001,1,,", "", "F002,2,,") + "']}]");
        assertTrue(blank.contains("数据文件存在空白行 / 请删除第5行空白行后再试"), blank);
        String empty = Scenario.run(scenario, "[{'upload': 'btnupload', 'urls': ['" + file("hsas_caltablelist") + "']}]");
        assertTrue(empty.contains("未解析到有效数据"), empty);
        // A file with no data rows must not reveal the file panel.
        assertFalse(empty.contains("visible filepanel=true"), empty);
    }

    @Test
    void templateHoldsTheTaskHeadersAndTheListedRecords() throws Exception {
        String out = Scenario.run(scenario, "[{'click': 'btndownload'}]");
        assertTrue(out.contains("showForm hsas_caltableexportprog Modal"), out);
        assertFalse(out.contains("error: 引入失败"), out);
        // The export stores the file path in the page cache as a JSON string, so its quotes are
        // stripped before use.
        String url = Session.byForm("hsas_caltableimportstart").getPageCache().get("url").replace("\"", "");
        // A progress of 100.0 means the export finished before the file is read.
        assertEquals("100.0", Session.byForm("hsas_caltableimportstart").getPageCache().get("progress"));
        try (InputStream in = Files.newInputStream(Path.of(url)); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter f = new DataFormatter();
            StringBuilder sb = new StringBuilder();
            // Each sheet row becomes its cells joined by '|' and ended with a newline, so header
            // and value runs can be matched as text. forEach skips absent cells, so they add no
            // separator.
            for (Row row : sheet) {
                row.forEach(c -> sb.append(f.formatCellValue(c)).append('|'));
                sb.append('\n');
            }
            String text = sb.toString();
            assertTrue(text.startsWith("薪资核算列表#hsas_caltablelist|原币别#oricurrency|"), text);
            assertTrue(text.contains("档案编号#salaryfileNum|工号#personNum|姓名#personName|核算状态#calstate|") && text.contains("|Base pay#SI001|Days#SI002|"), text);
            // Only records 901 and 902 are listed, which is why F003 must be missing from the
            // file.
            assertTrue(text.contains("901|0|901|F001|E01|Lee|2|3000|") && text.contains("902|0|902|F002|E02|Kim|2|2500|20|"), text);
            assertTrue(text.contains("|分段任务#prorationtask|操作类型#actiontype|"), text);
            assertFalse(text.contains("F003"), text);
            assertFalse(text.contains("salarystatus"), text);
        }
    }
}
