/*
 * Runs the calculation list's Excel export, with its progress dialog, through the host and reads
 * the downloaded workbook back with Apache POI. names() finds the file path in the log and turns
 * each data row into one string, so each test compares the whole export as a list.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Host;

/** J2: the calculation list exported to Excel, with its progress dialog. */
class CalTableExportPluginTest {

    private static String scenario(String steps) {
        return "{'user': {'id': 1001, 'superUser': true}, 'data': {" + CalData.TASK_AND_ITEMS + ", " + CalData.CALTABLES + "},"
            + " 'open': {'formId': 'hsas_caltablelist', 'customParams': {'payrolltaskdataid': 1, 'isShowNotCover': true}}, 'steps': [" + steps + "]}";
    }

    /** Row number (序号), person name and base pay of each exported line, below the header row. */
    private static List<String> names(String out) throws Exception {
        // The first download action in the log gives the path; without one the test fails.
        Matcher m = Pattern.compile("client action download (.+)").matcher(out);
        assertTrue(m.find(), out);
        List<String> names = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(m.group(1)))) {
            Sheet sheet = wb.getSheetAt(0);
            // The header fixes the columns read below: name in column 6 and Base pay in column 16,
            // with the row number in column 2.
            assertEquals("姓名", sheet.getRow(0).getCell(6).getStringCellValue());
            assertEquals("Base pay", sheet.getRow(0).getCell(16).getStringCellValue());
            // Row 0 is the header; getLastRowNum is zero-based, so <= reaches the last row.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                // A missing pay cell yields an empty pay instead of an error; detail rows carry
                // numbers like ' 3.1', with a leading space.
                names.add(row.getCell(2).getStringCellValue() + " " + row.getCell(6).getStringCellValue() + ":" + (row.getCell(16) == null ? "" : row.getCell(16).getStringCellValue()));
            }
        }
        return names;
    }

    @Test
    void exportAllWritesEveryFilteredRecordAndTheDialogDownloadsIt() throws Exception {
        String out = String.join("\n", Host.run(scenario("{'operate': 'donothing_export'}, {'progress': 'progressbarap'}")));
        assertTrue(out.contains("showForm hsas_caltableexportprog Modal"), out);
        assertTrue(out.contains("progressbarap: progress 100 完成"), out);
        assertTrue(out.contains("close hsas_caltableexportprog"), out);
        // Cid's summary of 3000 is followed by its details 1200 and 1800, which add up to it.
        assertEquals(List.of("1 Ann:1000", "2 Bob:2000", "3 Cid:3000", " 3.1 Cid:1200", " 3.2 Cid:1800", "4 Dan:600"), names(out));
    }

    @Test
    void exportSelectedWritesTheChosenSummaryRowsWithTheirDetails() throws Exception {
        // The list draws the grid (Ann, Bob, Cid, Dan); rows 0 and 2 are chosen.
        String out = String.join("\n", Host.run(scenario("{'gridSelect': 'entryentity', 'rows': [0, 2]},"
            + " {'operate': 'donothing_export'}, {'progress': 'progressbarap'}")));
        // Selected rows are renumbered, so Cid becomes 2 and its details become 2.1 and 2.2.
        assertEquals(List.of("1 Ann:1000", "2 Cid:3000", " 2.1 Cid:1200", " 2.2 Cid:1800"), names(out));
    }
}
