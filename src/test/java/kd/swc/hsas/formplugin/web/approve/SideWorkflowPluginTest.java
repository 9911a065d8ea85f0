package kd.swc.hsas.formplugin.web.approve;

import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SideWorkflowPluginTest {
    private static final String BILL = "'user': {'id': 1001, 'superUser': true},"
        + " 'data': {'hsas_approvebill': [{'id': 900, 'billno': 'AB001'}, {'id': 901, 'billno': 'AB002'}]}"
        + ",";

    @Test
    void workflowPanelIsBoundToTheBillAndCollapsedForAWorkflowTask() {
        // registry: keep the workflow side plug-in alone (the bill's edit plug-in needs a template version)
        String out = run("{" + BILL + " 'open': {'formId': 'hsas_approvebill', 'type': 'bill', 'entity': 'hsas_approvebill', 'pkId': 901,"
            + " 'parameter': 'kd.bos.bill.BillShowParameter', 'customParams': {'businessKey': '901'},"
            + " 'plugins': ['kd.swc.hsas.formplugin.web.approve.SideWorkflowPlugin']}, 'steps': [{'operate': 'submit'}]}");
        assertTrue(out.contains("visible rightmainpanel,titlepanelflex=false") && out.contains("splitpanelap1: collapse true"), out);
        assertTrue(out.contains("approvalRecord approvalrecordap businessKey=901"), out);
        // after an operation the right panel is shown again and the record rebound
        assertTrue(out.contains("visible rightmainpanel=true"), out);

        // registry: keep the workflow side plug-in alone
        out = run("{" + BILL + " 'open': {'formId': 'hsas_approvebill', 'type': 'bill', 'entity': 'hsas_approvebill',"
            + " 'parameter': 'kd.bos.bill.BillShowParameter', 'plugins': ['kd.swc.hsas.formplugin.web.approve.SideWorkflowPlugin']}, 'steps': []}");
        assertTrue(out.contains("approvalRecord approvalrecordap businessKey=0"), out);
        assertFalse(out.contains("splitpanelap1: collapse true"), out);
    }
}
