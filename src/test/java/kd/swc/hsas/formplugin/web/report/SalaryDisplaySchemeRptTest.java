/*
 * Drives the display scheme form hsas_salaryrptdisplayschm through Host.run. The first test only
 * opens scheme 9 and checks the scheme and column trees. The second edits that scheme, then reads
 * the stored record back through Store.byId to check column order, display names and freeze flags.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class SalaryDisplaySchemeRptTest {

    @Test
    void opensTheUsersSchemesOfTheReportWithTheColumnTree() {
        // Only schemes 9 and 10 match both the report hsas_salarysumrpt and creator 1001; scheme
        // 11 has another creator and scheme 12 another report.
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {"
            + " 'hsbs_salaryitem': [{'id': 501, 'name': 'Base', 'number': 'S1', 'salaryitemtype': {'id': 1, 'name': 'Pay'}, 'datatype': {'showtype': 'amount'}},"
            + "   {'id': 503, 'name': 'Note', 'number': 'S3', 'salaryitemtype': {'id': 2, 'name': 'Info'}, 'datatype': {'showtype': 'text'}}],"
            + " 'hsas_salaryrptdisplayschm': ["
            + "  {'id': 9, 'name': 'Mine', 'reportformid': 'hsas_salarysumrpt', 'defaultscheme': true, 'creator': {'id': 1001},"
            + "   'entryentity': [{'fieldvalue': 'adminorg.name', 'fieldname': 'Dept', 'displayname': 'Dept', 'isdimension': true}]},"
            + "  {'id': 10, 'name': 'Old', 'reportformid': 'hsas_salarysumrpt', 'creator': {'id': 1001}},"
            + "  {'id': 11, 'name': 'Others', 'reportformid': 'hsas_salarysumrpt', 'creator': {'id': 1002}},"
            + "  {'id': 12, 'name': 'Detail', 'reportformid': 'hsas_salarydetailrpt', 'creator': {'id': 1001}}]},"
            + " "
            + "'open': {'formId': 'hsas_salaryrptdisplayschm', 'parameter': 'kd.bos.base.BaseShowParameter',"
            + "  'pkId': 9, 'customParams': {'reportformid': 'hsas_salarysumrpt'}"
            + "}, 'steps': []}"));
        // Only Mine and Old are listed, so both the creator and the report form filter the list.
        assertTrue(out.contains("schmtreeview: nodes [Mine, Old]"), out);
        // The column tree's top level is 汇总维度 (summary dimensions) and 汇总数据 (summary data).
        assertTrue(out.contains("treeviewap: nodes [汇总维度, 汇总数据]"), out);
    }

    @Test
    void savesTheSchemeWithAnAddedItemColumnAFrozenColumnAndAMovedRow() {
        // Scheme 9 starts with two rows: the dimension adminorg.name, flagged here by the string
        // '1', and personnum.
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {"
            + " 'hsbs_salaryitem': [{'id': 501, 'name': 'Base', 'number': 'S1', 'salaryitemtype': {'id': 1, 'name': 'Pay'}, 'datatype': {'showtype': 'amount'}},"
            + "   {'id': 502, 'name': 'Bonus', 'number': 'S2', 'salaryitemtype': {'id': 1, 'name': 'Pay'}, 'datatype': {'showtype': 'amount'}}],"
            + " 'hsas_salaryrptdisplayschm': ["
            + "  {'id': 9, 'name': 'Mine', 'reportformid': 'hsas_salarysumrpt', 'defaultscheme': true, 'creator': {'id': 1001},"
            + "   'entryentity': [{'fieldvalue': 'adminorg.name', 'fieldname': 'Dept', 'displayname': 'Dept', 'isdimension': '1'},"
            + "    {'fieldvalue': 'personnum', 'fieldname': 'Num', 'displayname': 'Num'}]},"
            + "  {'id': 10, 'name': 'Old', 'reportformid': 'hsas_salarysumrpt', 'creator': {'id': 1001}}]},"
            + " "
            + "'open': {'formId': 'hsas_salaryrptdisplayschm', 'parameter': 'kd.bos.base.BaseShowParameter',"
            + "  'pkId': 9, 'customParams': {'reportformid': 'hsas_salarysumrpt'}"
            + "},"
            + " 'steps': [{'checkNodes': 'treeviewap', 'nodes': ['item_502']}, {'operate': 'do_addcolumn'},"
            + "  {'setValue': 'freeze', 'value': true, 'row': 0},"
            + "  {'entryRows': 'entryentity', 'rows': [2]}, {'itemClick': 'advcontoolbarap', 'item': 'lblmoveup'},"
            + "  {'setLocaleValue': 'name', 'value': 'Mine'}, {'operate': 'save'}]}"));
        assertTrue(out.contains("operation save: success"), out);
        DynamicObjectCollection rows = Store.byId("hsas_salaryrptdisplayschm", 9L).getDynamicObjectCollection("entryentity");
        // Trace: the added item_502 lands at row 2, giving [adminorg.name, personnum, item_502].
        // Moving row 2 up swaps rows 1 and 2 into this order. Had it landed at row 1, the move
        // would leave personnum in the middle.
        assertEquals("[adminorg.name, item_502, personnum]",
            rows.stream().map(r -> r.getString("fieldvalue")).collect(Collectors.toList()).toString(), out);
        DynamicObject bonus = rows.get(1);
        // The added column takes the salary item's name as its display name.
        assertEquals("Bonus", bonus.getString("displayname"), out);
        // Row 0 was frozen before the move, and the move only swapped rows 1 and 2, so the flag
        // stays on the first row.
        assertEquals("[true, false, false]", rows.stream().map(r -> r.getBoolean("freeze")).collect(Collectors.toList()).toString(), out);
    }
}
