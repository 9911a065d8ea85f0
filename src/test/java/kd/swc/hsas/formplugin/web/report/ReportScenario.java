/*
 * Builds and runs report-form scenarios for the report tests from one shared data set. run puts
 * DATA, ORGS and any extra rows into the 'data' object and adds a default display scheme for the
 * form being opened. It also passes the report's filter values and UI steps. The host's output
 * lines are joined with newlines so tests can match text across lines.
 */
package kd.swc.hsas.formplugin.web.report;

import host.Host;

/** Calculation results of two orgs, a salary item pair, a default scheme, and the report forms' controls. */
final class ReportScenario {
    /**
     * Not instantiable; the class only holds static fixtures and helpers.
     */
    private ReportScenario() {
    }

    /**
     * Admin-structure long numbers join levels with '!', so R&D Lab (C!RD!LAB) sits under R&D
     * (C!RD), which sits under Company (C). Reports cut at a level roll results up along this
     * path. Org 100 owns results 11 to 13 and org 200 owns 14 and 15. Result 13 is the only one in
     * task 6, with a different payroll month, and result 15 holds a zero amount.
     */
    static final String DATA = "'bos_org': [{'id': 100, 'name': 'HQ'}, {'id': 200, 'name': 'Branch'}],"
        + " 'bd_currency': [{'id': 1, 'name': 'CNY', 'sign': '¥'}],"
        + " 'hsbs_salaryitem': [{'id': 501, 'name': 'Base'}, {'id': 502, 'name': 'Net'}],"
        + " 'hbss_adminstruct': [{'id': 1, 'adminorg': {'id': 30, 'name': 'Company'}, 'longnumber': 'C'},"
        + "   {'id': 2, 'adminorg': {'id': 31, 'name': 'R&D'}, 'longnumber': 'C!RD'},"
        + "   {'id': 3, 'adminorg': {'id': 33, 'name': 'R&D Lab'}, 'longnumber': 'C!RD!LAB'},"
        + "   {'id': 4, 'adminorg': {'id': 32, 'name': 'Sales'}, 'longnumber': 'C!SA'}],"
        + " 'hsas_caltable': ["
        + "  {'id': 11, 'org': {'id': 100}, 'calcurrency': {'id': 1}, 'adminorg': {'id': 31, 'name': 'R&D'}, 'person': {'id': 71, 'number': 'E1', 'name': 'Ann'},"
        + "   'caltask': {'id': 5, 'payrolldate': '2026-05-31'}, 'hsas_caltableentry': [{'salaryitem': {'id': 501}, 'calamountvalue': 1000}, {'salaryitem': {'id': 502}, 'calamountvalue': 900}]},"
        + "  {'id': 12, 'org': {'id': 100}, 'calcurrency': {'id': 1}, 'adminorg': {'id': 33, 'name': 'R&D Lab'}, 'person': {'id': 72, 'number': 'E2', 'name': 'Bob'},"
        + "   'caltask': {'id': 5, 'payrolldate': '2026-05-31'}, 'hsas_caltableentry': [{'salaryitem': {'id': 501}, 'calamountvalue': 2000}, {'salaryitem': {'id': 502}, 'calamountvalue': 1800}]},"
        + "  {'id': 13, 'org': {'id': 100}, 'calcurrency': {'id': 1}, 'adminorg': {'id': 32, 'name': 'Sales'}, 'person': {'id': 73, 'number': 'E3', 'name': 'Cid'},"
        + "   'caltask': {'id': 6, 'payrolldate': '2026-04-30'}, 'hsas_caltableentry': [{'salaryitem': {'id': 501}, 'calamountvalue': 500}]},"
        + "  {'id': 14, 'org': {'id': 200}, 'calcurrency': {'id': 1}, 'adminorg': {'id': 32, 'name': 'Sales'}, 'person': {'id': 74, 'number': 'E4', 'name': 'Dan'},"
        + "   'caltask': {'id': 7, 'payrolldate': '2026-05-31'}, 'hsas_caltableentry': [{'salaryitem': {'id': 501}, 'calamountvalue': 7000}]},"
        + "  {'id': 15, 'org': {'id': 200}, 'calcurrency': {'id': 1}, 'adminorg': {'id': 31, 'name': 'R&D'}, 'person': {'id': 75, 'number': 'E5', 'name': 'Eve'},"
        + "   'caltask': {'id': 7, 'payrolldate': '2026-05-31'}, 'hsas_caltableentry': [{'salaryitem': {'id': 501}, 'calamountvalue': 0}]}]";

    /**
     * Starts with a comma so it can follow DATA directly. Only admin orgs 30 and 31 get
     * hbss_adminorg rows here.
     */
    static final String ORGS = ", 'hbss_adminorg': [{'id': 30, 'name': 'Company'}, {'id': 31, 'name': 'R&D'}]";

    /** A report form over the data with a default scheme of the report (its rows given), opened by a super user of org 100. */
    static String run(String formId, String schemeRows, String values, String steps) {
        // Passes an empty moreData, so the data holds only DATA, ORGS and the scheme.
        return run(formId, schemeRows, values, steps, "");
    }

    /** The same with more data rows (", 'entity': [...]"). */
    static String run(String formId, String schemeRows, String values, String steps, String moreData) {
        // moreData must start with a comma, like ORGS, because it is placed before the scheme
        // entry. schemeRows go inside the scheme's entryentity array and values inside 'values',
        // so both must be bare comma-separated lists. The scheme is the default for formId and is
        // created by user 1001, the same user who opens the form.
        return String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true, 'orgId': 100},"
            + " 'data': {" + DATA + ORGS + moreData + ", 'hsas_salaryrptdisplayschm': [{'id': 9, 'name': 'Mine', 'reportformid': '" + formId + "',"
            + "   'defaultscheme': true, 'creator': {'id': 1001}, 'entryentity': [" + schemeRows + "]}]},"
            + " 'open': {'formId': '" + formId + "',"
            + "  'values': {" + values + "}}, 'steps': [" + steps + "]}"));
    }
}
