/*
 * Edits a change version of a shared template in the history form. Saving must relink its rules to
 * the views named in them. Auditing must ask for the share confirmation before the version becomes
 * effective. Closing a version that was never made effective must delete it.
 */
package kd.swc.hsas.formplugin.web.approve;

import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalApproveBillTplHisEditTest {
    /** A change version (7) of a shared template: its rules still point at old view ids. */
    private static final String VERSION = """
        {"user": {"id": 1001, "superUser": true},
         "data": {"hsas_approvebilltplhis": [{"id": 7, "boid": 1, "number": "T01", "name": "Monthly", "iseffect": false, "issharescheme": true, "enable": "1", "overviewentryentity": [{"id": 11, "datasource": "1", "displayname": "人数", "fieldvalue": "人员编号", "valuetype": "1", "isenable": true, "fieldtype": "text", "selectfield": "personv.empnumber"}], "schemeentryentity": [{"id": 21, "schemename": "Detail", "referreport": "1", "reportscheme": {"id": 61}}, {"id": 22, "schemename": "Summary", "referreport": "2", "reportscheme": {"id": 62}}], "defaultruleentity": [{"id": 31, "defaultschemename": "Summary", "defaultschemeentry": 999}], "specialentryentity": [{"id": 41, "approvespecialruleentity": [{"id": 42, "apvspecialschename": "Detail", "apvspecialschentry": 998}]}]}]},
         "open": {"formId": "hsas_approvebilltplhis", "status": "EDIT", "pkId": 7, "parameter": "kd.bos.base.BaseShowParameter", "customParams": {"boId": "1"}},
        """;

    @Test
    void changeVersionGetsRelinkedRulesAndBecomesEffectiveAfterTheShareConfirm() {
        // Saves the change, audits it, accepts the shared-change confirmation, then closes.
        String out = run(VERSION + """
             "steps": [{"operate": "savemodify"}, {"operate": "audit"}, {"confirm": "shareModifyEffect", "result": "Yes"}, {"close": true}],
             "dump": ["hsas_approvebilltplhis"]}""");
        // Number and name are locked on a change version.
        assertTrue(out.contains("enable number=false") && out.contains("enable name=false"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        assertTrue(out.contains("confirm shareModifyEffect: ") && out.contains("success: 变更生效成功。"), out);
        String stored = out.substring(out.indexOf("store hsas_approvebilltplhis:"));
        assertTrue(stored.contains("iseffect=true") && stored.contains("status=C"), stored);
        // The stale links 999 and 998 are rewritten to the views named Summary (22) and Detail
        // (21).
        assertTrue(stored.contains("defaultschemename=Summary, defaultschemeentry=22") && stored.contains("apvspecialschename=Detail, apvspecialschentry=21"), stored);
    }

    @Test
    void versionNeverMadeEffectiveIsDeletedOnClose() {
        String out = run(VERSION + """
             "steps": [{"close": true}, {"confirm": "continue_close", "result": "Yes"}],
             "dump": ["hsas_approvebilltplhis"]}""");
        // Closing at once must ask first, and answering Yes removes version 7 from storage.
        assertTrue(out.contains("confirm continue_close:") && out.contains("close hsas_approvebilltplhis"), out);
        assertFalse(out.substring(out.indexOf("store hsas_approvebilltplhis:")).contains("id=7"), out);
    }
}
