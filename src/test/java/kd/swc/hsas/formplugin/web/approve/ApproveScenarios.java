package kd.swc.hsas.formplugin.web.approve;

import host.Host;

/** Scenario pieces shared by the approval tests. */
final class ApproveScenarios {
    private ApproveScenarios() {
    }

    /** Runs a scenario (single quotes allowed) and returns the journal as one text. */
    static String run(String json) {
        return String.join("\n", Host.run(json));
    }

    /** Four templates: two effective by user 1001 (one shared), a draft, and one of another user. */
    static final String TEMPLATES = "{'id': 1, 'number': 'T01', 'name': 'Monthly', 'iseffect': true, 'creator': {'id': 1001}, 'issharescheme': false, 'enable': '1'},"
        + "{'id': 2, 'number': 'T02', 'name': 'Bonus', 'iseffect': true, 'creator': {'id': 1001}, 'issharescheme': true, 'enable': '1'},"
        + "{'id': 3, 'number': 'T03', 'name': 'Draft', 'iseffect': false, 'creator': {'id': 1001}, 'issharescheme': false},"
        + "{'id': 4, 'number': 'T04', 'name': 'Others', 'iseffect': true, 'creator': {'id': 2002}, 'issharescheme': true, 'enable': '1'}";
}
