/*
 * Holds one approval-bill fixture as JSON text for the test host and fills four slots in it. The
 * fixture opens the bill list as a superuser and seeds four calc records of task 1, a calc rule
 * naming items 1001 and 1002, and two display schemes. It also seeds bill 900 with its template's
 * overview fields, scheme entries and default rules, and asks the host to dump hsas_approvebill
 * afterwards. Callers supply the template's special rules, extra data members, extra SQL and the
 * steps.
 */
package kd.swc.hsas.formplugin.web.approve;

/** An approval bill over four calc records of one task, opened from the bill list. */
final class ApprovalBillScenario {
    /**
     * A private constructor, since the class only holds the fixture and json.
     */
    private ApprovalBillScenario() {
    }

    /** Records 5000000201 (Amy, 5000 / 4000) and 5000000202 (Bob, 6000.5 / 5000) are audited, 5000000203 (Bob, 100) is only calculated,
     *  5000000204 (Cid, 700) was rejected in approval; the bill holds the first three. */
    private static final String BASE = """
        {"user": {"id": 1001, "name": "Ann", "superUser": true},
         "data": {"hsas_calpayrolltask": [{"id": 1, "number": "TASK1", "paysubject": {"id": 5, "currency": {"id": 1}}}],
  "hsas_calrulehis": [{"id": 70, "totalsalary": {"id": 1001}, "netsalary": {"id": 1002}}],
  "hsas_salaryrptdisplayschm": [{"id": 61, "name": "Detail cols", "reportformid": "hsas_calapprovebilldetail"}, {"id": 62, "name": "Sum cols", "reportformid": "hsas_calapprovebilldetail"}],
  "hsas_caltable": [{"id": 5000000201, "caltask": {"id": 1}, "calstate": 3, "calmainid": 0, "onholdstatus": "0", "person": {"id": 11, "empnumber": "E1", "name": "Amy"}, "salaryfile": {"id": 21}, "personv": {"id": 11, "empnumber": "E1"}, "salaryfilev": {"id": 21, "number": "F1"}, "hsas_caltableentry": [{"id": 2011, "salaryitem": {"id": 1001}, "calamountvalue": 5000}, {"id": 2012, "salaryitem": {"id": 1002}, "calamountvalue": 4000}, {"id": 2013, "salaryitem": {"id": 1003}, "textvalue": "1"}]},
   {"id": 5000000202, "caltask": {"id": 1}, "calstate": 3, "calmainid": 0, "onholdstatus": "0", "person": {"id": 12, "empnumber": "E2", "name": "Bob"}, "salaryfile": {"id": 22}, "personv": {"id": 12, "empnumber": "E2"}, "salaryfilev": {"id": 22, "number": "F2"}, "hsas_caltableentry": [{"id": 2021, "salaryitem": {"id": 1001}, "calamountvalue": 6000.5}, {"id": 2022, "salaryitem": {"id": 1002}, "calamountvalue": 5000}, {"id": 2023, "salaryitem": {"id": 1003}, "textvalue": "0"}]},
   {"id": 5000000203, "caltask": {"id": 1}, "calstate": 2, "calmainid": 0, "onholdstatus": "0", "person": {"id": 12, "empnumber": "E2", "name": "Bob"}, "salaryfile": {"id": 23}, "personv": {"id": 12, "empnumber": "E2"}, "salaryfilev": {"id": 23, "number": "F3"}, "hsas_caltableentry": [{"id": 2031, "salaryitem": {"id": 1001}, "calamountvalue": 100}]},
   {"id": 5000000204, "caltask": {"id": 1}, "calstate": 8, "calmainid": 0, "onholdstatus": "0", "person": {"id": 13, "empnumber": "E3", "name": "Cid"}, "salaryfile": {"id": 24}, "personv": {"id": 13, "empnumber": "E3"}, "salaryfilev": {"id": 24, "number": "F4"}, "hsas_caltableentry": [{"id": 2041, "salaryitem": {"id": 1001}, "calamountvalue": 700}]}],
  "hsas_approvebill": [{"id": 900, "billno": "AB001", "billname": "May bill", "billstatus": "A", "org": {"id": 3, "name": "HQ"}, "creator": {"id": 1001, "name": "Ann"}, "createtime": "2026-05-31", "caltask": {"id": 1, "number": "TASK1", "calrulev": {"id": 70}}, "approvebilltplv": {"id": 1, "number": "T01", "overviewentryentity": [{"id": 11, "datasource": "1", "displayname": "人数", "valuetype": "1", "isenable": true, "fieldtype": "text", "selectfield": "personv.empnumber"}, {"id": 12, "datasource": "1", "displayname": "档案数", "valuetype": "1", "isenable": true, "fieldtype": "text", "selectfield": "salaryfilev.number"}, {"id": 13, "datasource": "1", "displayname": "应发合计", "valuetype": "2", "isenable": true, "fieldtype": "amount"}, {"id": 14, "datasource": "1", "displayname": "实发合计", "valuetype": "3", "isenable": true, "fieldtype": "amount"}, {"id": 15, "datasource": "2", "displayname": "Flag", "valuetype": "1", "isenable": false, "fieldtype": "boolean", "selectfield": "item_1003"}],
  "schemeentryentity": [{"id": 21, "schemename": "Detail", "referreport": "1", "reportscheme": {"id": 61}, "sumtype": "1", "isdisplaytotal": true}, {"id": 22, "schemename": "Summary", "referreport": "2", "reportscheme": {"id": 62}}],
  "defaultruleentity": [{"id": 31, "defaultschemename": "Summary", "defaultschemeentry": 22}, {"id": 32, "defaultschemename": "Detail", "defaultschemeentry": 21}],
  "specialentryentity": [%SPECIAL%]}, "calentryentity": [{"id": 91, "caltableid": 5000000201}, {"id": 92, "caltableid": 5000000202}, {"id": 93, "caltableid": 5000000203}]}], %MOREDATA%},
         "sql": [%MORESQL%],
         "open": {"formId": "hsas_approvebilllist"},
         "steps": [%STEPS%],
         "dump": ["hsas_approvebill"]}
        """;

    /** The scenario with special rules of the template, more data and SQL, and the steps. */
    static String json(String special, String data, String sql, String steps) {
        // Each placeholder is replaced literally. The extra data follows the approvebill array
        // inside data, so it must be object members without a leading comma; an empty string
        // becomes "none": [] to keep the object valid. SQL may start with ", ", which replaceFirst
        // strips, so ", {...}" and "{...}" give the same array, and an empty string leaves the
        // array empty. special and steps go in as given, between the brackets of their arrays.
        return BASE.replace("%SPECIAL%", special)
            .replace("%MOREDATA%", data.isEmpty() ? "\"none\": []" : data)
            .replace("%MORESQL%", sql.replaceFirst("^, ", "")).replace("%STEPS%", steps);
    }
}
