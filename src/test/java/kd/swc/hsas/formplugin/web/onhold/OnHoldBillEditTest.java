/*
 * Runs the on-hold bill edit form end to end. Persons are added twice, a calculation result is
 * picked to hold, a remark is set, and the bill is saved through its confirm prompt. The saved
 * bill is then read back from the store. The assertions cover the add-person summary, the preview
 * of the first added person, the confirm that lists the salary file, the save tip, and the stored
 * amount, phone and remark.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class OnHoldBillEditTest {

    @Test
    void addsPersonsWithSalaryFilesHoldsAPickedResultAndSavesIt() {
        // Person 73 has no salary file and person 71 was already added by the first pick, so the
        // second pick of three gives one success (72) and two failures. Result 11 belongs to
        // person 71, and its task's rule 40 names item 502 as net salary. That item's
        // calamountvalue of 6300 becomes the held amount.
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {"
            + " 'hsas_person': [{'id': 71, 'name': 'Ann', 'empnumber': 'E1', 'enable': '1', 'status': 'C', 'personalinfo': {'id': 81, 'phone': '138'}},"
            + "   {'id': 72, 'name': 'Bob', 'empnumber': 'E2', 'enable': '1', 'status': 'C', 'personalinfo': {'id': 82, 'phone': '139'}}, {'id': 73, 'name': 'Cid', 'empnumber': 'E3', 'enable': '1', 'status': 'C'}],"
            + " 'hsas_salaryfile': [{'id': 301, 'number': 'F1', 'person': {'id': 71}, 'enable': '1', 'status': 'C'},"
            + "   {'id': 302, 'number': 'F2', 'person': {'id': 72}, 'enable': '1', 'status': 'C'}],"
            + " 'hsas_calrule': [{'id': 40, 'netsalary': {'id': 502, 'name': 'Net'}}], 'hsbs_salaryitem': [{'id': 502, 'name': 'Net', 'scale': 2}],"
            + " 'hsas_caltable': [{'id': 11, 'calmainid': 0, 'person': {'id': 71}, 'salaryfile': {'id': 301, 'number': 'F1'}, 'calcurrency': {'id': 1, 'sign': '¥'},"
            + "   'caltask': {'id': 5, 'name': 'May', 'number': 'T5', 'calrulev': {'id': 40}, 'payrolldate': '2026-05-31', 'calcount': 1},"
            + "   'hsas_caltableentry': [{'salaryitem': {'id': 502}, 'calamountvalue': 6300, 'oriamountvalue': 900}]}]},"
            + " "
            + "'open': {'formId': 'hsas_onholdbill'},"
            + " 'steps': [{'operate': 'donothing_addperson'}, {'returnSelection': [71]}, {'operate': 'donothing_addperson'}, {'returnSelection': [72, 71, 73]},"
            + "  {'operate': 'donothing_calnewentry'}, {'returnSelection': [11]}, {'setValue': 'remark', 'value': 'audit'}, {'operate': 'donothing_save'},"
            + "  {'confirm': 'save_confirm_callback', 'result': 'Yes'}]}"));
        assertTrue(out.contains("message=共选择3条记录，1条成功，2条失败。, failList=[Cid（E3），无个人发薪档案。, Ann（E1）已存在，请勿重复添加。]"), out);
        // The preview opens for person 71, the first person added.
        assertTrue(out.contains("showForm hsas_onholdpersonpreview InContainer {personid=71}"), out);
        assertTrue(out.contains("confirm save_confirm_callback: 存在未停缓发的核算任务/发薪档案，确认是否继续？ F1"), out);
        assertTrue(out.contains("success: 保存成功1条停缓发记录。"), out);
        List<DynamicObject> bills = Store.rows("hsas_onholdbill");
        assertEquals(1, bills.size());
        // Only one bill is stored, the one for result 11, even though two persons were added.
        assertEquals(11L, bills.get(0).getLong("caltableid"));
        // compareTo ignores scale, so a stored 6300.00 still compares equal to 6300.
        assertEquals(0, new BigDecimal("6300").compareTo(bills.get(0).getBigDecimal("calamount")));
        assertEquals("138", bills.get(0).getString("phoneno")); // Ann's, taken by the first add
        assertEquals("audit", bills.get(0).getString("remark"));
    }
}
