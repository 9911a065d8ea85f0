/*
 * Drives the agency pay-detail list over five details built by detail(). Details 1 and 2 differ in
 * currency. Detail 3 has paystate 5. Detail 4 uses a pay-subject version without cashier
 * integration. Detail 5 belongs to org 20. The first test generates agency-pay bills through the
 * currency confirmation and result form, opens a bill, and generates one more directly. The second
 * moves detail 4 to another version of its pay subject.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** Agency-pay bills from pay details: generation, the cashier-system version switch, viewing the bills. */
class SWCPayDetailAgencyListTest {
    /**
     * Builds one pay-detail row as a JSON fragment. payamount is id times 100, so detail 4 gets
     * 400. agencypaystate and onholdstatus are fixed at '0', and his is inlined as the nested
     * paysubjecthis object.
     */
    private static String detail(int id, int org, int cur, String paystate, String his) {
        return "{'id': " + id + ", 'name': 'D" + id + "', 'org': {'id': " + org + "}, 'paycurrency': {'id': " + cur + "}, 'paystate': '" + paystate + "',"
            + " 'agencypaystate': '0', 'onholdstatus': '0', 'payamount': " + (id * 100) + ", 'paysubjecthis': " + his + "}";
    }

    /**
     * Version 90 (bo 9) carries cashintergration CAS. Version 91 (bo 8) has no such value. Stored
     * version 92 is also bo 8 but with CAS, which makes it the version detail 4 can be moved to.
     */
    private static final String CAS = "{'id': 90, 'bo': 9, 'cashintergration': 'CAS'}";
    private static final String NOCAS = "{'id': 91, 'bo': 8}";
    private static final String DATA = "'user': {'id': 1, 'superUser': true},"
        + " 'data': {'hsas_paydetail': [" + detail(1, 10, 1, "2", CAS) + "," + detail(2, 10, 2, "2", CAS) + "," + detail(3, 10, 1, "5", CAS)
        + "," + detail(4, 10, 1, "2", NOCAS) + "," + detail(5, 20, 1, "2", CAS) + "],"
        + "  'hsbs_paysubjecthis': [{'id': 92, 'bo': 8, 'cashintergration': 'CAS'}]},"
        + " 'open': {'formId': 'hsas_paydetailagency', 'pageId': 'P1'},";
    /**
     * Closes a step object while naming the list form, so steps that follow a modal are sent back
     * to the list.
     */
    private static final String LIST = ", 'form': 'hsas_paydetailagency'}";

    @Test
    void billsAreSplitByCurrencyAfterTheConfirmAndTheResultCountsTheReasons() {
        // Selecting details 1–4 mixes currencies 1 and 2, so a currency confirmation opens first.
        // Returning result true with issplit true generates bills. Closing the result form with
        // showBill, then following the billno link, opens the first bill. Selecting detail 5 alone
        // starts a second generation.
        String out = String.join("\n", Host.run("{" + DATA
            + " 'steps': [{'select': [1, 2, 3, 4]}, {'operate': 'donothing_createagency'},"
            + "  {'closed': 'callbackid_curconfirm', 'returnData': {'result': true, 'issplit': true}" + LIST + ","
            + "  {'closed': 'callbackid_agbcreateresult', 'returnData': {'showBill': true}" + LIST + ", {'hyperLink': 'agencypaybill.billno', 'row': 0" + LIST + ","
            + "  {'select': [5]" + LIST + ", {'operate': 'donothing_createagency'" + LIST + "],"
            + " 'dump': ['hsas_agencypaybill']}"));
        assertTrue(out.contains("showForm hsas_agencycurconfirm Modal {context=检测到符合条件的明细中包含多种收款币别，是否继续？}"), out);
        // Of the 4 details, detail 3 fails for not being unpaid and detail 4 for lacking cashier
        // integration. Details 1 and 2 succeed and, being in different currencies, make 2 bills.
        assertTrue(out.contains("showForm hsas_agbcreateresult Modal {totalCount=4, successCount=2, billCount=2, failCount=2, generateBillNum=0,"
            + " notUnPayNum=1, noCashintergrationNum=1, stopPayNum=0, abandonNum=0}"), out);
        // Either a link caption or a hiddenList entry is accepted as evidence of the bill column.
        assertTrue(out.contains("caption=关联薪资代发单") || out.contains("hiddenList"), out);
        assertTrue(out.contains("showForm hsas_agencypaybill MainNewTabPage {pkId=10000000001}"), out);
        // a single org and currency goes straight to generation
        assertTrue(out.contains("showForm hsas_agbcreateresult Modal {totalCount=1, successCount=1, billCount=1, failCount=0"), out);
        // The currency-1 bill holds only detail 1 with its payamount of 100.
        assertTrue(out.contains("hsas_agencypaybill{id=10000000001, billno=AGB-10000000001, billstatus=A, org=org{id=10}, paycurrency=paycurrency{id=1},"
            + " entryentity=[entryentity{paydetail=1, payamount=100"), out);
        // The currency-2 bill holds detail 2 with payamount 200.
        assertTrue(out.contains("hsas_agencypaybill{id=10000000003, billno=AGB-10000000003, billstatus=A, org=org{id=10}, paycurrency=paycurrency{id=2},"
            + " entryentity=[entryentity{paydetail=2, payamount=200"), out);
        // Detail 5's bill is created for org 20.
        assertTrue(out.contains("org=org{id=20}"), out);
    }

    @Test
    void detailsWithoutCashierMoveToTheReselectedVersion() {
        // Selecting detail 4 and running modifycas opens the version reselect form. Picking
        // version 92 on row 0 and clicking OK rewrites the detail. Detail 1 is then selected and
        // the same operation is run again.
        String out = String.join("\n", Host.run("{" + DATA
            + " 'steps': [{'select': [4]}, {'operate': 'donothing_modifycas'}, {'setValue': 'paysubjecthis', 'value': 92, 'row': 0}, {'click': 'btnok'},"
            + "  {'select': [1]" + LIST + ", {'operate': 'donothing_modifycas'" + LIST + "],"
            + " 'dump': ['hsas_paydetail']}"));
        // The form receives pageId P1 and detail 4's pay subject bo 8, passed as a string.
        assertTrue(out.contains("showForm hsas_reselectpaysubjectv Modal {pageId=P1, paySubjectIdSet=[\"8\"]}"), out);
        assertTrue(out.contains("success: 设置出纳系统成功"), out);
        // Detail 4 now references version 92, while its other fields are unchanged.
        assertTrue(out.contains("hsas_paydetail{id=4, name=D4, org=org{id=10}, paycurrency=paycurrency{id=1}, paystate=2, agencypaystate=0,"
            + " onholdstatus=0, payamount=400, paysubjecthis=hsbs_paysubjecthis{id=92, bo=8, cashintergration=CAS}}"), out);
    }
}
