/*
 * Checks the display-scheme edit form. It covers a new scheme built from the rule's salary items
 * and the fixed columns, and column width, colour, sort and hide actions on selected rows. It also
 * covers setting the default and sharing from the form, with the edit lock released when the page
 * closes, the read-only system default scheme, and search in the sort dialog. The saved rows are
 * read back from the store.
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

class CalSchemeViewEditTest {

    static final String FORMS = ", ";

    /**
     * The status sets the open mode, and pk is either empty for a new scheme or a ", 'pkId': n"
     * fragment spliced in as is. The parent is the scheme list for task 100.
     */
    static String open(String status, String pk, String steps) {
        return "{" + user(true) + ", " + DATA + ", " + CONTROLS + FORMS + ", 'open': {'formId': 'hsas_calschemeview', "
            + "'status': '" + status + "'" + pk + ", "
            + "'parent': {'formId': 'hsas_calschemeviewlist', 'customParams': {'calTaskId': 100}}}, 'steps': " + steps + "}";
    }

    /**
     * Reads a saved scheme's columns in order as text: salary-item columns by item number, all
     * others by field key.
     */
    static List<String> columns(DynamicObject view) {
        return view.getDynamicObjectCollection("columnentryentity").stream()
            .map(r -> "salaryitem".equals(r.getString("fieldkey")) ? r.getString("salaryitem.number") : r.getString("fieldkey"))
            .collect(Collectors.toList());
    }

    @Test
    void newSchemeTakesTheRuleItemsThenTheFixedColumnsAndSaves() {
        // Row 1 (SI002) is moved to the top before saving, which is why it comes ahead of SI001 in
        // the saved order, followed by the fixed columns.
        String out = run(open("ADDNEW", "", "[{'setValue': 'number', 'value': 'V9'}, {'setValue': 'name', 'value': '新方案'},"
            + " {'selectRows': 'columnentryentity', 'rows': [1]}, {'itemClick': 'advcontoolbarap', 'item': 'topadvconbar'},"
            + " {'operate': 'save'}]"));
        DynamicObject saved = Store.rows("hsas_calschemeview").stream().filter(r -> "V9".equals(r.getString("number"))).findFirst().orElseThrow();
        assertEquals(List.of("SI002", "SI001", "rowseq", "onholdstatus", "salaryfileNum", "personNum", "personName", "calstate",
            "paystate", "allotstatus", "isproration", "belongstartdate", "prorationtask", "calcurrency", "description"), columns(saved));
        assertEquals(10L, saved.getLong("calrule.id"));
        assertEquals(11L, saved.getLong("calrulev.id"));
        assertEquals(1001L, saved.getLong("owner"));
        DynamicObject first = saved.getDynamicObjectCollection("columnentryentity").get(0);
        // New columns get width 120 and colour 31.
        assertEquals(120, first.getInt("columnwidth"));
        assertEquals(31L, first.getLong("calcolor.id"));
        assertTrue(out.contains("operation save: success"), out);
    }

    @Test
    void arrangeColumnsWidthColourAndSort() {
        // Rows 1 and 2 are selected for the width dialog. 0 is refused because a value is
        // required, and 600 is refused as outside 10 to 500, so only 200 is applied. Colour 32
        // goes to the same rows. In the sort dialog, the first add with nothing checked shows the
        // tip. Checking node 14 adds calstate, and row 3 is then hidden.
        String out = run(open("EDIT", ", 'pkId': 1", "[{'selectRows': 'columnentryentity', 'rows': [1, 2]},"
            + " {'itemClick': 'advcontoolbarap', 'item': 'widthadvconbar'}, {'setValue': 'columnwidthnum', 'value': 0}, {'click': 'btnok'},"
            + " {'setValue': 'columnwidthnum', 'value': 600}, {'click': 'btnok'}, {'setValue': 'columnwidthnum', 'value': 200}, {'click': 'btnok'},"
            + " {'itemClick': 'advcontoolbarap', 'item': 'colouradvconbar'}, {'setValue': 'radiogroupfield', 'value': 32}, {'click': 'btnok'},"
            + " {'itemClick': 'advcontoolbarap', 'item': 'sortcolumnadvconbar'}, {'click': 'btn_add'}, {'checkNodes': 'treeviewap', 'nodes': ['14']},"
            + " {'click': 'btn_add'}, {'click': 'btn_confirm'},"
            + " {'selectRows': 'columnentryentity', 'rows': [3]}, {'itemClick': 'advcontoolbarap', 'item': 'hideadvconbar'},"
            + " {'operate': 'save'}]"));
        assertTrue(out.contains("error: 请输入列宽值"), out);
        assertTrue(out.contains("error: 超出数值范围[10,500]"), out);
        assertTrue(out.contains("tip: 请先选中数据！"), out);
        // the colour dialog offers the enabled colours only
        assertTrue(out.contains("custom controls") && out.contains("红") && !out.contains("绿"), out);
        List<DynamicObject> rows = row("hsas_calschemeview", 1).getDynamicObjectCollection("columnentryentity");
        // Row 0 was not selected, so it keeps width 120 and colour 31.
        assertEquals(120, rows.get(0).getInt("columnwidth"));
        assertEquals(200, rows.get(1).getInt("columnwidth"));
        assertEquals(200, rows.get(2).getInt("columnwidth"));
        assertEquals(32L, rows.get(1).getLong("calcolor.id"));
        assertEquals(32L, rows.get(2).getLong("calcolor.id"));
        assertEquals(31L, rows.get(0).getLong("calcolor.id"));
        // personName keeps priority 1, calstate joins the sort fields with priority 2, then is hidden
        assertEquals("1", rows.get(0).getString("sortpriority"));
        assertEquals("1", rows.get(3).getString("sort"));
        assertEquals("2", rows.get(3).getString("sortpriority"));
        assertEquals(0, rows.get(3).getInt("isdisplay"));
    }

    @Test
    void setDefaultAndShareFromTheForm() {
        // Set default on scheme 2 is confirmed, and the second click only reports it is already
        // the default. Sharing works the same way. Closing the page ends the steps, so the lock
        // check afterwards shows that leaving releases the lock taken on open.
        String out = run(open("VIEW", ", 'pkId': 2", "[{'itemClick': 'barsetdefault', 'item': 'barsetdefault'},"
            + " {'confirm': 'setdefaultview_confirmcallback', 'result': 'Yes'}, {'itemClick': 'barsetdefault', 'item': 'barsetdefault'},"
            + " {'itemClick': 'barsetshare', 'item': 'barsetshare'}, {'confirm': 'setshareview_confirmcallback', 'result': 'Yes'},"
            + " {'itemClick': 'barsetshare', 'item': 'barsetshare'}, {'close': true}]"));
        assertEquals("1", row("hsas_calschemeview", 2).getString("isdefault"));
        // Scheme 1 was this user's default before, so it is cleared, and scheme 2 alone holds the
        // default.
        assertEquals("0", row("hsas_calschemeview", 1).getString("isdefault"));
        assertTrue(out.contains("tip: 当前方案已经是默认方案"), out);
        assertEquals("1", row("hsas_calschemeview", 2).getString("isshare"));
        assertEquals("精简", row("hsas_calshareview", 2).getString("name"));
        assertTrue(out.contains("tip: 当前方案已是共享方案"), out);
        // the edit lock taken on open is released when the page goes
        assertEquals(null, new kd.bos.mutex.DataMutex().getLockInfo("2", "default", "hsas_calschemeview"));

        // Scheme 4 is the system-created default and opens read-only with the tip.
        out = run(open("VIEW", ", 'pkId': 4", "[]"));
        assertTrue(out.contains("tip: 系统自动创建的默认方案，仅可查看，不能修改"), out);
    }

    @Test
    void sortDialogSearchAndCheckAll() {
        // Searching for text no field has gives the no-result tip. Searching 核算 narrows the tree
        // to calstate, and checking the root adds it with sort priority 2.
        String out = run(open("EDIT", ", 'pkId': 1", "[{'itemClick': 'advcontoolbarap', 'item': 'sortcolumnadvconbar'},"
            + " {'searchEnter': 'searchap', 'text': '无此字段'}, {'searchEnter': 'searchap', 'text': '核算'},"
            + " {'checkNodes': 'treeviewap', 'nodes': ['root']}, {'click': 'btn_add'}, {'click': 'btn_confirm'}, {'operate': 'save'}]"));
        assertTrue(out.contains("tip: 已完成搜索,没有找到搜索项"), out);
        // the salary items are never offered; checking the root checks every field shown
        assertTrue(out.contains("treeviewap: nodes [字段列表, 核算状态]") && !out.contains("基本工资]"), out);
        assertTrue(out.contains("treeviewap: checked [root, 14]"), out);
        assertEquals("2", row("hsas_calschemeview", 1).getDynamicObjectCollection("columnentryentity").get(3).getString("sortpriority"));
    }
}
