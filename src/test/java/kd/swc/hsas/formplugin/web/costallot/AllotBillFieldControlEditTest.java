/*
 * Tests the cost allocation bill card (hsas_allotbill) opened in VIEW status on a bill from
 * CostAllotScenario. The tests cover its status labels, QR code, per-currency totals, button
 * states, embedded entry list and the revoke (deletevoucher) operation. open() adds the shared
 * user and data, turns packageData on and inserts the bill id and a JSON array of steps. Each test
 * runs the result and checks the output text or the stored bill rows.
 */
package kd.swc.hsas.formplugin.web.costallot;

import static kd.swc.hsas.formplugin.web.costallot.CostAllotScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AllotBillFieldControlEditTest {

    static String open(long pk, String steps) {
        // steps must be a complete JSON array literal, such as "[]" or "[{'operate':
        // 'deletevoucher'}]".
        return "{" + USER + ", " + DATA + ", 'packageData': true, "
            + ""
            + " 'open': {'formId': 'hsas_allotbill', 'status': 'VIEW', 'pkId': " + pk + "}, 'steps': " + steps + "}";
    }

    @Test
    void cardShowsStatusVoucherTotalsAndItsEntryList() {
        String out = run(open(701, "[]"));
        assertTrue(out.contains("metadata financinglbl {key=financinglbl, text=已提交"), out);
        assertTrue(out.contains("metadata accountlbl {key=accountlbl, text=暂存"), out);
        assertTrue(out.contains("qrcodeap: url FTFP001"), out);
        // Bill 701's CNY sub-entries 1000 and 1500.5 add up to 2500.5, and its single USD
        // sub-entry gives 20. Each currency gets its own label, prefixed with that currency's
        // sign.
        assertTrue(out.contains("calamountlabel1-¥: text ¥2,500.5 ; "), out);
        assertTrue(out.contains("calamountlabel2-$: text $20"), out);
        // Bill 701 has financingstatus B. The card is expected to disable submit and enable
        // voucher deletion.
        assertTrue(out.contains("enable bar_submit=false") && out.contains("enable deletevoucher=true"), out);
        // the embedded list holds this bill's entries, amounts at their currency's precision, empty columns hidden
        assertTrue(out.contains("list hsas_allotbillentry: 1 rows"), out);
        // Entry amounts follow their currency's precision of 2: the USD 20.456 is shown as 20.46
        // and the CNY 1000 as 1000.00.
        assertTrue(out.contains("cell 7011 entryentity.calamount = 20.46") && out.contains("cell 7011 entryentity.calamount = 1000.00"), out);
        // assuamount and costcenter are null in the bill's entry rows, so their columns are
        // expected hidden. calamount has values and must stay visible.
        assertTrue(out.contains("visible assuamount_name=false") && out.contains("visible costcenter_number=false"), out);
        assertTrue(!out.contains("visible calamount_name=false"), out);
    }

    @Test
    void totalsGoOnPastAnEntryWithoutAmounts() {
        // Bill 704 is put at the front of the hsas_allotbill array by text replacement on the
        // scenario JSON. Its first entry has no sub-entries, and the second entry's 300 must still
        // reach the CNY total.
        String bill = "{'id': 704, 'billno': 'FTFP004', 'financingstatus': 'A', 'headcompany': {'id': 202, 'name': '华东公司'}, 'entryentity': ["
            + "{'id': 7041, 'subentryentity': []}, {'id': 7042, 'subentryentity': [{'id': 70421, 'caltablecurrency': " + CNY + ", 'calamount': 300}]}]}, ";
        String out = run(open(704, "[]").replace("'hsas_allotbill': [", "'hsas_allotbill': [" + bill));
        assertTrue(out.contains("calamountlabel1-¥: text ¥300"), out);
    }

    @Test
    void revokeOnTheCard() {
        // Bill 703 has financingstatus A, so revoke is refused with an error and the operation
        // ends cancelled.
        String out = run(open(703, "[{'operate': 'deletevoucher'}]"));
        assertTrue(out.contains("error: 分配单未提交财务，不能撤销！") && out.contains("operation deletevoucher cancelled"), out);
        assertTrue(out.contains("qrcodeap: url FTFP"), out);

        // Bill 701's voucher 801 has billstatus A. Revoking succeeds and returns the bill to A.
        // The detail step then opens the detail list with the bill number FTFP001.
        out = run(open(701, "[{'operate': 'deletevoucher'}, {'operate': 'donothing_checkallotdetail'}]"));
        assertEquals("A", row("hsas_allotbill", 701).getString("financingstatus"));
        assertTrue(out.contains("showForm bos_list MainNewTabPage {allotBillNo=[FTFP001], allotbillStatus=allotbill}"), out);

        // Bill 702's voucher 802 has billstatus E, so deleting it fails and the bill keeps status
        // B.
        out = run(open(702, "[{'operate': 'deletevoucher'}]"));
        assertTrue(out.contains("error: 凭证V002已审核或已过账，不能删除"), out);
        assertEquals("B", row("hsas_allotbill", 702).getString("financingstatus"));
    }
}
