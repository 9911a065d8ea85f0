/*
 * Opens the approval bill form on its own rather than from its list, and checks how the side
 * workflow panel and the approval record are set up. bill rewrites the scenario's open key to
 * hsas_approvebill with a BillShowParameter and appends the given open keys.
 */
package kd.swc.hsas.formplugin.web.approve;

import static kd.swc.hsas.formplugin.web.approve.ApprovalBillScenario.json;
import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SideWorkflowPluginTest {
    /** The approval bill opened by itself, with the given open keys and steps. */
    private static String bill(String open, String steps) {
        // The replace only matches when json emits the list open key in exactly this spacing; open
        // is spliced directly after the parameter class, so it must start with a comma or be
        // empty.
        return run(json("", "", "", steps).replace("\"open\": {\"formId\": \"hsas_approvebilllist\"}",
            "\"open\": {\"formId\": \"hsas_approvebill\", \"parameter\": \"kd.bos.bill.BillShowParameter\"" + open + "}"));
    }

    @Test
    void workflowPanelIsBoundToTheBillAndCollapsedForAWorkflowTask() {
        // Opened from the list for bill 900 with businessKey 900, the right and title panels hide,
        // splitpanelap1 collapses and the record binds to 900; after submit the right panel shows
        // again.
        String out = bill(", \"parentFormId\": \"hsas_approvebilllist\", \"pkId\": 900, \"status\": \"EDIT\", \"customParams\": {\"businessKey\": \"900\"}", "{\"operate\": \"submit\"}");
        assertTrue(out.contains("visible rightmainpanel,titlepanelflex=false") && out.contains("splitpanelap1: collapse true"), out);
        assertTrue(out.contains("approvalRecord approvalrecordap businessKey=900"), out);
        // after an operation the right panel is shown again and the record rebound
        assertTrue(out.contains("visible rightmainpanel=true"), out);

        // Opened with no extra keys, the record binds to businessKey 0 and the split panel is not
        // collapsed.
        out = bill("", "");
        assertTrue(out.contains("approvalRecord approvalrecordap businessKey=0"), out);
        assertFalse(out.contains("splitpanelap1: collapse true"), out);
    }
}
