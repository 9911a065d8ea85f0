/*
 * Exercises the approval template picker over four templates, with the operation area hidden. A
 * single selection confirmed by btn_ok, or a double-clicked row, returns one template id and
 * closes the picker.
 */
package kd.swc.hsas.formplugin.web.approve;

import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.TEMPLATES;
import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalApproveViewF7ListPluginTest {
    private static final String PICKER = "'data': {'hsas_approvebilltpl': [" + TEMPLATES + "]},"
        + " 'open': {'formId': 'hsas_approvebilltplf7'"
        + "},";

    @Test
    void okNeedsExactlyOneTemplateAndReturnsItsId() {
        // btn_ok with nothing selected and again with two rows each raises the pick-one-template
        // tip, so splitting on it gives 3 pieces; only the single id 3 is returned with
        // operaresult=success.
        String out = run("{" + PICKER + " 'steps': [{'click': 'btn_ok'}, {'select': [1, 2]}, {'click': 'btn_ok'},"
            + " {'select': [3]}, {'click': 'btn_ok'}]}");
        assertTrue(out.contains("list hsas_approvebilltpl: 4 rows"), out);
        assertTrue(out.contains("visible operation=false"), out);
        assertTrue(out.split("tip: 请选择一个薪资审批单模版", -1).length == 3, out);
        assertTrue(out.contains("operaresultId=3") && out.contains("operakey=btn_ok") && out.contains("operaresult=success"), out);
        assertTrue(out.contains("close hsas_approvebilltplf7"), out);

        // A double-click on row 1 returns template id 2 and closes the picker without btn_ok.
        out = run("{" + PICKER + " 'steps': [{'rowDoubleClick': 1}]}");
        assertTrue(out.contains("operaresultId=2") && out.contains("close hsas_approvebilltplf7"), out);
    }
}
