/*
 * Opens the on-hold bill list over three seeded bills and drives its toolbar and row actions:
 * filtering by granted admin org, the held-amount display, release and stop-pay with confirms,
 * upload and download of attachments, the person link, the message-config button and resending
 * notices. Every test starts from the shared DATA prefix, which stops inside the steps array, and
 * appends its own steps.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;

class OnHoldBillListTest {

    /**
     * Bill 1 is in status '1' in task 5, which has a display setting for user 1001. Bill 2 is in
     * status '2' in task 6, which has no setting. Bill 3 has no amounts or currencies. The only
     * seeded attachment belongs to bill 2. The string ends open inside 'steps', so a caller must
     * append the steps and then ']}'.
     */
    private static final String DATA = "{'user': {'id': 1001, 'superUser': true}, 'data': {"
        + " 'hsas_displaysetting': [{'id': 1, 'caltask': {'id': 5}, 'operateuser': {'id': 1001}, 'isshowcurrency': true, 'currencytype': 1}],"
        + " 'hsas_onholdattachment': [{'id': 8, 'bill': 2, 'name': 'a.pdf', 'url': 'http://files/a.pdf'}],"
        + " 'hsas_onholdbill': ["
        + "  {'id': 1, 'billno': 'B1', 'status': '1', 'billstatus': 'C', 'person': {'id': 71, 'name': 'Ann'}, 'caltask': {'id': 5},"
        + "   'payoutitem': {'id': 502}, 'oriamount': 900.456, 'calamount': 6300.4,"
        + "   'oricurrency': {'id': 2, 'amtprecision': 2, 'sign': '$'}, 'calcurrency': {'id': 1, 'amtprecision': 2, 'sign': '¥'}},"
        + "  {'id': 2, 'billno': 'B2', 'status': '2', 'billstatus': 'C', 'person': {'id': 72, 'name': 'Bob'}, 'caltask': {'id': 6},"
        + "   'payoutitem': {'id': 502}, 'oriamount': 100, 'calamount': 700,"
        + "   'oricurrency': {'id': 2, 'amtprecision': 1, 'sign': '$'}, 'calcurrency': {'id': 1, 'amtprecision': 2, 'sign': '¥'}},"
        + "  {'id': 3, 'billno': 'B3', 'status': '1', 'billstatus': 'C', 'person': {'id': 73, 'name': 'Cid'}, 'caltask': {'id': 5}}]},"
        + " "
        + "'open': {'formId': 'bos_list', 'entity': 'hsas_onholdbill'},"
        + " 'steps': [";

    /**
     * Appends the steps, then closes the steps array and the scenario object.
     */
    private static String run(String steps) {
        return String.join("\n", Host.run(DATA + steps + "]}"));
    }

    @Test
    void aUserSeesOnlyTheBillsOfTheAdminOrgsGrantedToHim() {
        // Makes the user a non-super user with admin org 21 and the listed permission item. Bill 1
        // is put in org 21, bill 2 in org 22, and bill 3 gets no org. Only bill 1 may then appear.
        String out = String.join("\n", Host.run(DATA.replace("'superUser': true}", "'superUser': false, 'adminOrgs': [21], 'perms': ['47150e89000000ac']}")
            .replace("'billno': 'B1',", "'billno': 'B1', 'adminorg': {'id': 21},").replace("'billno': 'B2',", "'billno': 'B2', 'adminorg': {'id': 22},") + "]}"));
        assertTrue(out.contains("list hsas_onholdbill: 1 rows\n  {id=1,"), out);
    }

    @Test
    void showsTheHeldAmountInTheDisplayedCurrencyInTheBillNumberColumn() {
        String out = run("");
        // Task 5's setting shows currency with currencytype 1, so bill 1 shows calamount 6300.4 at
        // its 2-decimal precision with the ¥ sign. Bill 2's task has no setting, so it shows
        // oriamount 100 at its currency's 1 decimal, as 100.0, with no sign. Bill 3 shows an empty
        // value.
        assertTrue(out.contains("{id=1, billno=¥6300.40,"), out);
        assertTrue(out.contains("{id=2, billno=100.0,"), out);
        assertTrue(out.contains("{id=3, billno=,"), out);
    }

    @Test
    void releasesAfterTheConfirmAndReportsABillThatCannotStopPay() { // the release item runs its operation
        // Bills 1 and 3 are in status '1'. After the confirm they are released and move to '3'.
        // Bill 2, in status '2', is refused for stop-pay with an error naming its person, and
        // keeps status '2'.
        String out = run("{'select': [1, 3]}, {'itemClick': 'toolbar', 'item': 'donothing_release'}, {'confirm': 'donothing_release', 'result': 'Yes'},"
            + " {'select': [2]}, {'operate': 'donothing_stoppay'}, {'confirm': 'donothing_stoppay', 'result': 'Yes'}");
        assertTrue(out.contains("confirm donothing_release: 确认对选中的2条停缓发记录解薪？"), out);
        assertTrue(out.contains("success: 解薪成功"), out);
        assertEquals("3", Store.byId("hsas_onholdbill", 1L).getString("status"));
        assertEquals("3", Store.byId("hsas_onholdbill", 3L).getString("status"));
        assertTrue(out.contains("error: Bob：只有已生效的缓发记录才能解薪或终止发放。"), out);
        assertEquals("2", Store.byId("hsas_onholdbill", 2L).getString("status"));
    }

    @Test
    void uploadsToOneSelectedBillAndDownloadsItsFiles() {
        // The first upload has nothing selected and is refused. The second attaches c.pdf to bill
        // 1. Downloading bill 1 gives an attachment link with the '/' of its url percent-encoded.
        // Bill 2 downloads its seeded file, and bill 3 reports that it has no attachment.
        String out = run("{'toolbarUpload': 'toolbarap', 'files': [{'name': 'x.pdf', 'url': 'x.pdf'}]},"
            + " {'select': [1]}, {'toolbarUpload': 'toolbarap', 'files': [{'name': 'c.pdf', 'url': 'tmp/c.pdf'}]},"
            + " {'operate': 'donothing_download'}, {'select': [2]}, {'operate': 'donothing_download'}, {'select': [3]}, {'operate': 'donothing_download'}");
        assertTrue(out.contains("error: 请选择要执行的数据。"), out);
        assertTrue(out.contains("success: 上传成功"), out);
        assertEquals(1L, Store.rows("hsas_onholdattachment").stream().filter(r -> r.getLong("bill") == 1L).count());
        assertTrue(out.contains("download attachment:tmp%2Fc.pdf"), out);
        assertTrue(out.contains("download http://files/a.pdf"), out);
        assertTrue(out.contains("error: 无附件信息。"), out);
    }

    @Test
    void personLinkOpensTheDetailTabOfTheBill() {
        // Row 1 is the second list row, bill 2 of person 72. The link opens that bill's detail in
        // a new tab.
        String out = run("{'hyperLink': 'person_empnumber', 'row': 1}");
        assertTrue(out.contains("showForm hsas_onholddetail MainNewTabPage {personId=72, onHoldId=2"), out);
    }

    @Test
    void messageConfigButtonOpensTheOnHoldMessageSettingsList() {
        // Opens the hsbs_onholdmsgcfg list in a new main tab.
        String out = run("{'select': [1]}, {'operate': 'donothing_skiptomsgcfg'}");
        assertTrue(out.contains("showForm bos_list MainNewTabPage"), out);
        assertTrue(out.contains("list hsbs_onholdmsgcfg"), out);
    }

    @Test
    void resendSendsOneMessageToEachPersonOfTheSelectedBills() {
        // One message goes to the person of each selected bill, in selection order, and the
        // operation then reports 2 successes. Bill 2's status '2' does not keep it out.
        String out = run("{'select': [1, 2]}, {'operate': 'donothing_resendmsg'}");
        assertTrue(out.contains("message hsas_onholdbill to [71]: 停缓发通知 / Ann，您有停缓发记录：B1。\n"
            + "message hsas_onholdbill to [72]: 停缓发通知 / Bob，您有停缓发记录：B2。\noperation donothing_resendmsg: success count=2"), out);
    }
}
