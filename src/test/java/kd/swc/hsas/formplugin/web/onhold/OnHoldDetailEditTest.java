/*
 * Opens the detail page of one on-hold bill and runs a modify-and-save flow on it. The checks
 * cover button and field states, the saved remark, the view-permission refusal, a hold added from
 * the page, and the currency-formatted amount. The run helper seeds two bills and opens bill 1 of
 * person 71. It always ends with a save answered Yes, so every caller's steps come before that
 * save.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class OnHoldDetailEditTest {

    /**
     * Puts the detail form into edit mode and changes the remark. It ends with ', ' because run
     * appends the save steps right after it.
     */
    private static final String MODIFY = "{'operate': 'donothing_modify'}, {'setValue': 'remark', 'value': 'checked'}, ";

    /**
     * The superUser flag alone decides whether the user passes the view-permission check. Bill 2
     * belongs to another person and is there so the tests can check that it stays as it is.
     */
    private static String run(boolean superUser, String steps) {
        return String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': " + superUser + "}, 'data': {"
            + " 'hsas_person': [{'id': 71, 'name': 'Ann'}], 'hsbs_salaryitem': [{'id': 502, 'name': 'Net', 'scale': 2}],"
            + " 'hsas_onholdbill': [{'id': 1, 'billstatus': 'A', 'status': '1', 'person': {'id': 71, 'name': 'Ann'}, 'caltableid': 11,"
            + "   'caltask': {'id': 5, 'payrolldate': '2026-05-31'}, 'payoutitem': {'id': 502}, 'calamount': 6300, 'oriamount': 900,"
            + "   'calcurrency': {'id': 1, 'sign': '¥'}, 'oricurrency': {'id': 2, 'sign': '$'}, 'phoneno': '138', 'attachment': [{'fbasedataid_id': 801}]},"
            + "  {'id': 2, 'billstatus': 'C', 'status': '1', 'person': {'id': 72, 'name': 'Bob'}, 'salaryfile': {'id': 302}}],"
            + " 'hsas_salaryfile': [{'id': 301, 'number': 'F1', 'person': {'id': 71}, 'enable': '1', 'status': 'C'}]},"
            + " "
            + "'open': {'formId': 'hsas_onholddetail', "
            + "'customParams': {'personId': 71, 'onHoldId': 1, 'phoneNo': 138}},"
            + " 'steps': [" + steps + "{'operate': 'donothing_save'}, {'confirm': 'save_confirm_callback', 'result': 'Yes'}]}"));
    }

    @Test
    void modifiesAndSavesTheRecordShownReadOnlyFirst() {
        String out = run(true, MODIFY);
        // The save and entry buttons are hidden while the record is shown read-only. Modify
        // enables the release date, remark and attachment.
        assertTrue(out.contains("visible save,caltablenewentry,caltabledeleteentry,salaryfilenewentry,salaryfiledeleteentry=false"), out);
        assertTrue(out.contains("enable releasedate,remark,attachment=true"), out);
        assertTrue(out.contains("success: 保存成功"), out);
        assertEquals("checked", Store.byId("hsas_onholdbill", 1L).getString("remark"));
        // The seeded bill 2 is untouched, and saving bill 1 adds no row.
        assertEquals(2, Store.rows("hsas_onholdbill").size());
    }

    /** A bill saved without attachments opens with an empty attachment list. */
    @Test
    void opensABillSavedWithoutAttachments() {
        // Bill 2 has no attachment key at all and no steps run, yet the form still sends an empty
        // attachment list.
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_person': [{'id': 72, 'name': 'Bob'}],"
            + " 'hsas_onholdbill': [{'id': 2, 'billstatus': 'C', 'status': '1', 'person': {'id': 72, 'name': 'Bob'}, 'salaryfile': {'id': 302}}]},"
            + " 'open': {'formId': 'hsas_onholddetail', 'customParams': {'personId': 72, 'onHoldId': 2}}}"));
        assertTrue(out.contains("update attachment=[]"), out);
    }

    @Test
    void refusesAUserWithoutTheViewPermission() {
        // A non-super user is refused with a message about the view permission, and bill 1's
        // remark stays null.
        String out = run(false, MODIFY);
        assertTrue(out.contains("查看操作权限"), out);
        assertEquals(null, Store.byId("hsas_onholdbill", 1L).getString("remark"));
    }

    @Test
    void aHoldAddedOnThePageBelongsToThePersonWithPhoneAndAttachment() {
        // Picks salary file 301 of person 71 and holds it on row 0. The save then stores a third
        // bill.
        run(true, MODIFY + "{'operate': 'donothing_salaryfilenewentry'}, {'returnSelection': [301]},"
            + " {'setValue': 'salaryonholdstatus', 'value': true, 'row': 0}, ");
        // The test takes index 2 as the bill added by this save, after the two seeded rows. Its
        // phone 138 and attachment 801 come from the bill being viewed.
        DynamicObject bill = Store.rows("hsas_onholdbill").get(2);
        assertEquals(71L, bill.getLong("person"));
        assertEquals("138", bill.getString("phoneno"));
        assertEquals(801L, bill.getDynamicObjectCollection("attachment").get(0).getLong("fbasedataid_id"));
    }

    /** A held record shows its amount in the currency the task's display settings choose, with that currency's sign. */
    @Test
    void theHeldAmountShowsWithTheSignOfTheChosenCurrency() {
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {"
            + " 'hsas_person': [{'id': 71, 'name': 'Ann'}], 'hsbs_salaryitem': [{'id': 502, 'name': 'Net', 'scale': 2}],"
            + " 'hsas_displaysetting': [{'id': 1, 'caltask': {'id': 5}, 'operateuser': {'id': 1001}, 'isshowcurrency': true, 'currencytype': 1}],"
            + " 'hsas_onholdbill': [{'id': 1, 'billstatus': 'A', 'status': '1', 'person': {'id': 71, 'name': 'Ann'}, 'caltableid': 11,"
            + "   'caltask': {'id': 5, 'payrolldate': '2026-05-31'}, 'payoutitem': {'id': 502}, 'calamount': 6300, 'oriamount': 900,"
            + "   'calcurrency': {'id': 1, 'sign': '¥'}, 'oricurrency': {'id': 2, 'sign': '$'}}]},"
            + " 'open': {'formId': 'hsas_onholddetail', 'customParams': {'personId': 71, 'onHoldId': 1}}}"));
        DynamicObject model = ((kd.bos.mvc.base.BaseView) host.Session.top()).getModel().getDataEntity();
        // Task 5's setting for user 1001 selects currencytype 1, so 6300 at item 502's scale 2
        // shows as ¥6300.00.
        assertEquals("¥6300.00", model.getDynamicObjectCollection("caltableentry").get(0).getString("caltableamount"), out);
    }
}
