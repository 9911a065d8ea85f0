/*
 * Runs the salary detail report hsas_salarydetailrpt through ReportScenario.run and checks its
 * output. One test lists and exports the rows, then reads the workbook back with Apache POI; the
 * other adds a saved display setting and checks the subtotal rows.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class SalaryDetailFormRptTest {

    @Test
    void listsOneRowPerResultAndExportsThem() throws Exception {
        String out = ReportScenario.run("hsas_salarydetailrpt",
            "{'fieldvalue': 'person.number', 'displayname': 'No'}, {'fieldvalue': 'person.name', 'displayname': 'Name'},"
                + " {'fieldvalue': 'item_502', 'displayname': 'Net'}",
            "'org': 100, 'calcurrency': 1, 'period': 'A'}, 'customParams': {'schemename': 'East'",
            "{'setDate': 'belongstartdate', 'value': '2026-05-01'}, {'setDate': 'belongenddate', 'value': '2026-05-31'},"
                + " {'setValue': 'muladminorgval', 'value': null}, {'query': 'reportlistap'}, {'exportExcel': 'reportlistap'}");
        // id and titlemsg are carried in each row map but are not listed columns.
        assertTrue(out.contains("report reportlistap columns [person.number, person.name, item_502] rows 2"), out);
        assertTrue(out.contains("{id=12, person.number=E2, person.name=Bob, item_502=1800, titlemsg=薪资明细表}"), out);
        // The path runs from the end of "export " (7 characters) to the end of that line.
        String file = out.substring(out.indexOf("export ") + 7).split("\n")[0];
        // named after the scheme and today, the title above the header
        assertTrue(file.endsWith("/East_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xlsx"), file);
        // Row 0 holds the title, row 1 the display names, and data starts at row 2.
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            XSSFSheet sheet = book.getSheetAt(0);
            assertEquals("薪资明细表", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Name", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("Ann", sheet.getRow(2).getCell(1).getStringCellValue());
            // getNumericCellValue fails on a text cell, so this proves Net is exported as a
            // number.
            assertEquals(1800.0, sheet.getRow(3).getCell(2).getNumericCellValue());
        }
    }

    @Test
    void savedDisplaySettingHidesEmptyRowsAndAddsSubtotalsPerDimension() {
        // The fifth argument adds a saved setting of report type 1 with isshownull false.
        String out = ReportScenario.run("hsas_salarydetailrpt",
            "{'fieldvalue': 'adminorg.name', 'displayname': 'Dept', 'isdimension': true}, {'fieldvalue': 'item_502', 'displayname': 'Net'}",
            "'org': 100, 'calcurrency': 1, 'period': 'A'",
            "{'setDate': 'belongstartdate', 'value': '2026-04-01'}, {'setDate': 'belongenddate', 'value': '2026-05-31'},"
                + " {'setValue': 'muladminorgval', 'value': null}",
            ", 'hsas_salaryrptdisset': [{'id': 1, 'rpttype': '1', 'creator': {'id': 1001}, 'sumtype': 1, 'isshownull': false}]");
        // Each department row is followed by a subtotal row. It has 小计 (subtotal) in the dimension
        // column, the department's sum (900 for R&D) and no id or titlemsg.
        assertTrue(out.contains("rows 4\n  {id=11, adminorg.name=R&D, item_502=900, titlemsg=薪资明细表}\n"
            + "  {id=null, adminorg.name=小计, item_502=900, titlemsg=null}\n  {id=12, adminorg.name=R&D Lab, item_502=1800"), out);
    }
}
