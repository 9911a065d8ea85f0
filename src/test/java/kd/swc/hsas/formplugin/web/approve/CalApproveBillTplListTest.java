/*
 * Drives the approval bill template list through the shared ApproveScenarios.run harness and
 * checks the text trace it returns. Every test opens the same list as a super user, with TEMPLATES
 * loaded both as templates and as picker rows. It then replays select, operate, confirm, click and
 * hyperlink steps in order. Tests that dump hsas_approvebilltpl also assert on the stored rows
 * afterwards. The cases cover copy, share and unshare, the shared-template manager and reference
 * dialog, and enable.
 */
package kd.swc.hsas.formplugin.web.approve;

import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.TEMPLATES;
import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalApproveBillTplListTest {
    /**
     * LIST is a single-quoted JSON fragment spliced after an opening brace; its trailing comma
     * lets each test append its own 'steps' and 'dump' keys directly.
     */
    private static final String LIST = "'user': {'id': 1001, 'superUser': true}, "
        + "'data': {'hsas_approvebilltpl': [" + TEMPLATES + "], 'hsas_approvebilltplf7': [" + TEMPLATES + "]},"
        + " "
        + "'open': {'formId': 'hsas_approvebilltpllist'"
        + "},";

    @Test
    void listShowsOwnEffectiveTemplatesAndCopiesExactlyOne() {
        // Three copy attempts in order: with nothing selected (the tip to select one row), with
        // ids 1 and 2 (batch copy refused), and with id 2 alone, which opens that template in a
        // new tab with copy=copy.
        String out = run("{" + LIST + " 'steps': [{'operate': 'copyop'}, {'select': [1, 2]}, {'operate': 'copyop'},"
            + " {'select': [2]}, {'operate': 'copyop'}]}");
        // Only 2 rows are listed, and the next assertion requires that no Draft or Others template
        // is among them.
        assertTrue(out.contains("list hsas_approvebilltpl: 2 rows"), out);
        assertFalse(out.contains("Draft") || out.contains("Others"), out);
        assertTrue(out.contains("tip: 请选中一行再进行操作。"), out);
        assertTrue(out.contains("error: 不支持批量复制，请重新选择数据。"), out);
        assertTrue(out.contains("showForm hsas_approvebilltpl MainNewTabPage {pkId=2, copy=copy}"), out);
    }

    @Test
    void shareAndUnshareCountWhatChanged() {
        // Sharing ids 1 and 2 and answering Yes to shareCheck gives a message counting 2
        // templates, 1 newly shared and 1 already shared; the dump then shows id 1 with
        // issharescheme=true.
        String out = run("{" + LIST + " 'steps': [{'select': [1, 2]}, {'operate': 'shareop'}, {'confirm': 'shareCheck', 'result': 'Yes'}],"
            + " 'dump': ['hsas_approvebilltpl']}");
        assertTrue(out.contains("message=共2份审批单模版，1份共享成功，1份已共享，无需再次共享。"), out);
        assertTrue(out.contains("{id=1, number=T01, name=Monthly, iseffect=true, creator=creator{id=1001}, issharescheme=true"), out);

        // Second run: unsharing id 2 alone with Yes succeeds, then unsharing ids 1 and 2 is
        // answered No, so the dump still shows id 2 with issharescheme=false.
        out = run("{" + LIST + " 'steps': [{'select': [2]}, {'operate': 'cancelsharedap'}, {'confirm': 'cancelShareCheck', 'result': 'Yes'},"
            + " {'select': [1, 2]}, {'operate': 'cancelsharedap'}, {'confirm': 'cancelShareCheck', 'result': 'No'}],"
            + " 'dump': ['hsas_approvebilltpl']}");
        assertTrue(out.contains("success: 取消共享成功"), out);
        assertTrue(out.contains("{id=2, number=T02, name=Bonus, iseffect=true, creator=creator{id=1001}, issharescheme=false"), out);
    }

    @Test
    void sharedTemplatesAreReferencedOrUnshared() {
        // referenceap opens the reference list as a modal; clicking the number link on row 1 there
        // yields template 4 (named Others) and opens it in a new tab.
        String out = run("{" + LIST + " 'steps': [{'operate': 'referenceap'}, {'hyperLink': 'number', 'row': 1}]}");
        assertTrue(out.contains("showForm hsas_apvreferencelist Modal"), out);
        assertTrue(out.contains("open hsas_apvreferencelist {}\nlist hsas_approvebilltpl: 2 rows"), out);
        assertTrue(out.contains("operaresultId=4") && out.contains("operaresultName=Others"), out);
        assertTrue(out.contains("showForm hsas_approvebilltpl MainNewTabPage {pkId=4}"), out);

        // Inside the shared-template manager, cancelreference with nothing selected gives the
        // select-a-record tip; with id 2 selected it returns operation=cancelreference to the
        // parent, and id 2 is then stored unshared.
        out = run("{" + LIST + " 'steps': [{'operate': 'managesharedap'}, {'click': 'cancelreference'}, {'select': [2]}, {'click': 'cancelreference'}],"
            + " 'dump': ['hsas_approvebilltpl']}");
        assertTrue(out.contains("tip: 请选中一条记录"), out);
        assertTrue(out.contains("returnDataToParent {operation=cancelreference}"), out);
        assertTrue(out.contains("{id=2, number=T02, name=Bonus, iseffect=true, creator=creator{id=1001}, issharescheme=false"), out);
    }

    @Test
    void enableFromTheListSubmitsThenAudits() {
        // Enable on id 2 runs submit and then audit, each succeeding for that id; the dump then
        // shows enable=1 and status=C.
        String out = run("{" + LIST + " 'steps': [{'select': [2]}, {'operate': 'enable'}], 'dump': ['hsas_approvebilltpl']}");
        assertTrue(out.contains("operation submit: success count=1 ids=[2]") && out.contains("operation audit: success count=1 ids=[2]"), out);
        assertTrue(out.contains("hsas_approvebilltpl{id=2, number=T02, name=Bonus, iseffect=true, creator=creator{id=1001}, issharescheme=true, enable=1, status=C"), out);
    }
}
