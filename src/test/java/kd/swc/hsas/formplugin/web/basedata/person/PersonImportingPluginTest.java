/*
 * Builds small .xlsx files with Apache POI in the person-template layout. They are fed through the
 * import start page and the importing page. Tests then check counts and messages in the transcript
 * and rows in the Store. The title cell carries an entity key after '#', and a file whose key
 * differs from the target entity is refused at upload. The run helper opens the person list,
 * starts the import and uploads the file path as the url. It then appends the test's own steps.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Store;

class PersonImportingPluginTest {
    /** A workbook as the person template lays it out: title, field keys, captions, then data rows. */
    private static String workbook(String title, String[]... data) throws Exception {
        // The file goes to a new temp file, and its path is returned as the upload url.
        Path file = Files.createTempFile("persons", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet("persons");
            sheet.createRow(0).createCell(0).setCellValue(title);
            String[][] head = {{"empnumber", "name", "phone"}, {"员工编号", "姓名", "手机号码"}};
            // r starts at 1, so the keys land on row 1, the captions on row 2 and the data from
            // row 3.
            int r = 1;
            for (String[] line : head) {
                fill(sheet.createRow(r++), line);
            }
            for (String[] line : data) {
                fill(sheet.createRow(r++), line);
            }
            wb.write(out);
        }
        // Backslashes become forward slashes so that a Windows path needs no escaping inside the
        // scenario text.
        return file.toString().replace('\\', '/');
    }

    private static void fill(Row row, String[] cells) {
        for (int c = 0; c < cells.length; c++) {
            // A null entry leaves its cell absent, which is how a row omits a name or a phone.
            if (cells[c] != null) {
                row.createCell(c).setCellValue(cells[c]);
            }
        }
    }

    /**
     * steps is appended right after the upload step, so any non-empty value must begin with a
     * comma.
     */
    private static String run(String url, String steps) {
        return PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 101, 'name': 'Zhang San', 'empnumber': 'E001'}], " + PersonScenario.PARAMS + "},"
            + " "
            + "'open': {'formId': 'hsas_person', 'type': 'list', 'entity': 'hsas_person'" + "},"
            + " 'steps': [{'operate': 'donothing_import'}, {'upload': 'btnupload', 'urls': ['" + url + "'], 'form': 'hsas_person_importstart'}"
            + steps + "]}");
    }

    @Test
    void personsAreImportedAndTheFailedRowsGoToAnErrorFile() throws Exception {
        // Four rows: E002 is complete, E001 repeats the stored person, E003 has no name and E004
        // has no phone. The checks expect 4 handled, 2 succeeded and 2 failed, with the Store
        // growing from one person to three.
        String url = workbook("计薪人员 # hsas_person", new String[] {"E002", "Li Si", "13800000002"},
            new String[] {"E001", "Zhang Again", null}, new String[] {"E003", null, null}, new String[] {"E004", "Wang Wu", null});
        // btndownload fetches the template and btnok moves on to the importing page. The progress
        // step runs the import, and closing the importing page refreshes the list.
        String out = run(url, ", {'click': 'btndownload', 'form': 'hsas_person_importstart'}, {'click': 'btnok', 'form': 'hsas_person_importstart'},"
            + " {'progress': 'progressbarap', 'form': 'hsas_person_importing'}, {'click': 'btndetails', 'form': 'hsas_person_importing'},"
            + " {'close': true, 'form': 'hsas_person_importing'}");
        assertTrue(out.contains("showForm hsas_person_importstart Modal {entityid=hsas_person}"), out);
        assertTrue(out.contains("visible filepanel=true"), out);
        assertTrue(out.contains("client action download ") && out.contains("hsas_person_template.xlsx"), out);
        assertTrue(out.contains("open hsas_person_importing {entityid=hsas_person, type=new, url=" + url), out);
        assertTrue(out.contains("handlecount: text 4"), out);
        assertTrue(out.contains("success: text 2") && out.contains("failed: text 2"), out);
        assertTrue(out.contains("visible failpanel,btnok=true"), out);
        assertTrue(out.contains("_errors.xlsx&a=t"), out);
        assertEquals(3, Store.rows("hsas_person").size());
        assertTrue(out.contains("list hsas_person: 3 rows"), out); // the importing page replaced the start page: closing it refreshes the list
        // E002's row is the only one with a phone, and that phone lands on the first personal-info
        // row.
        assertEquals("13800000002", Store.rows("hsas_personalinfo").get(0).getString("phone"));
    }

    @Test
    void aFileOfAnotherEntityIsRefusedAtUpload() throws Exception {
        // A workbook titled for hsas_salaryfile, uploaded from the person import, is refused.
        // btnok then complains that no file was uploaded, and no person is added.
        String out = run(workbook("发薪档案 # hsas_salaryfile"), ", {'click': 'btnok', 'form': 'hsas_person_importstart'}");
        assertTrue(out.contains("error: 数据模板格式错误，请上传正确格式的数据模板"), out);
        assertTrue(out.contains("error: 请上传数据文件后操作"), out);
        assertEquals(1, Store.rows("hsas_person").size());
    }

    @Test
    void salaryFilesAreImportedForExistingPersons() throws Exception {
        // This workbook is built inline because its columns differ: the person and the payroll
        // group are referred to by employee number and group number.
        Path file = Files.createTempFile("files", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet("files");
            sheet.createRow(0).createCell(0).setCellValue("发薪档案 # hsas_salaryfile");
            fill(sheet.createRow(1), new String[] {"number", "person.empnumber", "payrollgroup.number"});
            fill(sheet.createRow(2), new String[] {"档案编号", "员工编号", "薪资核算组编码"});
            fill(sheet.createRow(3), new String[] {"F001", "E001", "G7"});
            fill(sheet.createRow(4), new String[] {"F002", "E404", "G7"});
            fill(sheet.createRow(5), new String[] {"F003", "E001", "G9"});
            wb.write(out);
        }
        String url = file.toString().replace('\\', '/');
        // The start page is opened directly for hsas_salaryfile, so its upload and click steps
        // need no 'form' key.
        String out = PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 101, 'name': 'Zhang San', 'empnumber': 'E001'}], 'hsas_payrollgrp': [{'id': 7, 'number': 'G7'}]},"
            + " "
            + "'open': {'formId': 'hsas_person_importstart', 'customParams': {'entityid': 'hsas_salaryfile'}" + "},"
            + " 'steps': [{'upload': 'btnupload', 'urls': ['" + url + "']}, {'click': 'btnok'}, {'progress': 'progressbarap', 'form': 'hsas_person_importing'}]}");
        // The override option is hidden for this import.
        assertTrue(out.contains("visible override=false"), out);
        // F002 names no stored person and F003 no stored payroll group.
        assertTrue(out.contains("success: text 1") && out.contains("failed: text 2"), out);
        assertEquals(1, Store.rows("hsas_salaryfile").size());
        // The imported file stores the resolved ids: person 101 and payroll group 7.
        assertEquals(101L, Store.rows("hsas_salaryfile").get(0).getLong("person.id"));
        assertEquals(7L, Store.rows("hsas_salaryfile").get(0).getLong("payrollgroup.id"));
    }
}
