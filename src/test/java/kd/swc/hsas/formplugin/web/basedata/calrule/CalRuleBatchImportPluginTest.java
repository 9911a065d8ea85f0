/*
 * Tests batch import of calculation rules through the import mode of Host.run, with bills given
 * inline or read from an xlsx file. Each bill names a total and a net salary item and lists item
 * entries with a data source and an override flag. The trace reports errors by source row, then
 * the bill count, the saved count and the failing rows. The dump shows which bills were stored.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Host;

class CalRuleBatchImportPluginTest {
    @Test
    void onlyRulesPassingTheTotalNetAndOverrideChecksAreSaved() {
        // R1 passes. R2 fails twice: its total item S3 is of num type, and its S2 entry has data
        // source 4 without override. R3 names S2 as net salary without an S2 entry.
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsbs_salaryitem': [{'id': 1, 'number': 'S1', 'datatype': {'id': 1, 'showtype': 'amount'}},"
            + "  {'id': 2, 'number': 'S2', 'datatype': {'id': 1, 'showtype': 'amount'}}, {'id': 3, 'number': 'S3', 'datatype': {'id': 2, 'showtype': 'num'}}]},"
            + " "
            + "'open': {'type': 'import', 'formId': 'hsas_calrule',"
            + "  'bills': ["
            + "   {'number': 'R1', 'totalsalary': {'number': 'S1'}, 'netsalary': {'number': 'S2'}, 'calruleitementry': ["
            + "     {'salaryitem': {'number': 'S1'}, 'datasource': '1', 'allowresultcover': '0', 'rowNum': 1},"
            + "     {'salaryitem': {'number': 'S2'}, 'datasource': '4', 'allowresultcover': '1', 'rowNum': 2}]},"
            + "   {'number': 'R2', 'totalsalary': {'number': 'S3'}, 'netsalary': {'number': 'S2'}, 'calruleitementry': ["
            + "     {'salaryitem': {'number': 'S3'}, 'datasource': '1', 'allowresultcover': '0', 'rowNum': 3},"
            + "     {'salaryitem': {'number': 'S2'}, 'datasource': '4', 'allowresultcover': '0', 'rowNum': 4}]},"
            + "   {'number': 'R3', 'totalsalary': {'number': 'S1'}, 'netsalary': {'number': 'S2'}, 'calruleitementry': ["
            + "     {'salaryitem': {'number': 'S1'}, 'datasource': '1', 'allowresultcover': '0', 'rowNum': 5}]}]},"
            + " 'dump': ['hsas_calrule']}"));
        assertTrue(out.contains("import row 3: R2： 总薪资维护的薪酬项目必须为金额类型；"), out);
        assertTrue(out.contains("import row 4: R2：薪酬项目\"S2\"的数据来源是手工输入，必须允许结果覆盖。"), out);
        assertTrue(out.contains("import row 5: R3： 净薪资维护的薪酬项目未存在在“薪酬项目名称”列中；"), out);
        // 3 bills are read and only R1 is saved; rows 3, 4 and 5 carry the errors.
        assertTrue(out.contains("import hsas_calrule: 3 bills, saved 1, rows with errors [3, 4, 5]"), out);
        assertTrue(out.contains("hsas_calrule{number=R1, totalsalary=hsbs_salaryitem{id=1, number=S1"), out);
        assertFalse(out.contains("number=R2"), out);
    }

    @Test
    void aRuleWithoutItemRowsDoesNotStopTheOthers() {
        // R4 has no calruleitementry at all; the import still saves R1.
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsbs_salaryitem': [{'id': 1, 'number': 'S1', 'datatype': {'id': 1, 'showtype': 'amount'}},"
            + "  {'id': 2, 'number': 'S2', 'datatype': {'id': 1, 'showtype': 'amount'}}]},"
            + " 'open': {'type': 'import', 'formId': 'hsas_calrule',"
            + "  'bills': ["
            + "   {'number': 'R1', 'totalsalary': {'number': 'S1'}, 'netsalary': {'number': 'S2'}, 'calruleitementry': ["
            + "     {'salaryitem': {'number': 'S1'}, 'datasource': '1', 'allowresultcover': '0', 'rowNum': 1},"
            + "     {'salaryitem': {'number': 'S2'}, 'datasource': '1', 'allowresultcover': '0', 'rowNum': 2}]},"
            + "   {'number': 'R4', 'totalsalary': {'number': 'S1'}, 'netsalary': {'number': 'S2'}}]},"
            + " 'dump': ['hsas_calrule']}"));
        assertTrue(out.contains("hsas_calrule{number=R1, totalsalary=hsbs_salaryitem{id=1, number=S1"), out);
    }

    @Test
    void anXlsxTemplateIsReadIntoBillsWithTheirEntryRows() throws Exception {
        Path file = Files.createTempFile("calrule", ".xlsx");
        // The first row holds column keys, where dotted paths reach referenced items and entry
        // fields. A row with an empty number adds entries to the bill above. So R1 gets entries S1
        // and S2 from sheet rows 2 and 3, and R3 gets one S1 entry on row 4.
        String[][] cells = {{"number", "totalsalary.number", "netsalary.number", "calruleitementry.salaryitem.number", "calruleitementry.datasource",
            "calruleitementry.allowresultcover"}, {"R1", "S1", "S2", "S1", "1", "0"}, {"", "", "", "S2", "4", "1"}, {"R3", "S1", "S2", "S1", "1", "0"}};
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    // Empty strings create no cell, so the continuation row has no number, total
                    // or net cells at all.
                    if (!cells[r][c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[r][c]);
                    }
                }
            }
            // The workbook is written and both resources closed before Host.run reads the file.
            wb.write(out);
        }
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsbs_salaryitem': [{'id': 1, 'number': 'S1', 'datatype': {'id': 1, 'showtype': 'amount'}},"
            + "  {'id': 2, 'number': 'S2', 'datatype': {'id': 1, 'showtype': 'amount'}}]},"
            + " "
            + "'open': {'type': 'import', 'formId': 'hsas_calrule', 'file': '" + file.toString().replace("\\", "/") + "'}, 'dump': ['hsas_calrule']}"));
        Files.deleteIfExists(file);
        assertTrue(out.contains("import row 4: R3： 净薪资维护的薪酬项目未存在在“薪酬项目名称”列中；"), out);
        // 2 bills are read and R1 is saved; R3's net-salary error is reported on sheet row 4.
        assertTrue(out.contains("import hsas_calrule: 2 bills, saved 1, rows with errors [4]"), out);
        assertTrue(out.contains("hsas_calrule{number=R1, totalsalary=hsbs_salaryitem{id=1"), out);
        assertTrue(out.contains("calruleitementry=[calruleitementry{salaryitem=hsbs_salaryitem{id=1"), out);
        // The continuation row became R1's second entry, S2 with data source 4 and override
        // allowed.
        assertTrue(out.contains("calruleitementry{salaryitem=hsbs_salaryitem{id=2, number=S2, datatype=datatype{id=1, showtype=amount}}, datasource=4, allowresultcover=1"), out);
    }
}
