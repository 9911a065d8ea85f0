/*
 * Opens the pay-setting history list, which holds effective version 91 (data status "1") and
 * lapsed version 92 ("2"), both with bo 21. It then drives edits, cell packing and the file link
 * on that list.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class PaySettingHisViewListTest {
    /**
     * The caption step runs first in every scenario, before the given steps.
     */
    private static String list(String steps) {
        return run("{'user': {'id': 1001, 'name': 'Ann', 'superUser': true}, "
            + "'data': {'hsas_salaryfile': [{'id': 11, 'number': 'SF-001', 'status': 'C', 'person': {'id': 501, 'name': 'Li Lei'}}],"
            + " 'hsas_paysettinghis': ["
            + " {'id': 91, 'bo': 21, 'datastatus': '1', 'salaryfile': {'id': 11, 'number': 'SF-001', 'person': {'id': 501, 'name': 'Li Lei'}},"
            + " 'entryentity': [{'id': 1, 'paytype': '1', 'payrate': 60, 'salaryitemmark': '0'}, {'id': 3, 'paytype': '2', 'payrate': 40, 'salaryitemmark': '1', 'salaryitem': {'id': 7, 'name': 'Bonus'}}]},"
            + " {'id': 92, 'bo': 21, 'datastatus': '2', 'salaryfile': {'id': 11, 'number': 'SF-001', 'person': {'id': 501, 'name': 'Li Lei'}},"
            + " 'entryentity': [{'id': 2, 'paytype': '2', 'payrate': 100}]}]},"
            + " "
            + "'open': {'formId': 'bos_list', 'entity': 'hsas_paysettinghis'"
            + "},"
            + " 'steps': [{'caption': '发薪设置'}, " + steps + "]}");
    }

    /** J26: the effective version opens for edit under a lock; an unchanged save is refused; a change becomes the new effective version and the page reloads on it. */
    @Test
    void editEffectiveVersion() {
        // Saves once unchanged, which is refused, then changes row 0's paytype and saves again.
        String out = list("{'select': [91]}, {'operate': 'donothing_modify'}, {'operate': 'save'},"
            + " {'setValue': 'paytype', 'value': '2', 'row': 0}, {'operate': 'save'}");
        assertTrue(out.contains("showForm hsas_paysettinghis_m Modal {entity=hsas_paysettinghis, salaryfileid=11, personid=501, pkId=91}"), out);
        assertTrue(out.contains("tip: 您当前未做任何修改，保存无效。"), out);
        // The changed save turns 91 into the lapsed version "2" and writes a new version with id
        // 10000000001 as "1", which the modal then reloads.
        assertEquals("2", Store.byId("hsas_paysettinghis", 91L).getString("datastatus"), out);
        assertTrue(out.contains("load hsas_paysettinghis_m pkId=10000000001"), out);
        assertEquals("1", Store.byId("hsas_paysettinghis", 10000000001L).getString("datastatus"), out);
        // No lock-held message appears at any point of the run.
        assertTrue(!out.contains("正在编辑该记录"), out);
    }

    /** J25/J26: lapsed versions cannot be edited; the list shows a version's salary items and links to its file. */
    @Test
    void lapsedVersionItemsAndFileLink() {
        // 92 is lapsed, so modify is refused; the cell and link steps then work on row 0.
        String out = list("{'select': [92]}, {'operate': 'donothing_modify'}, {'packageData': 'dynamictextlistcolumnap', 'row': 0},"
            + " {'hyperLink': 'salaryfile_number', 'row': 0}");
        assertTrue(out.contains("tip: 只有生效中或待生效的数据才能修改。"), out);
        // The two names match version 91's entries: a fixed label for the entry without a salary
        // item (salaryitemmark '0'), and the name Bonus for the entry with salaryitem 7.
        assertTrue(out.contains("cell dynamictextlistcolumnap[0] 实发工资,Bonus"), out);
        // The link opens file 11 with its status C.
        assertTrue(out.contains("showForm hsas_addpersonfile MainNewTabPage {salaryfileid=11, personid=501, status=C}"), out);
    }
}
