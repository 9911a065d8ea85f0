/*
 * Checks scheme maintenance on the list form hsas_calschemeview. It covers setting and cancelling
 * the default, deleting, and sharing several schemes with a result report. It also covers the
 * refusals for no selection, several selections, a rule-created scheme, a scheme that is not the
 * default, and a user without permission.
 */
package kd.swc.hsas.formplugin.web.calview;

import static kd.swc.hsas.formplugin.web.calview.CalViewScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class CalSchemeViewListTest {

    /**
     * The extra fragment is spliced after CONTROLS, and all tests here pass it empty.
     */
    static String open(String user, String extra, String steps) {
        return "{" + user + ", " + DATA + ", " + CONTROLS + extra + ", 'open': {'formId': 'hsas_calschemeview', 'type': 'list',"
            + " " + "'customParams': {'calTaskId': 100}, "
            + CALC_LIST_PARENT + "}, 'steps': " + steps + "}";
    }

    /** Steps on the scheme list (the first hsas_calschemeview), under the scheme it opens. */
    private static String onList(String... steps) {
        // Wraps each step so the host runs it on the first hsas_calschemeview page (index 0)
        // instead of the page that opened it.
        return java.util.Arrays.stream(steps).map(step -> "{'on': 'hsas_calschemeview', 'index': 0, 'step': " + step + "}")
            .collect(java.util.stream.Collectors.joining(", "));
    }

    @Test
    void maintainSchemes() {
        // Selecting 2 and clicking modifyap opens the scheme list in a new tab. The wrapped steps
        // then set 2 as default, cancel that default, and delete scheme 3, each after
        // confirmation.
        String out = run(open(user(true), "", "[{'select': [2]}, {'click': 'modifyap'}, " + onList("{'select': [2]}", "{'itemClick': 'setdefault', 'item': 'setdefault'}",
            "{'confirm': 'setdefault_confirmcallback', 'result': 'Yes'}", "{'select': [2]}", "{'itemClick': 'canceldefault', 'item': 'canceldefault'}",
            "{'confirm': 'canceldefault_confirmcallback', 'result': 'Yes'}", "{'select': [3]}", "{'click': 'carddelete'}",
            "{'confirm': 'deleteview_confirmcallback', 'result': 'Yes'}") + "]"));
        assertTrue(out.contains("showForm hsas_calschemeview MainNewTabPage"), out);
        assertTrue(out.contains("success: 设置为默认方案成功"), out);
        assertTrue(out.contains("success: 取消默认方案成功"), out);
        assertTrue(out.contains("success: 删除成功"), out);
        // set default cleared the user's old default; cancel cleared the new one; the deleted row is gone
        assertEquals("0", row("hsas_calschemeview", 1).getString("isdefault"));
        assertEquals("0", row("hsas_calschemeview", 2).getString("isdefault"));
        assertNull(row("hsas_calschemeview", 3));
        // Scheme 3 is gone from the store, and the list reports three rows.
        assertTrue(out.contains("list hsas_calschemeview: 3 rows"), out);
    }

    @Test
    void refusedMaintenance() {
        // Set-default with no selection shows the select-data tip, and with rows 1 and 2 it shows
        // the one-row limit. Scheme 4, created from the calculation rule, cannot be deleted.
        // Cancel-default on 2 is refused because 2 is not the default.
        String out = run(open(user(true), "", "[{'itemClick': 'setdefault', 'item': 'setdefault'}, {'select': [1, 2]},"
            + " {'itemClick': 'setdefault', 'item': 'setdefault'}, {'select': [4]}, {'click': 'carddelete'},"
            + " {'select': [2]}, {'itemClick': 'canceldefault', 'item': 'canceldefault'}]"));
        assertTrue(out.contains("tip: 请选择要执行的数据"), out);
        assertTrue(out.contains("tip: 最多只能选择一条执行的数据！"), out);
        assertTrue(out.contains("error: 不能删除通过计算规则自动建立的方案"), out);
        assertTrue(out.contains("tip: 当前方案不是默认方案，无法取消默认"), out);
        // Without permission both delete and share are refused, so no share row 2 is written.
        out = run(open(user(false), "", "[{'select': [2]}, {'click': 'carddelete'}, {'itemClick': 'setshareview', 'item': 'setshareview'}]"));
        assertTrue(out.contains("error: 没有操作权限!"), out);
        assertNull(Store.byId("hsas_calshareview", 2L));
    }

    @Test
    void shareSchemesListsFailures() {
        // Of schemes 1, 2 and 4, system scheme 4 fails, so the report shows 3 schemes, 2 successes
        // and 1 failure. Exactly two share rows are created, and scheme 4 stays unshared.
        String out = run(open(user(true), "", "[{'select': [1, 2, 4]}, {'itemClick': 'setshareview', 'item': 'setshareview'},"
            + " {'confirm': 'setshare_confirmcallback', 'result': 'Yes'}]"));
        assertTrue(out.contains("showForm hsbp_operationresult") && out.contains("共3个方案，成功2个，失败1个")
            && out.contains("系统方案系统方案不允许设置共享"), out);
        assertEquals(2, Store.rows("hsas_calshareview").size());
        assertEquals("1", row("hsas_calschemeview", 1).getString("isshare"));
        assertEquals("0", row("hsas_calschemeview", 4).getString("isshare"));
        // the share row keeps the personal scheme's id and its columns
        assertEquals(4, row("hsas_calshareview", 1).getDynamicObjectCollection("columnentryentity").size());
    }
}
