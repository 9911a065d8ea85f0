/*
 * Drives the formula setting page through the FormulaScenario helpers. setting builds a scenario
 * from a user fragment, open parameters and a JSON list of UI steps, run replays it and returns
 * the page's log as text, and row reads a stored record back afterwards. A save-like operation
 * runs in two rounds. The operate step makes the page ask the editor for its text with getValue
 * and cancel. The next formulaeditor customEvent supplies that text, which is then checked, parsed
 * and saved by rerunning the operation. The assertions match log lines (editor setData calls, tree
 * nodes, popups, errors, operation results) and the persisted formula and base fields.
 */
package kd.swc.hsas.formplugin.web.formula;

import static kd.swc.hsas.formplugin.web.formula.FormulaScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class FormulaSettingEditTest {

    /**
     * Opens formula 21's setting page on base 11 and main org 100 as a change of an existing
     * formula (isNewAddFlag false); the permission test further down swaps in isNewAddFlag true to
     * show that the modify check depends on this flag.
     */
    static final String PARAMS = "{\"formulabaseId\": \"11\", \"isNewAddFlag\": false, \"mainorgId\": \"100\"}";

    @Test
    void composeWithKeypadTreesPopupAndSearch() {
        // Double-clicking an item or function node inserts it into the editor, while a single
        // click on a function shows its help. Keypad clicks insert an operator, a keyword and a
        // digit. A single click on a business item opens a float list, whose insertValue event
        // inserts the chosen value. The last three steps are searches over the item tree and the
        // function tree.
        String out = run(setting(SUPER, PARAMS, "["
            + "{\"doubleClickNode\": \"itemtreeview\", \"node\": \"SI_GWGZ\"}, {\"click\": \"oper_plus\"}, {\"click\": \"condition_if\"}, {\"click\": \"num_7\"},"
            + "{\"doubleClickNode\": \"functree\", \"node\": \"FC_ROUND\"}, {\"clickNode\": \"functree\", \"node\": \"FC_ROUND\"},"
            + "{\"clickNode\": \"itemtreeview\", \"node\": \"BC_DEPT\"}, {\"customEvent\": \"float\", \"eventName\": \"insertValue\", \"args\": \"财务部\"},"
            + "{\"clickNode\": \"itemtreeview\", \"node\": \"BC_SEX\"},"
            + "{\"searchEnter\": \"searchap\", \"text\": \"工资\"}, {\"searchEnter\": \"searchap\", \"text\": \"奖金\"}, {\"searchEnter\": \"searchfunc\", \"text\": \"绝对\"}]"));
        // the trees: items of the base's area only (no overseas allowance), enabled only; functions by type
        assertTrue(out.contains("itemtreeview: nodes [员工信息, 固定项目, 计算项目, 考勤, 动态数据项]"), out);
        // Among the seeded functions only the math type group appears in the function tree.
        assertTrue(out.contains("functree: nodes [数学函数]"), out);
        // On open the editor is loaded with formula 21's stored expression, the same text checked
        // as originalexp after the failed saves below.
        assertTrue(out.contains("value=SL[基本工资] / 21.75 * BS[加班时数]}"), out);
        // Items are inserted by display name in their kind's bracket form, SL[...] here, not by
        // code.
        assertTrue(out.contains("formulaeditor: setData {method=insertValue, value=SL[岗位工资]}"), out);
        assertTrue(out.contains("formulaeditor: setData {method=insertValue, value=+}"), out);
        // The condition keyword is inserted with a space on each side so it does not run into the
        // text around it.
        assertTrue(out.contains("formulaeditor: setData {method=insertValue, value= 如果 }"), out);
        // Counts occurrences, because split with limit -1 keeps trailing empty parts: a log
        // holding "value=7}" once splits into 2 parts, giving 1, which shows the keypad click
        // inserted the digit exactly once.
        assertEquals(1, out.split("value=7}", -1).length - 1, out);
        // A double click inserts the function with an empty argument list whose single comma
        // matches the two parameters listed in its help.
        assertTrue(out.contains("formulaeditor: setData {method=insertValue, value=FC[四舍五入]( , )}"), out);
        // A single click renders the function's help as HTML spans: its name, then its parameter
        // list in a highlight colour.
        assertTrue(out.contains("函数名: 四舍五入(</span><span style='font-size:12px;color:#5582F3'>数值, 位数</span>"), out);
        // The help ends with a worked call and its result.
        assertTrue(out.contains("FC[四舍五入](2.5, 0) = 3</span>"), out);
        // the business item's description (escaped, /n as a new line) and its values: departments only, enabled
        assertTrue(out.contains(">员工所在部门</span></div><div style='margin-top:10px;'><span style='font-size:12px;color:#666666'>按&lt;任职&gt;记录取"), out);
        // The float shows the department values as a list titled for items inside the itemlistflex
        // container.
        assertTrue(out.contains("float: setData {listItem=[财务部, 人事部], title=项目, treeDom=itemlistflex}"), out);
        // A chosen business value is inserted wrapped in double quotes, so the parser reads it as
        // a text literal.
        assertTrue(out.contains("formulaeditor: setData {method=insertValue, value=\"财务部\"}"), out);
        // Clicking a second business item replaces the float's list with that item's own values.
        assertTrue(out.contains("float: setData {listItem=[男, 女]"), out);
        // A search keeps only the groups that hold a matching item, so the first search leaves a
        // single group.
        assertTrue(out.contains("itemtreeview: nodes [固定项目]"), out);
        // The second search matches nothing and shows a tip instead of changing the tree.
        assertTrue(out.contains("tip: 已完成搜索,没有找到搜索项"), out);
        // The function search result must be followed by a newline or end the log, so a longer
        // node list that merely starts the same way cannot pass.
        assertTrue(out.contains("functree: nodes [数学函数]\n") || out.endsWith("functree: nodes [数学函数]"), out);
    }

    @Test
    void businessUnitValuesAreLimitedToTheUsersOrganizations() {
        // Clicking the business unit item opens its value list in the float.
        String steps = "[{\"clickNode\": \"itemtreeview\", \"node\": \"BC_HRBU\"}]";
        // The super user is offered the organization.
        assertTrue(run(setting(SUPER, PARAMS, steps)).contains("float: setData {listItem=[总部]"));
        // This user fragment carries no superUser flag and no orgs, so the value list comes out
        // empty.
        String out = run(setting("\"user\": {\"id\": 1002, \"name\": \"Bob\"}", PARAMS, steps));
        assertTrue(out.contains("float: setData {listItem=[]"), out);
    }

    @Test
    void saveParsesTheEditorTextAndRerunsTheOperation() {
        // In the Java source \\\" becomes \" inside the JSON string, so the editor sends plain
        // double quotes around the department name. Every item and the function are written by
        // display name.
        String text = "如果 BC[部门] = \\\"财务部\\\" 那么 结果 = FC[四舍五入](SL[基本工资] / 21.75 * BS[加班时数], 2) 否则 结果 = SL[岗位工资] + SD[计薪天数]";
        String out = run(setting(SUPER, PARAMS, "[{\"operate\": \"save\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"" + text + "\"}]"));
        // The first round only requests the editor's text and cancels; nothing is saved yet.
        assertTrue(out.contains("formulaeditor: setData {method=getValue}\noperation save cancelled"), out);
        // The rerun with the text saves formula 21 as one record.
        assertTrue(out.contains("operation save: success count=1 ids=[21]"), out);
        DynamicObject formula = row("hsas_formula", 21L);
        // executeexp is the runnable script: names become data.get of the item code, the function
        // becomes ROUND, each branch assigns result, and the keywords become if and else.
        assertEquals("if (data.get(\"BC_DEPT\") == \"财务部\") {\n    result = ROUND(data.get(\"SI_JBGZ\") / 21.75 * data.get(\"BI_JBSS\"), 2);\n"
            + "} else {\n    result = data.get(\"SI_GWGZ\") + data.get(\"SD_JXTS\");\n}", formula.getString("executeexp"));
        // uniquecodeexp keeps the formula's own syntax but swaps names for codes and lays each
        // branch out on its own line with a four-space indent.
        assertEquals("如果 BC[BC_DEPT] = \"财务部\" 那么\n    结果 = FC[FC_ROUND](SL[SI_JBGZ] / 21.75 * BS[BI_JBSS], 2)\n否则\n    结果 = SL[SI_GWGZ] + SD[SD_JXTS]",
            formula.getString("uniquecodeexp"));
        // Dependencies are split by kind. SI_GWGZ is used directly, while SI_JBGZ appears only
        // inside the function's argument and so goes to the for-function field.
        assertEquals("SI_GWGZ", formula.getString("dependonsitem"));
        assertEquals("SI_JBGZ", formula.getString("dependonsitemforfunc"));
        assertEquals("FC_ROUND", formula.getString("dependonfunc"));
        assertEquals("BC_DEPT", formula.getString("dependonbitem"));
        assertEquals("BI_JBSS", formula.getString("dependonbsitem"));
        assertEquals("SD_JXTS", formula.getString("dependonsditem"));
        // The base's dependitems joins both salary-item lists with a comma, direct use first in
        // this case.
        assertEquals("SI_GWGZ,SI_JBGZ", row("hsas_formulabase", 11L).getString("dependitems"));

        // submit makes the editor read-only; a draft is kept as typed, unparsed
        out = run(setting(SUPER, PARAMS, "[{\"operate\": \"submit\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"SL[基本工资] * 2\"},"
            + "{\"doubleClickNode\": \"itemtreeview\", \"node\": \"SI_GWGZ\"}]"));
        // Submit stores the formula with status B.
        assertEquals("B", row("hsas_formula", 21L).getString("status"));
        // Submit parses the text too. An expression without a condition becomes a single result
        // assignment ending in a semicolon.
        assertEquals("result = data.get(\"SI_JBGZ\") * 2;", row("hsas_formula", 21L).getString("executeexp"));
        assertTrue(out.contains("formulaeditor: setData {method=setReadOnly, readOnly=true}"), out);
        // After submit the editor is read-only, so the later double click inserts nothing.
        assertFalse(out.contains("value=SL[岗位工资]"), out);
        // A draft is saved from text that would not parse.
        run(setting(SUPER, PARAMS, "[{\"operate\": \"saveasdraft\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"SL[基本工资] +\"}]"));
        assertEquals("SL[基本工资] +", row("hsas_formula", 21L).getString("originalexp"));
        assertTrue(row("hsas_formula", 21L).getBoolean("isdraft"));
        // A draft leaves executeexp unset because its text is not parsed.
        assertEquals(null, row("hsas_formula", 21L).getString("executeexp"));
    }

    @Test
    void aWrongFormulaOrAMissingPermissionStopsTheSave() {
        // Six save rounds, each with one defect: an unknown item, empty text, too many arguments,
        // an item outside the base's area, an unclosed parenthesis and an empty argument.
        String steps = "[{\"operate\": \"save\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"SL[不存在] + 1\"},"
            + "{\"operate\": \"save\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"\"},"
            + "{\"operate\": \"save\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"FC[绝对值](1, 2)\"},"
            + "{\"operate\": \"save\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"SL[海外津贴] * 2\"},"
            + "{\"operate\": \"save\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"(SL[基本工资] + 1 那么\"},"
            + "{\"operate\": \"save\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"FC[绝对值]( , )\"}]";
        String out = run(setting(SUPER, PARAMS, steps));
        assertTrue(out.contains("error: 公式中的SL[不存在]不存在或不可用"), out);
        assertTrue(out.contains("error: 没有维护公式配置"), out);
        assertTrue(out.contains("error: 函数绝对值需要1个参数，公式中为2个"), out);
        assertTrue(out.contains("error: 公式中的SL[海外津贴]不存在或不可用"), out);
        // Positions are 1-based and count spaces: in "(SL[基本工资] + 1 那么" the parenthesis is 1, the
        // bracketed item ends at 9, and after three spaces and "+1" the keyword starts at 15.
        assertTrue(out.contains("error: 公式第15个字符处应为“)”，实际为“那么”"), out);
        // In "FC[绝对值]( , )" the bracketed name fills 1 to 7, the parenthesis is 8, the space 9 and
        // the comma 10, where an operand was needed.
        assertTrue(out.contains("error: 公式第10个字符处应为数值、项目或函数，实际为“,”"), out);
        assertFalse(out.contains("operation save: success"), out);
        // None of the failed rounds changed the stored expression.
        assertEquals("SL[基本工资] / 21.75 * BS[加班时数]", row("hsas_formula", 21L).getString("originalexp"));

        // without the modify permission on the formula base a formula opened for change cannot be saved
        String user = "\"user\": {\"id\": 1002, \"name\": \"Bob\", \"superUser\": false, \"orgs\": [100]}";
        out = run(setting(user, PARAMS, "[{\"operate\": \"save\"}]"));
        assertTrue(out.contains("error: 无“save”的权限，请联系管理员。") && out.contains("operation save cancelled"), out);
        // The permission check runs before the editor is asked for its text, so no getValue
        // request appears.
        assertFalse(out.contains("method=getValue"), out);
        out = run(setting(user, "{\"formulabaseId\": \"11\", \"isNewAddFlag\": true}", "[{\"operate\": \"save\"}]"));
        // Opened as a new formula, the same user gets past the modify check and the page goes on
        // to request the editor's text.
        assertTrue(out.contains("method=getValue"), out);
    }

    @Test
    void formatPreviewAndExample() {
        // Formats a two-branch condition, then opens the preview and the example page, closing
        // each. The final close makes the page request the editor's text again. A customEvent
        // without text answers with the editor's current content.
        String out = run(setting(SUPER, PARAMS, "[{\"operate\": \"formulaformat\"},"
            + "{\"customEvent\": \"formulaeditor\", \"text\": \"如果 SL[基本工资]>5000 并且 BC[性别]=\\\"女\\\" 那么 结果=1+2*(3-SL[岗位工资]) 否则如果 SL[基本工资]>3000 那么 结果=FC[绝对值](-1) 否则 结果=0\"},"
            + "{\"operate\": \"formulapreview\"}, {\"customEvent\": \"formulaeditor\"}, {\"close\": true},"
            + "{\"operate\": \"showformula\"}, {\"close\": true}, {\"close\": true}, {\"customEvent\": \"formulaeditor\"}]"));
        // Formatting puts a space around each operator and comparison, moves each assignment to
        // its own four-space-indented line, and starts each else-if or else branch on a new line.
        String formatted = "如果 SL[基本工资] > 5000 并且 BC[性别] = \"女\" 那么\n    结果 = 1 + 2 * (3 - SL[岗位工资])\n"
            + "否则如果 SL[基本工资] > 3000 那么\n    结果 = FC[绝对值](-1)\n否则\n    结果 = 0";
        assertTrue(out.contains("formulaeditor: setData {method=setValue, value=" + formatted + "}\nsuccess: 格式标准化成功"), out);
        // the preview shows the editor's text, read-only, under the setting page's editor key
        String key = out.substring(out.indexOf("{key=") + 5, out.indexOf(", value="));
        assertTrue(out.contains("showForm hsas_formulapreview Modal {content=" + formatted + "}"), out);
        assertTrue(out.contains("formulaexample: setData {key=" + key + ", method=setValue, readOnly=true, value=" + formatted + "}"), out);
        // The example page opens in a new main tab with its own fixed sample formula, not the
        // editor's text.
        assertTrue(out.contains("showForm hsas_formulaexamplepage MainNewTabPage {content=如果 SL[基本工资] > 5000 那么 结果 = 1 否则 结果 = 0}"), out);
        // closing asks the editor for its text first, then closes
        assertTrue(out.endsWith("formulaeditor: setData {method=getValue}\nclose hsas_formula\noperation close: success count=1 ids=[21]"), out);

        out = run(setting(SUPER, PARAMS, "[{\"operate\": \"formulaformat\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"1 + \\\"abc\"}]"));
        // An unclosed quote is reported at its own position: in 1 + "abc the quote is the fifth
        // character.
        assertTrue(out.contains("error: 公式第5个字符起的文本缺少结束的引号"), out);
    }

    @Test
    void switchFormulaBase() {
        // A non-super user with a single permission entry and org 100.
        String user = "\"user\": {\"id\": 1002, \"name\": \"Bob\", \"superUser\": false, \"perms\": [\"4715a0df000000ac\"], \"orgs\": [100]}";
        // The formula base is switched three times. First the editor reports changed text and the
        // user answers Cancel. Next it reports no text and the user answers Yes. Last it reports
        // the stored expression, so nothing has changed.
        String out = run(setting(user, PARAMS, "["
            + "{\"f7\": \"formulabase\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"SL[岗位工资]\"},"
            + "{\"setValue\": \"formulabase\", \"value\": 4000000000012}, {\"confirm\": \"formulaBaseConfirmFlag\", \"result\": \"Cancel\"},"
            + "{\"f7\": \"formulabase\"}, {\"customEvent\": \"formulaeditor\"},"
            + "{\"setValue\": \"formulabase\", \"value\": 4000000000012}, {\"confirm\": \"formulaBaseConfirmFlag\", \"result\": \"Yes\"},"
            + "{\"f7\": \"formulabase\"}, {\"customEvent\": \"formulaeditor\", \"text\": \"SL[基本工资] / 21.75 * BS[加班时数]\"},"
            + "{\"setValue\": \"formulabase\", \"value\": 11}]"));
        // the picker: audited bases, and created or submitted ones of a permitted org
        assertTrue(out.contains("f7 formulabase rows [11, 4000000000012, 13]"), out);
        // Changed editor text makes the switch ask for confirmation.
        assertTrue(out.contains("confirm formulaBaseConfirmFlag: 检测到您有更改内容，是否不保存直接切换公式？"), out);
        // Position of the first reload on the new base; the checks below are measured from it.
        int first = out.indexOf("showForm hsas_formula InCurrentForm {formulabaseId=4000000000012}");
        // Cancel puts base 11 back without asking again; Yes switches; unchanged text switches without asking
        assertTrue(first > out.lastIndexOf("confirm formulaBaseConfirmFlag"), out);
        // A later reload goes back to base 11.
        assertTrue(out.indexOf("showForm hsas_formula InCurrentForm {formulabaseId=11", first) > first, out);
        // Exactly two confirmations, one for the Cancel round and one for the Yes round. The last
        // switch has unchanged text, so it asks nothing.
        assertEquals(2, out.split("confirm formulaBaseConfirmFlag", -1).length - 1, out);
    }

    @Test
    void confirmChangeOfAnAuditedFormulaAndTheHistoryPermissions() {
        // Marks formula 21 as audited by editing the built scenario text. This only works while
        // the seed data holds that exact id, number and status fragment.
        String audited = setting(SUPER, PARAMS, "[{\"operate\": \"donothing_confirmchange\"},"
            + "{\"customEvent\": \"formulaeditor\", \"text\": \"SL[基本工资] * 3 + SD[计薪天数]\"}]")
            .replace("\"id\": 21, \"number\": \"F001\", \"status\": \"A\"", "\"id\": 21, \"number\": \"F001\", \"status\": \"C\"");
        String out = run(audited);
        // An audited formula opens in a read-only editor.
        assertTrue(out.contains("readOnly=true, value=SL[基本工资] / 21.75 * BS[加班时数]}"), out);
        // After confirm change succeeds the editor goes read-only again.
        assertTrue(out.contains("operation donothing_confirmchange: success count=1 ids=[21]\nformulaeditor: setData {method=setReadOnly, readOnly=true}"), out);
        // Confirm change parses the new text and replaces the stored script and the day-item
        // dependency.
        assertEquals("result = data.get(\"SI_JBGZ\") * 3 + data.get(\"SD_JXTS\");", row("hsas_formula", 21L).getString("executeexp"));
        assertEquals("SD_JXTS", row("hsas_formula", 21L).getString("dependonsditem"));

        // on the formula history each of its operations needs its own permission
        String user = "\"user\": {\"id\": 1002, \"name\": \"Bob\", \"superUser\": false, \"perms\": [\"0=KX5+QVF5+R\"], \"orgs\": [100]}";
        // Prepends a history record 21 and opens the page on the hsas_formulahis entity. Both are
        // done by editing the built scenario text, so the seed's formula array and the formId
        // fragment must match these strings exactly.
        String his = setting(user, PARAMS, "[{\"operate\": \"donothing_confirmchange\"}, {\"operate\": \"delete\"}, {\"operate\": \"donothing_abandon\"},"
            + "{\"operate\": \"save\"}]").replace("\"hsas_formula\": [", "\"hsas_formulahis\": [{\"id\": 21, \"number\": \"F001\", \"status\": \"A\","
            + " \"formulabase\": {\"id\": 11, \"name\": \"加班费公式\", \"areatype\": \"1\"}, \"originalexp\": \"SL[基本工资]\"}], \"hsas_formula\": [")
            .replace("\"formId\": \"hsas_formula\", ", "\"formId\": \"hsas_formula\", \"entity\": \"hsas_formulahis\", ");
        out = run(his);
        assertTrue(out.contains("error: 您没有业务对象[计算公式历史]的[确认变更]操作的功能权限\noperation donothing_confirmchange cancelled"), out);
        assertTrue(out.contains("error: 您没有业务对象[计算公式历史]的[删除]操作的功能权限\noperation delete cancelled"), out);
        assertTrue(out.contains("error: 您没有业务对象[计算公式历史]的[废弃]操作的功能权限\noperation donothing_abandon cancelled"), out);
        // On the history entity, save gets past the permission check and reaches the editor text
        // request.
        assertTrue(out.contains("formulaeditor: setData {method=getValue}\noperation save cancelled"), out);
    }
}
