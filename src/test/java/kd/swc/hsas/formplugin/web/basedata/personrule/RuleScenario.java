package kd.swc.hsas.formplugin.web.basedata.personrule;

import host.Host;

/** Shared pieces of the add-person rule scenarios. */
final class RuleScenario {
    static final String R = "kd.swc.hsas.formplugin.web.basedata.personrule.";
    private static final String Q = "\\u0022";

    /**
     * Stored salary files, their versions and work experience histories (the rule's query entity joins them): two of
     * payroll group 7, one of group 8.
     */
    static final String HIS_ROWS = "'hsas_salaryfile': [{'id': 601, 'number': 'F601', 'person': {'id': 102}}, {'id': 602, 'number': 'F602', 'person': {'id': 101}},"
        + " {'id': 603, 'number': 'F603', 'person': {'id': 103}}],"
        + " 'hsas_salaryfilehis': [{'id': 6011, 'boid': 601, 'person': {'id': 102}, 'payrollgroup': {'id': 7},"
        + " 'bsed': '2024-01-01', 'bsled': '2999-12-31', 'adminorg': {'id': 11, 'name': 'HR'}, 'startpaydate': '2024-01-01', 'isescrowstaff': false},"
        + " {'id': 6021, 'boid': 602, 'person': {'id': 101}, 'payrollgroup': {'id': 7}, 'bsed': '2024-01-01', 'bsled': '2999-12-31',"
        + " 'adminorg': {'id': 12, 'name': 'Sales'}},"
        + " {'id': 6031, 'boid': 603, 'person': {'id': 103}, 'payrollgroup': {'id': 8}, 'bsed': '2024-01-01', 'bsled': '2999-12-31',"
        + " 'adminorg': {'id': 11, 'name': 'HR'}}],"
        + " 'hsas_empposorgrelhis': [{'id': 901, 'bo': 951, 'salaryfile': {'id': 601}, 'company': {'id': 1, 'name': 'Co'}, 'isprimary': true},"
        + " {'id': 902, 'bo': 952, 'salaryfile': {'id': 602}}, {'id': 903, 'bo': 953, 'salaryfile': {'id': 603}}],"
        + " 'hsas_empposorgrelentryhis': [{'id': 991, 'empposorgrel': {'id': 951}, 'joblevel': {'id': 3, 'name': 'L3'}},"
        + " {'id': 992, 'empposorgrel': {'id': 952}}, {'id': 993, 'empposorgrel': {'id': 953}}]";

    private RuleScenario() {
    }

    /** A filter-grid condition as stored in rulecontent; each row is {left, field, compare id, value, right}. */
    static String rule(String[]... rows) {
        StringBuilder s = new StringBuilder("{" + Q + "filterRow" + Q + ": [");
        for (int i = 0; i < rows.length; i++) {
            String[] r = rows[i];
            s.append(i == 0 ? "" : ", ").append("{").append(kv("leftBracket", r[0])).append(", ").append(kv("fieldName", r[1])).append(", ")
                .append(kv("compareType", r[2])).append(", ").append(Q).append("value").append(Q).append(": [{")
                .append(kv("value", r[3])).append("}], ").append(kv("rightBracket", r[4])).append(", ").append(kv("logic", "0")).append("}");
        }
        return s.append("]}").toString();
    }

    private static String kv(String k, String v) {
        return Q + k + Q + ": " + Q + v + Q;
    }

    static String run(String json) {
        return String.join("\n", Host.run(json.replace('\'', '"')));
    }
}
