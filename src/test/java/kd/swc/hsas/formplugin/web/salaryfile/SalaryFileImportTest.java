/*
 * Runs batch imports of hsas_costallot and hsas_paysetting through Host.run, checking per-row
 * errors, the summary line and the dumped records. DATA has files F1 to F3, items I7 and I8, and
 * for F2 one existing record of each entity with id 100. bill gives one bill naming its file and
 * item by number. run wraps the bills in an import of the given mode keyed by salaryfile. Rows
 * count from 1 in bill order.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** Batch imports of salary-file sub-records and of pay settings. */
class SalaryFileImportTest {
    private static final String DATA = "'user': {'id': 1, 'superUser': true},"
        + " 'data': {'hsas_salaryfile': [{'id': 1, 'number': 'F1'}, {'id': 2, 'number': 'F2'}, {'id': 3, 'number': 'F3'}],"
        + "  'hsbs_salaryitem': [{'id': 7, 'number': 'I7', 'name': 'Base'}, {'id': 8, 'number': 'I8', 'name': 'Bonus'}],"
        + "  'hsas_costallot': [{'id': 100, 'salaryfile': {'id': 2, 'number': 'F2'}, 'bsed': '2024-01-01', 'entryentity': [{'salaryitem': {'id': 7}}]}],"
        + "  'hsas_paysetting': [{'id': 100, 'salaryfile': {'id': 2, 'number': 'F2'}, 'bsed': '2024-01-01', 'entryentity': [{'salaryitem': {'id': 7}}]}]}"
        + ",";

    private static String bill(String file, String bsed, String item) {
        return "{'salaryfile': {'number': '" + file + "'}, 'bsed': '" + bsed + "', 'entryentity': [{'salaryitem': {'number': '" + item + "'}}]}";
    }

    /** An import of sub-records of the entity; page: what the import page was opened with. */
    private static String run(String entity, String page, String importType, String bills) {
        // page goes in before option, so it must be empty or end with a comma.
        return String.join("\n", Host.run("{" + DATA + " 'open': {'type': 'import', 'formId': '" + entity + "'," + page
            + " 'option': {'importtype': '" + importType + "', 'KeyFields': 'salaryfile'},"
            + " 'bills': [" + bills + "]}, 'dump': ['" + entity + "']}"));
    }

    @Test
    void newImportTakesEarlierDatesFirstAndRefusesFilesThatHaveARecord() {
        String out = run("hsas_costallot", "", "new", bill("F1", "2024-03-01", "I8") + "," + bill("F1", "2024-02-01", "I7")
            + "," + bill("F2", "2024-02-01", "I8") + "," + bill("F9", "2024-02-01", "I8") + "," + bill("F3", "2024-02-01", "I8"));
        // Row 1 is F1's later bill and row 2 its earlier one. The earlier one is saved first, so
        // the later one is refused because F1 now has a record.
        assertTrue(out.contains("import row 1: 薪酬档案:F1已存在hsas_costallot,请选择更新引入。"), out);
        assertTrue(out.contains("import row 3: 薪酬档案:F2已存在hsas_costallot,请选择更新引入。"), out);
        // Row 4 names the unknown file F9.
        assertTrue(out.contains("import row 4: salaryfile: F9 not found"), out);
        // Rows 2 and 5 are saved; row 3 fails because F2 already has a record.
        assertTrue(out.contains("import hsas_costallot: 5 bills, saved 2, rows with errors [1, 3, 4]"), out);
        assertTrue(out.contains("hsas_costallot{salaryfile=hsas_salaryfile{id=1, number=F1}, bsed=2024-02-01"), out);
        assertTrue(out.contains("hsas_costallot{salaryfile=hsas_salaryfile{id=3, number=F3}, bsed=2024-02-01"), out);
    }

    @Test
    void overrideImportUpdatesTheOneExistingRecordAndNeedsIt() {
        String out = run("hsas_costallot", "", "override", bill("F2", "2024-05-01", "I8") + "," + bill("F1", "2024-05-01", "I8"));
        assertTrue(out.contains("import row 2: 薪酬档案:F1不存在hsas_costallot，请选择其他引入方式。"), out);
        assertTrue(out.contains("hsas_costallot{salaryfile=hsas_salaryfile{id=2, number=F2}, bsed=2024-05-01, entryentity=[entryentity{salaryitem=hsbs_salaryitem{id=8"), out);
        // The update keeps F2's record id 100 and replaces its date and item.
        assertTrue(out.contains("id=100}"), out);
        assertFalse(out.contains("bsed=2024-01-01"), out);
    }

    @Test
    void paySettingsTakeOneRowPerSalaryFileAndNewAttachesToTheExistingRecord() {
        // ImportPlugin in the page's custom parameters selects PaySettingBatchImportPlugin.
        String out = run("hsas_paysetting", " 'customParams': {'ImportPlugin': 'kd.swc.hsas.formplugin.web.salaryfile.PaySettingBatchImportPlugin'},", "new", bill("F1", "2024-03-01", "I8") + "," + bill("F1", "2024-02-01", "I7")
            + "," + bill("F2", "2024-06-01", "I8") + "," + bill("F3", "2024-02-01", "I7"));
        // Both F1 bills fail and neither is saved, unlike hsas_costallot, where the earlier one
        // was kept.
        assertTrue(out.contains("import row 1: 一份个人发薪档案一次只能引入一份数据。档案F1存在多份数据，引入失败。"), out);
        assertTrue(out.contains("import row 2: 一份个人发薪档案一次只能引入一份数据。档案F1存在多份数据，引入失败。"), out);
        assertTrue(out.contains("import hsas_paysetting: 4 bills, saved 2, rows with errors [1, 2]"), out);
        // F2 already has a pay setting, yet its new-mode bill is saved, and salaryitemshow takes
        // the item's name.
        assertTrue(out.contains("hsas_paysetting{salaryfile=hsas_salaryfile{id=2, number=F2}, bsed=2024-06-01, entryentity=[entryentity{salaryitem=hsbs_salaryitem{id=8,"
            + " number=I8, name=Bonus}, salaryitemshow=Bonus"), out);
        assertTrue(out.contains("hsas_paysetting{salaryfile=hsas_salaryfile{id=3, number=F3}, bsed=2024-02-01, entryentity=[entryentity{salaryitem=hsbs_salaryitem{id=7,"
            + " number=I7, name=Base}, salaryitemshow=Base"), out);
    }
}
