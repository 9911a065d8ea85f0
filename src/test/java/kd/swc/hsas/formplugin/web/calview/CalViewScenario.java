/*
 * Holds the shared JSON fragments and helpers for the display-scheme tests. DATA seeds two users,
 * one payroll task on rule 10 and rule version 11 (whose entries list salary items 501 and 502),
 * three colours and four schemes. user() builds the acting-user fragment. Tests join these
 * fragments into one JSON document and pass it to run(), which hands it to Host.run and joins the
 * returned lines with newlines. Tests then read the rows the run stored back through row().
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.List;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Shared data of the display-scheme tests: a calc task on rule 10 / version 11 with two salary items, colours and schemes. */
final class CalViewScenario {
    static final String PKG = "kd.swc.hsas.formplugin.web.calview.";

    /**
     * Scheme 1 is user 1001's default and has four columns. Its third column uses item 503, which
     * version 11's entries do not list. Colour 33 is the only colour with enable '0'. Scheme 3 is
     * a default owned by user 1002, and scheme 4 is the only one with issysdefault '1'. This gives
     * the data an own default, another user's default and a system scheme side by side.
     */
    static final String DATA = "'data': {"
        + "'bos_user': [{'id': 1001, 'name': 'Ann'}, {'id': 1002, 'name': 'Bob'}],"
        + "'hsas_calpayrolltask': [{'id': 100, 'name': 'May', 'calrule': {'id': 10, 'name': 'Rule'}, 'calrulev': {'id': 11, 'name': 'Rule v1'}}],"
        + "'hsas_calrule': [{'id': 10, 'number': 'R1', 'name': 'Rule'}],"
        + "'hsas_calrulehis': [{'id': 11, 'number': 'R1', 'name': 'Rule v1', 'calruleitementry': [{'id': 1, 'salaryitem': {'id': 501}}, {'id': 2, 'salaryitem': {'id': 502}}]}],"
        + "'hsbs_salaryitem': [{'id': 501, 'number': 'SI001', 'name': '基本工资', 'salaryitemtype': {'id': 1, 'name': '应发'}},"
        + "  {'id': 502, 'number': 'SI002', 'name': '绩效', 'salaryitemtype': {'id': 1, 'name': '应发'}},"
        + "  {'id': 503, 'number': 'SI003', 'name': '补贴', 'salaryitemtype': {'id': 1, 'name': '应发'}}],"
        + "'hsas_calcolor': [{'id': 31, 'number': '#333333', 'name': '黑', 'enable': '1', 'status': 'C'},"
        + "  {'id': 32, 'number': '#FF0000', 'name': '红', 'enable': '1', 'status': 'C'},"
        + "  {'id': 33, 'number': '#00FF00', 'name': '绿', 'enable': '0', 'status': 'C'}],"
        + "'hsas_calschemeview': ["
        + "  {'id': 1, 'number': 'V1', 'name': '我的默认', 'isdefault': '1', 'issysdefault': '0', 'isshare': '0', 'calrule': {'id': 10}, 'calrulev': {'id': 11}, 'owner': {'id': 1001},"
        + "   'columnentryentity': [{'id': 11, 'seq': 1, 'fieldkey': 'personName', 'fieldname': '姓名', 'isfreezecolumn': true, 'columnwidth': 120, 'sort': '1', 'sortpriority': '1', 'isdisplay': 1, 'calcolor': {'id': 31, 'number': '#333333'}},"
        + "     {'id': 12, 'seq': 2, 'fieldkey': 'salaryitem', 'salaryitem': {'id': 501, 'number': 'SI001', 'name': '基本工资', 'salaryitemtype': {'id': 1, 'name': '应发'}}, 'isfreezecolumn': false, 'columnwidth': 120, 'sort': '0', 'sortpriority': '0', 'isdisplay': 1, 'calcolor': {'id': 32, 'number': '#FF0000'}},"
        + "     {'id': 13, 'seq': 3, 'fieldkey': 'salaryitem', 'salaryitem': {'id': 503, 'number': 'SI003', 'name': '补贴', 'salaryitemtype': {'id': 1, 'name': '应发'}}, 'isfreezecolumn': false, 'columnwidth': 100, 'sort': '0', 'sortpriority': '0', 'isdisplay': 1, 'calcolor': {'id': 31, 'number': '#333333'}},"
        + "     {'id': 14, 'seq': 4, 'fieldkey': 'calstate', 'fieldname': '核算状态', 'isfreezecolumn': false, 'columnwidth': 120, 'sort': '0', 'sortpriority': '0', 'isdisplay': 1, 'calcolor': {'id': 31, 'number': '#333333'}}]},"
        + "  {'id': 2, 'number': 'V2', 'name': '精简', 'isdefault': '0', 'issysdefault': '0', 'isshare': '0', 'calrule': {'id': 10}, 'calrulev': {'id': 11}, 'owner': {'id': 1001}},"
        + "  {'id': 3, 'number': 'V3', 'name': '他人默认', 'isdefault': '1', 'issysdefault': '0', 'isshare': '0', 'calrule': {'id': 10}, 'calrulev': {'id': 11}, 'owner': {'id': 1002}},"
        + "  {'id': 4, 'number': 'SYS', 'name': '系统方案', 'isdefault': '0', 'issysdefault': '1', 'isshare': '0', 'calrule': {'id': 10}, 'calrulev': {'id': 11}, 'owner': {'id': 1001}}]}";

    /**
     * Places the form under test as if opened from hsas_caltablelist, passing payroll task 100
     * under 'payrolltaskdataid'; 100 is the id of the only task in DATA.
     */
    static final String CALC_LIST_PARENT = "'parent': {'formId': 'hsas_caltablelist', 'customParams': {'payrolltaskdataid': 100}}";

    static final String CONTROLS = "";

    private CalViewScenario() {
    }

    /**
     * The user is always 1001 (Ann), the owner of schemes 1, 2 and 4; only the super-user flag and
     * the permissions vary. Each permission is wrapped in single quotes, and the List's toString
     * supplies the brackets and ", " separators. For example, user(false, "a", "b") ends in
     * 'perms': ['a', 'b']}, and no permissions give []. A null permission makes List.of throw
     * NullPointerException.
     */
    static String user(boolean superUser, String... perms) {
        return "'user': {'id': 1001, 'name': 'Ann', 'superUser': " + superUser + ", 'perms': " + List.of(perms).stream().map(p -> "'" + p + "'").toList() + "}";
    }

    /**
     * Collapses the host's output lines into one newline-separated transcript, so tests can use
     * contains and indexOf across everything the run printed.
     */
    static String run(String json) {
        return String.join("\n", Host.run(json));
    }

    /**
     * Reads a row from the store by entity name and id, so a test can check what a run persisted.
     */
    static DynamicObject row(String entity, long id) {
        return Store.byId(entity, id);
    }
}
