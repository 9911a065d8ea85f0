/*
 * Checks copying and unsharing of shared display schemes from the scheme list. The scenario adds
 * shared records to the common data, then drives the copy list and the manage list through clicks
 * and confirmations. The copy must be adapted to the current user and the current rule version,
 * and unsharing must delete the share row and clear the scheme's share flag.
 */
package kd.swc.hsas.formplugin.web.calview;

import static kd.swc.hsas.formplugin.web.calview.CalViewScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class CalCopyViewListPluginTest {

    /** A scheme shared by Bob on another version of the rule: SI001 is still in the rule, SI009 is not. */
    static final String SHARED = ", 'appCache': {}";

    /**
     * Removes the last character of DATA (its closing brace) and appends two hsas_calshareview
     * records before closing it again. Share 7 sits on rule version 12 with columns personName,
     * SI001 and SI009. Share 3 is owned by user 1001 on version 11. Its copynumber of 2 drives the
     * copy's name and number.
     */
    static String data() {
        return DATA.substring(0, DATA.length() - 1) + ", 'hsas_calshareview': ["
            + "{'id': 7, 'number': 'S7', 'name': '共享方案', 'copynumber': 2, 'calrule': {'id': 10}, 'calrulev': {'id': 12}, 'owner': {'id': 1002}, 'creator': {'id': 1002},"
            + " 'columnentryentity': [{'id': 71, 'seq': 1, 'fieldkey': 'personName', 'fieldname': '姓名', 'isfreezecolumn': true, 'columnwidth': 150, 'sort': '0', 'sortpriority': '0', 'isdisplay': 1, 'calcolor': {'id': 32, 'number': '#FF0000'}},"
            + "  {'id': 72, 'seq': 2, 'fieldkey': 'salaryitem', 'salaryitem': {'id': 501, 'number': 'SI001', 'name': '基本工资'}, 'isfreezecolumn': false, 'columnwidth': 90, 'sort': '0', 'sortpriority': '0', 'isdisplay': 0, 'calcolor': {'id': 32, 'number': '#FF0000'}},"
            + "  {'id': 73, 'seq': 3, 'fieldkey': 'salaryitem', 'salaryitem': {'id': 509, 'number': 'SI009', 'name': '旧项目'}, 'isfreezecolumn': false, 'columnwidth': 90, 'sort': '0', 'sortpriority': '0', 'isdisplay': 1, 'calcolor': {'id': 31, 'number': '#333333'}}]},"
            + "{'id': 3, 'number': 'V3', 'name': '他人默认', 'copynumber': 0, 'calrule': {'id': 10}, 'calrulev': {'id': 11}, 'owner': {'id': 1001}, 'creator': {'id': 1001}}]}";
    }

    private static String open(String steps) {
        // Opens hsas_calschemeview as a list under the calculation list parent for task 100, with
        // the current user, data, controls and an empty app cache.
        return "{" + user(true) + ", " + data() + ", " + CONTROLS + SHARED + ", 'open': {'formId': 'hsas_calschemeview', 'type': 'list',"
            + " " + "'customParams': {'calTaskId': 100}, "
            + CALC_LIST_PARENT + "}, 'steps': " + steps + "}";
    }

    @Test
    void copyAdaptsTheSharedSchemeToTheCurrentRule() {
        // The first copy click has nothing selected and only shows the tip. The second copies
        // share 7 after the Yes confirmation.
        String out = run(open("[{'itemClick': 'copyshareview', 'item': 'copyshareview'}, {'click': 'btn_copy'},"
            + " {'select': [7]}, {'click': 'btn_copy'}, {'confirm': 'copyview_confirmcallback', 'result': 'Yes'}]"));
        assertTrue(out.contains("open hsas_calcopyviewlist"), out);
        assertTrue(out.contains("tip: 请选中一条记录"), out);
        assertTrue(out.contains("success: 复制为显示方案成功"), out);
        // The suffix is copynumber + 1: with copynumber 2 the copy is named 共享方案_3 and numbered
        // S7_3, and share 7's counter becomes 3. The copy belongs to user 1001, is not shared, and
        // moves from rule version 12 to the current version 11.
        DynamicObject copy = Store.rows("hsas_calschemeview").stream().filter(r -> "共享方案_3".equals(r.getString("name"))).findFirst().orElseThrow();
        assertEquals("S7_3", copy.getString("number"));
        assertEquals(1001L, copy.getLong("owner"));
        assertEquals("0", copy.getString("isshare"));
        assertEquals(11L, copy.getLong("calrulev.id"));
        List<String> columns = copy.getDynamicObjectCollection("columnentryentity").stream()
            .map(r -> "salaryitem".equals(r.getString("fieldkey")) ? r.getString("salaryitem.number") : r.getString("fieldkey"))
            .collect(Collectors.toList());
        // SI009 left the rule and is dropped; SI002 is new in the rule and appended
        assertEquals(List.of("personName", "SI001", "SI002"), columns);
        // Kept columns carry their settings across, so personName keeps width 150 from the share.
        assertEquals(150, copy.getDynamicObjectCollection("columnentryentity").get(0).getInt("columnwidth"));
        assertEquals(3, Store.byId("hsas_calshareview", 7L).getInt("copynumber"));
    }

    @Test
    void unshareAndOpenSharedSchemes() {
        // The first unshare click has no selection and only shows the tip. Unsharing 3 deletes its
        // share row, leaving only share 7, and sets scheme 3's isshare back to "0". The name link
        // on row 0 then opens the shared scheme in a new tab.
        String out = run(open("[{'itemClick': 'manageshareview', 'item': 'manageshareview'}, {'click': 'btn_cancelshareview'},"
            + " {'select': [3]}, {'click': 'btn_cancelshareview'}, {'hyperLink': 'name', 'row': 0}]"));
        assertTrue(out.contains("tip: 请选中一条记录"), out);
        assertTrue(out.contains("success: 撤销共享方案成功"), out);
        assertEquals(1, Store.rows("hsas_calshareview").size());
        assertEquals("0", row("hsas_calschemeview", 3).getString("isshare"));
        assertTrue(out.contains("showForm hsas_calshareview MainNewTabPage"), out);

        // the cancel list shows only the user's own shared schemes
        out = run(open("[{'itemClick': 'cancelshareview', 'item': 'cancelshareview'}]"));
        assertTrue(out.contains("list hsas_calshareview: 1 rows"), out);
    }
}
