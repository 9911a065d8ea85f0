/*
 * Tests the allocation bill list, a bos_list over hsas_allotbill; open() adds the shared user and
 * data and the given steps. The tests cover the per-currency amount column and the voucher-status
 * column, the unsubmit operation that deletes a bill's vouchers and reports results per bill, and
 * the jump to the selected bills' details.
 */
package kd.swc.hsas.formplugin.web.costallot;

import static kd.swc.hsas.formplugin.web.costallot.CostAllotScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AllotBillListTest {

    static String open(String steps) {
        return "{" + USER + ", " + DATA + ", "
            + ""
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_allotbill'" + "}, 'steps': " + steps + "}";
    }

    @Test
    void totalsByCurrencyAndVoucherStatus() {
        String out = run(open("[]"));
        // Bill 701's amounts add up to ¥2500.5 for CNY and $20 for USD, and bill 702's to ¥300.
        // Bill 703 has no entries and shows "--".
        assertTrue(out.contains("billno=FTFP001") && out.contains("amountsum=¥2500.5 ; $20 "), out);
        assertTrue(out.contains("amountsum=¥300 "), out);
        assertTrue(out.contains("amountsum=--"), out);
        // The three bills cover the three voucher cases: voucher 801 in status A, voucher 802 in
        // status E, and no voucher for 703.
        assertTrue(out.contains("finaccountstatus=暂存") && out.contains("finaccountstatus=已过账") && out.contains("finaccountstatus=未生成"), out);
    }

    @Test
    void revokeFinanceSubmissionDeletesVouchersAndReportsByBill() {
        // Of bills 701, 702 and 703, only 701 passes. Bill 703 was never submitted, and 702's
        // voucher is in status E. Voucher 801 is removed and bill 701 goes back to A, while
        // voucher 802 and bill 702 are left as they were. The summary is shown and the list
        // operation itself ends as cancelled.
        String out = run(open("[{'select': [701, 702, 703]}, {'operate': 'donothing_unsubmit'}]"));
        assertTrue(out.contains("operation donothing_unsubmit cancelled"), out);
        assertTrue(out.contains("共选择3条记录，成功1条，失败2条。"), out);
        assertTrue(out.contains("FTFP003：分配单未提交财务，不能撤销"), out);
        assertTrue(out.contains("FTFP002：凭证V002已审核或已过账，不能删除"), out);
        assertNull(row("gl_voucher", 801));
        assertEquals("E", row("gl_voucher", 802).getString("billstatus"));
        assertEquals("A", row("hsas_allotbill", 701).getString("financingstatus"));
        assertEquals("B", row("hsas_allotbill", 702).getString("financingstatus"));

        // a bill without vouchers is simply unsubmitted
        out = run(open("[{'select': [703]}, {'operate': 'donothing_unsubmit'}]"));
        // The success report names only id 703.
        assertTrue(out.contains("operation donothing_unsubmit: success count=1 ids=[703]"), out);
    }

    @Test
    void detailsOfTheSelectedBills() {
        String out = run(open("[{'select': [701]}, {'operate': 'donothing_checkallotdetail'}]"));
        // The detail list is opened with the bill number FTFP001 and the allotbillStatus value as
        // parameters.
        assertTrue(out.contains("showForm bos_list MainNewTabPage {allotBillNo=[FTFP001], allotbillStatus=allotbill}"), out);
        // the detail list opens on the bill's details only
        assertTrue(out.contains("list hsas_allotdetail: 1 rows") && out.contains("name=赵六"), out);
    }
}
