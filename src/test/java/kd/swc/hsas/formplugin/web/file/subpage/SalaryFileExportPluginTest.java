/*
 * Runs the salary file list through the scenario host and checks the log lines it returns. The
 * list helper wraps a step list into a script opening the hsas_salaryfile list. The first test
 * also opens the downloaded workbook with POI to check its rows.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.DATA;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.USER;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class SalaryFileExportPluginTest {
    /**
     * The data argument is appended straight after the shared DATA entries, so it must be empty or
     * begin with a comma.
     */
    private static String list(String data, String steps) {
        return run("{" + USER + " 'data': {" + DATA + data + "},"
            + " "
            + "'open': {'formId': 'bos_list', 'entity': 'hsas_salaryfile'"
            + "},"
            + " 'steps': [" + steps + "]}");
    }

    /** J7: the selected files are exported in the background into an .xlsx that is downloaded; import opens its start page. */
    @Test
    void exportSelectedFilesAndDownload() throws Exception {
        // Files 11 and 13 are selected before export; the progress bar is ticked twice before the
        // import operation is run.
        String out = list("", "{'select': [11, 13]}, {'operate': 'export_template'}, {'progress': 'progressbarap'}, {'progress': 'progressbarap'},"
            + " {'operate': 'donothing_import'}");
        assertTrue(out.contains("showForm hsas_salaryfile_exporting"), out);
        // Either log form of the total is accepted, as long as it is 2, the number of selected
        // files.
        assertTrue(out.contains("total: text 2") || out.contains("total: 2"), out);
        // The path is read up to the first whitespace and must end in .xlsx for the match to
        // succeed.
        Matcher m = Pattern.compile("client action download (\\S+\\.xlsx)").matcher(out);
        assertTrue(m.find(), out);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(m.group(1)))) {
            // Three physical rows for the two selected files; row index 2 holds the second one, id
            // 13, which the list tests show as SF-003.
            assertEquals(3, book.getSheetAt(0).getPhysicalNumberOfRows());
            assertEquals("SF-003", book.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
        }
        assertTrue(out.contains("close hsas_salaryfile_exporting"), out);
        assertTrue(out.contains("showForm hsas_person_importstart Modal {entityid=hsas_salaryfile"), out);
    }

    /** J7: exporting all exports the files the list holds, not a file of a disabled employee group. */
    @Test
    void exportAllHoldsTheListedFiles() {
        // Adds files 11 and 14 in groups 71 and 72; no file is selected, and the export confirm is
        // answered Yes.
        String out = list(", 'hsas_salaryfile': [{'id': 11, 'empgroup': {'id': 71}}, {'id': 14, 'empgroup': {'id': 72}}]",
            "{'operate': 'export_template'}, {'confirm': 'commfireExport', 'result': 'Yes'}, {'progress': 'progressbarap'}");
        // Both the confirm text and the total must report one document: only the file whose group
        // the list holds is exported.
        assertTrue(out.contains("当前操作将引出1张单据") && out.contains("total: text 1"), out);
    }
}
