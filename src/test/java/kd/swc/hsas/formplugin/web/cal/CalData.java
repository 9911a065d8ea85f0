/*
 * Supplies seed data strings for the calculation tests, which paste them into the data part of
 * their scripts. TASK_AND_ITEMS gives the payroll tasks and salary items, and CALTABLES gives the
 * calculation records, each one built by row.
 */
package kd.swc.hsas.formplugin.web.cal;

/** Scenario pieces shared by the calculation-list tests: a payroll task, two salary items, four records. */
final class CalData {
    /**
     * Holds only static strings, so it cannot be instantiated from outside.
     */
    private CalData() {
    }

    /** Task 1 (org 100, May 2026); items S001 (amount, coverable) and S002 (text). */
    static final String TASK_AND_ITEMS = "'hsas_calpayrolltask': [{'id': 1, 'number': 'T1', 'name': 'May run', 'taskstatus': '1',"
        + " 'org': {'id': 100}, 'payrolldate': '2026-05-01', 'calcount': 1,"
        + " 'startdate': '2026-05-01', 'enddate': '2026-05-31', 'payrollgroup': {'id': 7}, 'ishandleproration': true, 'isautoprorationtask': false}, {'id': 2, 'number': 'T2', 'name': 'Closed run',"
        + " 'taskstatus': '2', 'org': {'id': 100}, 'payrolldate': '2026-04-01'}],"
        + " 'hsbs_salaryitem': [{'id': 11, 'number': 'S001', 'name': 'Base pay', 'datatype': {'id': 1, 'number': 'amount', 'name': 'Amount'},"
        + " 'allowresultcover': true, 'ispayoutitem': true, 'scale': 2}, {'id': 12, 'number': 'S002', 'name': 'Note', 'datatype': {'id': 2, 'number': 'text', 'name': 'Text'}, 'ispayoutitem': false}]";

    /**
     * Builds one calculation record of task 1, org 100 and May 2026 in CNY, with an S001 amount
     * entry and an S002 text entry, each with its own cover flag. mainId links a detail record to
     * its summary record and is 0 otherwise.
     */
    private static String row(long id, long mainId, String file, String person, String calState, String isProration, String amount,
        boolean amountCovered, String note, boolean noteCovered) {
        // Ids are derived so they stay distinct per record: the salary file is id+1000, its
        // version is id+2000, and the person number is P plus the file number without its first
        // letter. For example, row 201 with F001 gives file 1201, version 2201 and person P001.
        return "{'id': " + id + ", 'caltask': {'id': 1}, 'calmainid': " + mainId + ", 'org': {'id': 100}, 'belongPeriod': '2026-05-01',"
            + " 'calstate': '" + calState + "', 'isproration': '" + isProration + "', 'prorationstatus': '0',"
            + " 'salaryfile': {'id': " + (id + 1000) + ", 'number': '" + file + "'},"
            + " 'salaryfilev': {'id': " + (id + 2000) + ", 'number': '" + file + "', 'person': {'number': 'P" + file.substring(1)
            + "', 'name': '" + person + "'}}, 'calcurrency': {'id': 1, 'number': 'CNY', 'sign': '¥', 'amtprecision': 2},"
            + " 'hsas_caltableentry': [{'salaryitem': {'id': 11, 'number': 'S001'}, 'calamountvalue': " + amount
            + ", 'resultcover': " + amountCovered + "}, {'salaryitem': {'id': 12, 'number': 'S002'}, 'textvalue': '" + note
            + "', 'resultcover': " + noteCovered + "}]}";
    }

    /**
     * 201 Ann (covered amount), 202 Bob (nothing covered), 203 Cid (proration summary, covered note) with details 204 and 205,
     * 206 Dan (calculating).
     */
    static final String CALTABLES = "'hsas_caltable': ["
        + row(201, 0, "F001", "Ann", "2", "0", "1000", true, "a", false) + ", "
        + row(202, 0, "F002", "Bob", "1", "0", "2000", false, "b", false) + ", "
        + row(203, 0, "F003", "Cid", "2", "1", "3000", false, "c", true) + ", "
        + row(204, 203, "F003", "Cid", "2", "0", "1200", false, "c1", true) + ", "
        + row(205, 203, "F003", "Cid", "2", "0", "1800", false, "c2", true) + ", "
        + row(206, 0, "F006", "Dan", "5", "0", "600", true, "d", false) + "]";
}
