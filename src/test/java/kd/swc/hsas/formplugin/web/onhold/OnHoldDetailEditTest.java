package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;

class OnHoldDetailEditTest {

    private static String run(boolean superUser) {
        return String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': " + superUser + "}, 'data': {"
            + " 'hsas_person': [{'id': 71, 'name': 'Ann'}], 'hsbs_salaryitem': [{'id': 502, 'name': 'Net', 'scale': 2}],"
            + " 'hsas_onholdbill': [{'id': 1, 'billstatus': 'A', 'status': '1', 'person': {'id': 71, 'name': 'Ann'}, 'caltableid': 11,"
            + "   'caltask': {'id': 5, 'payrolldate': '2026-05-31'}, 'payoutitem': {'id': 502}, 'calamount': 6300, 'oriamount': 900,"
            + "   'calcurrency': {'id': 1, 'sign': '¥'}, 'oricurrency': {'id': 2, 'sign': '$'}, 'phoneno': '138', 'attachment': [{'fbasedataid_id': 801}]},"
            + "  {'id': 2, 'billstatus': 'C', 'status': '1', 'person': {'id': 72, 'name': 'Bob'}, 'salaryfile': {'id': 302}}]},"
            + " "
            + "'open': {'formId': 'hsas_onholddetail', "
            + "'customParams': {'personId': 71, 'onHoldId': 1, 'phoneNo': 138}},"
            + " 'steps': [{'operate': 'donothing_modify'}, {'setValue': 'remark', 'value': 'checked'}, {'operate': 'donothing_save'}]}"));
    }

    @Test
    void modifiesAndSavesTheRecordShownReadOnlyFirst() {
        String out = run(true);
        assertTrue(out.contains("visible save,caltablenewentry,caltabledeleteentry,salaryfilenewentry,salaryfiledeleteentry=false"), out);
        assertTrue(out.contains("enable releasedate,remark,attachment=true"), out);
        assertTrue(out.contains("success: 保存成功"), out);
        assertEquals("checked", Store.byId("hsas_onholdbill", 1L).getString("remark"));
        assertEquals(2, Store.rows("hsas_onholdbill").size());
    }

    @Test
    void refusesAUserWithoutTheViewPermission() {
        String out = run(false);
        assertTrue(out.contains("查看操作权限"), out);
        assertEquals(null, Store.byId("hsas_onholdbill", 1L).getString("remark"));
    }
}
