/*
 * Drives the calculation-rule edit form through Host.run with a scripted list of steps, then
 * asserts on the text log it returns. Both tests share DATA: a super user, three salary items and
 * two calc-item groups, with a new rule form opened. Items 1 and 2 carry the AMOUNT datatype and
 * item 3 has a different one. Group 50 holds items 1 and 3, and group 51 has no entries. The first
 * test builds a rule, then saves and audits it through a confirmation. The second deletes a group
 * row and checks what goes with it.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class CalRuleEditTest {
    /**
     * Datatype fragment shared by items 1 and 2. The F7 assertion shows that only items carrying
     * it are offered for totalsalary.
     */
    private static final String AMOUNT = "'datatype': {'id': 1020, 'number': '1020_S'}";
    /**
     * DATA has no opening brace and ends with a comma, so each test prepends "{" and appends its
     * own 'steps' and 'dump' keys before closing the object.
     */
    static final String DATA = "'user': {'id': 1, 'superUser': true},"
        + " 'data': {'hsbs_salaryitem': ["
        + "   {'id': 1, 'name': 'Base', 'number': 'S1', 'uniquecode': 'SI1', 'taxtag': '', 'ispayoutitem': '0', " + AMOUNT + ","
        + "    'salaryitemtype': {'id': 7}, 'enable': '1', 'status': 'C', 'areatype': '1'},"
        + "   {'id': 2, 'name': 'Net', 'number': 'S2', 'uniquecode': 'SI2', 'taxtag': '', 'ispayoutitem': '0', " + AMOUNT + ","
        + "    'salaryitemtype': {'id': 7}, 'enable': '1', 'status': 'C', 'areatype': '1'},"
        + "   {'id': 3, 'name': 'Days', 'number': 'S3', 'uniquecode': 'SI3', 'taxtag': '', 'ispayoutitem': '0',"
        + "    'datatype': {'id': 1010, 'number': '1010_S'}, 'salaryitemtype': {'id': 8}, 'enable': '1', 'status': 'C', 'areatype': '1'}],"
        + "  'hsas_calitemgroup': [{'id': 50, 'name': 'G', 'number': 'G', 'enable': '1', 'status': 'C', 'areatype': '1',"
        + "    'entryentity': [{'salaryitem': {'id': 1, 'name': 'Base', 'taxtag': '', 'ispayoutitem': '0'}},"
        + "     {'salaryitem': {'id': 3, 'name': 'Days', 'taxtag': '', 'ispayoutitem': '0'}}]},"
        + "   {'id': 51, 'name': 'Empty', 'number': 'E', 'enable': '1', 'status': 'C', 'areatype': '1'}]},"
        + " "
        + "'open': {'formId': 'hsas_calrule', 'status': 'ADDNEW', 'values': {'areatype': '1', 'name': 'Rule 1'}"
        + "},";

    @Test
    void aRuleIsBuiltFromGroupsAndItemsAndWarnsAndAsksBeforeAuditingWithoutPayOut() {
        // Step order matters. The first totalsalary F7 runs before any entry exists. Adding groups
        // 50 and 51 brings in items 1 and 3 and rejects the empty group. Adding items 1 and 2 then
        // rejects item 1 as already present. Row 1 is the days item, so ticking it as pay-out
        // fails, and the rule is saved and audited without a pay-out item.
        String out = String.join("\n", Host.run("{" + DATA
            + " 'steps': [{'f7': 'totalsalary'},"
            + "  {'itemClick': 'advcontoolbarap', 'item': 'addcalitemgroup'}, {'returnSelection': [50, 51]},"
            + "  {'itemClick': 'advcontoolbarap', 'item': 'additem'}, {'returnSelection': [1, 2]},"
            + "  {'f7': 'totalsalary'}, {'setValue': 'totalsalary', 'value': 1}, {'setValue': 'netsalary', 'value': 2},"
            + "  {'setValue': 'ispayoutitem', 'value': '1', 'row': 1}, {'operate': 'save'},"
            + "  {'operate': 'audit'}, {'confirm': 'IAMFINE', 'result': 'Yes'}],"
            + " 'dump': ['hsas_calrule', 'hsas_calschemeview']}"));
        // With no entry rows yet, the F7 reports that no amount-type salary item is available.
        assertTrue(out.contains("message: 没有可用的薪酬项目，请先在\"薪酬项目构成及计算公式\"分录列表维护“金额”类型的薪酬项目"), out);
        assertTrue(out.contains("picker hsas_calitemgroup rows [50, 51]"), out);
        // Group 51 has no entryentity, so of 2 groups 1 is added and 1 fails.
        assertTrue(out.contains("showForm hsbp_operationresult Modal {message=共添加2个计算元素组，1个添加成功，1个添加失败,"
            + " failList=[Empty:计算元素组Empty中不存在薪酬项目分录，不能添加]}"), out);
        // Item 1 already came in through group 50, so only item 2 of the 2 selected is added.
        assertTrue(out.contains("showForm hsbp_operationresult Modal {message=共添加2个薪酬项目，1个添加成功，1个添加失败, failList=[Base:已经存在，不能重复添加]}"), out);
        assertTrue(out.contains("picker hsbs_salaryitem rows [2]"), out);
        // only the amount items (not the days item S3), in the set's order
        assertTrue(out.contains("f7 totalsalary hsbs_salaryitem filters [number in [S1, S2]]")
            || out.contains("f7 totalsalary hsbs_salaryitem filters [number in [S2, S1]]"), out);
        // the days item is not an amount: it cannot be the pay-out item
        assertTrue(out.contains("error: 只可将数据类型=金额的薪酬项目设置为实发项目"), out);
        // Save succeeds, but its message warns that there is no pay-out item and that Base and Net
        // have no formula.
        assertTrue(out.contains("operation save: success count=1 ids=[10000000003] message: 当前计算规则无实发项目，无法进行薪资发放，是否继续？"
            + " 总薪资项目（Base）、净薪资项目（Net）未设置计算公式。"), out);
        // Audit first raises the IAMFINE confirmation. The 'Yes' answer in the steps lets it go
        // on.
        assertTrue(out.contains("confirm IAMFINE: 当前计算规则无实发项目，无法进行薪资发放，是否继续？"), out);
        assertTrue(out.contains("operation audit: success count=1 ids=[10000000003]"), out);
        // After audit the rule is in status C, and a system calscheme view is stored that points
        // at the rule. Its first column holds salary item 1.
        assertTrue(out.contains("status=C"), out);
        assertTrue(out.contains("hsas_calschemeview{calrule=hsas_calrule{"), out);
        assertTrue(out.contains("issystem=1, columnentryentity=[columnentryentity{salaryitem=hsbs_salaryitem{id=1"), out);
    }

    @Test
    void deletingAGroupRowDeletesTheWholeGroupAndClearsTheTotal() {
        // The first deleteentry runs with no row selected and only produces a tip. Row 0 comes
        // from group 50. Ticking checkbox11 and confirming removes the whole group and clears
        // totalsalary, which was set to item 1. The later save writes the result to the store.
        String out = String.join("\n", Host.run("{" + DATA
            + " 'steps': [{'itemClick': 'advcontoolbarap', 'item': 'addcalitemgroup'}, {'returnSelection': [50]},"
            + "  {'itemClick': 'advcontoolbarap', 'item': 'additem'}, {'returnSelection': [2]},"
            + "  {'setValue': 'totalsalary', 'value': 1}, {'itemClick': 'advcontoolbarap', 'item': 'deleteentry'},"
            + "  {'selectRows': 'calruleitementry', 'rows': [0]}, {'itemClick': 'advcontoolbarap', 'item': 'deleteentry'},"
            + "  {'setValue': 'checkbox1', 'value': false}, {'setValue': 'checkbox11', 'value': true}, {'click': 'confirm'},"
            + "  {'operate': 'save'}],"
            + " 'dump': ['hsas_calrule']}"));
        assertTrue(out.contains("tip: 请选中一行再进行操作"), out);
        // The selected row belongs to a group, so it is counted as a group warning
        // (groupWarningNum=1) and successNum is 0.
        assertTrue(out.contains("showForm hsas_deleteconfirm Modal {totalCount=1, successNum=0, formulaWarningNum=0, groupWarningNum=1,"
            + " pageFlag=hsas_calrule}"), out);
        // Item 1 left with its group, so the totalsalary field that pointed at it is emptied.
        assertTrue(out.contains("totalsalary=null"), out);
        // Item 2 was added on its own, not through the group, so it stays.
        assertTrue(out.contains("salaryitem=hsbs_salaryitem{id=2, name=Net"), out);
        // Checking only the text after "store hsas_calrule:" tests the stored record, not earlier
        // log lines that still mention group 50.
        assertTrue(!out.substring(out.indexOf("store hsas_calrule:")).contains("calitemgroup=hsas_calitemgroup{id=50"), out);
    }
}
