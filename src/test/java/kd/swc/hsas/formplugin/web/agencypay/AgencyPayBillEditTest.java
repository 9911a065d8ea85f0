/*
 * Opens the agency-pay bill fixture in a scripted host and checks what the edit form shows and
 * what it stores. BILL stops after its open object, so each run appends the steps, a dump of the
 * bill and pay-detail entities, and the closing brace. The dumped store section is then cut out,
 * so checks see only persisted state. The cases cover the permission-filtered entry grid and its
 * per-currency chart, adding and deleting details, changing payers, submitting with write-back to
 * the details, and the edit check on a submitted bill.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class AgencyPayBillEditTest {
    /**
     * Bill 700 holds pay details 501 (CNY 1000, unpaid, on hold), 502 (CNY 2000, paid, stopped) and 503 (USD 300, org 4);
     * the user may see orgs 3 only. Detail 504 (USD 500, org 3) is unpaid and on no bill; 506 lacks a cash-integrated pay subject.
     */
    private static final String BILL = """
        {"user": {"id": 1001, "superUser": false, "perms": ["47150e89000000ac", "4715e1f1000000ac", "13MFPT=NWKX9"], "orgs": [3], "adminOrgs": [31, 32], "empGroups": [7]}, "data": {"hsbs_paysubjecthis": [{"id": 81, "name": "Main payer", "cashintergration": "1", "payorgent": [{"id": 811, "agentpayorg": {"id": 90}, "isdefault": false}, {"id": 812, "agentpayorg": {"id": 91}, "isdefault": true}]}], "hsas_paydetail": [{"id": 501, "org": {"id": 3}, "adminorg": {"id": 31}, "empgroup": {"id": 7}, "payamount": 1000, "paycurrency": {"id": 1, "name": "CNY"}, "onholdstatus": "1", "paystate": "2", "agencypaystate": "1", "agencypaybill": {"id": 700}, "personhis": {"id": 601}, "paysubjecthis": {"id": 81, "cashintergration": "1"}}, {"id": 502, "org": {"id": 3}, "adminorg": {"id": 32}, "empgroup": {"id": 7}, "payamount": 2000, "paycurrency": {"id": 1, "name": "CNY"}, "onholdstatus": "2", "paystate": "5", "agencypaystate": "1", "agencypaybill": {"id": 700}, "personhis": {"id": 602}, "paysubjecthis": {"id": 81, "cashintergration": "1"}}, {"id": 503, "org": {"id": 4}, "adminorg": {"id": 41}, "empgroup": {"id": 7}, "payamount": 300, "paycurrency": {"id": 2, "name": "USD"}, "onholdstatus": "4", "paystate": "2", "agencypaystate": "1", "agencypaybill": {"id": 700}, "personhis": {"id": 603}, "paysubjecthis": {"id": 81, "cashintergration": "1"}}, {"id": 504, "org": {"id": 3}, "adminorg": {"id": 31}, "empgroup": {"id": 7}, "payamount": 500, "paycurrency": {"id": 2, "name": "USD"}, "onholdstatus": "4", "paystate": "2", "agencypaystate": "0", "personhis": {"id": 604}, "paysubjecthis": {"id": 81, "cashintergration": "1", "payorgent": [{"id": 811, "agentpayorg": {"id": 90}, "isdefault": false}, {"id": 812, "agentpayorg": {"id": 91}, "isdefault": true}]}}, {"id": 506, "org": {"id": 3}, "adminorg": {"id": 31}, "empgroup": {"id": 7}, "payamount": 900, "paystate": "2", "agencypaystate": "0", "personhis": {"id": 606}, "paysubjecthis": {"id": 82}}], "hsas_agencypaybill": [{"id": 700, "billno": "AP001", "billstatus": "A", "org": {"id": 3, "name": "HQ"}, "totalcount": 3, "unpaycount": 2, "entryentity": [{"id": 71, "paydetail": {"id": 501}, "personv": {"id": 601}, "paysubjectv": {"id": 81}, "agentpayorg": {"id": 90}, "paystate": "2"}, {"id": 72, "paydetail": {"id": 502}, "personv": {"id": 602}, "paysubjectv": {"id": 81}, "agentpayorg": {"id": 90}, "paystate": "1"}, {"id": 73, "paydetail": {"id": 503}, "personv": {"id": 603}, "paysubjectv": {"id": 81}, "agentpayorg": {"id": 90}, "paystate": "2"}]}], "bos_org": [{"id": 90, "name": "Bank A"}, {"id": 91, "name": "Bank B"}, {"id": 95, "name": "Bank C"}]}, "open": {"formId": "hsas_agencypaybill", "pkId": 700, "status": "EDIT", "parameter": "kd.bos.bill.BillShowParameter"},
        """;

    /**
     * Swaps the open status and completes the JSON; steps must be comma-separated step objects.
     */
    private static String run(String steps, String status) {
        return String.join("\n", Host.run(BILL.replace("\"status\": \"EDIT\"", "\"status\": \"" + status + "\"")
            + "\"steps\": [" + steps + "], \"dump\": [\"hsas_agencypaybill\", \"hsas_paydetail\"]}"));
    }

    @Test
    void billShowsPermittedRowsCountsAndChartThenAddsRemovesAndRepaysDetails() {
        // Steps run in order: add and pick 504, then delete with no rows chosen. Next, choose row
        // 0 and delete, clear the choice and change payer, answer the dialog with payer 95 for
        // subject 81, and save.
        String out = run("""
            {"operate": "donothing_addent"}, {"returnSelection": [504]},
            {"form": "hsas_agencypaybill", "operate": "donothing_deleteentry"},
            {"form": "hsas_agencypaybill", "entryRows": "entryentity_show", "rows": [0]}, {"form": "hsas_agencypaybill", "operate": "donothing_deleteentry"},
            {"form": "hsas_agencypaybill", "entryRows": "entryentity_show", "rows": []}, {"form": "hsas_agencypaybill", "operate": "donothing_changepayer"},
            {"form": "hsas_agencypaybill", "closed": "callBackIdForReselectPayer", "returnData": "{\\"81\\": \\"95\\"}"},
            {"form": "hsas_agencypaybill", "operate": "save"}""", "EDIT");
        // open: 503 is hidden, so submitting is off; the chart counts the visible CNY rows
        assertTrue(out.contains("enable submitpay,unsubmitpay=false"), out);
        // The visible rows 501 and 502 are both CNY: 1000 + 2000 = 3000 over two rows, one of them
        // unpaid.
        assertTrue(out.contains("chart barchartap axes [value min=0 max=10 interval=2, category [CNY 3000]] series [笔数合计 [2], 未发放笔数 [1]]"), out);
        // Grid rows 0 and 1 get different font colours for their onholdstatus values 1 and 2.
        assertTrue(out.contains("{r=0, c=onholdstatus, s={fc=#FF991C}}, {r=1, c=onholdstatus, s={fc=#FB2323}}"), out);
        // add: only the unpaid, ungenerated detail of the bill's org with a cash-integrated pay subject is offered
        assertTrue(out.contains("list hsas_paydetail: 1 rows\n  {id=504"), out);
        // Adding 504 opens a USD category with one row, which is unpaid.
        assertTrue(out.contains("category [CNY 3000, USD 500]] series [笔数合计 [2, 1], 未发放笔数 [1, 1]]"), out);
        // delete: nothing chosen, then the first visible row (501)
        assertTrue(out.contains("tip: 请选择要执行的数据。"), out);
        // Removing 501 leaves CNY 3000 - 1000 = 2000 with 502 alone, which is paid, so the unpaid
        // CNY count is 0.
        assertTrue(out.contains("category [CNY 2000, USD 500]] series [笔数合计 [1, 1], 未发放笔数 [0, 1]]"), out);
        // change payer for every visible row of pay subject 81
        assertTrue(out.contains("showForm hsas_changepayer Modal {defaultPayerMap={\"81\":\"95\"}}")
            || out.contains("showForm hsas_changepayer Modal {defaultPayerMap={\"81\":\"90\"}}"), out);
        // The checks below read only from the stored dump onward, not from earlier screen output.
        String stored = out.substring(out.indexOf("store hsas_agencypaybill:"));
        assertFalse(stored.contains("paydetail=paydetail{id=501}"), stored);
        // The visible 502 takes the payer 95 returned by the change-payer dialog.
        assertTrue(stored.contains("paydetail=paydetail{id=502}, personv=personv{id=602}, paysubjectv=paysubjectv{id=81}, agentpayorg=bos_org{id=95"), stored);
        // The hidden 503 keeps payer 90.
        assertTrue(stored.contains("paydetail=paydetail{id=503}, personv=personv{id=603}, paysubjectv=paysubjectv{id=81}, agentpayorg=agentpayorg{id=90}"), stored);
        // The totals cover all kept rows (502, 503 and 504), with 503 and 504 unpaid. The
        // in-permission figures count only the visible 502 and 504, of which 504 is unpaid.
        assertTrue(stored.contains("totalcount=3, unpaycount=2") && stored.contains("suminperm=2, unpaynuminperm=1, iswriteback=true"), stored);
    }

    @Test
    void addedDetailGetsTheDefaultPayerAndSubmitSwitchesTheStatus() {
        // Opens in VIEW status, adds 504, submits, unsubmits and then asks to edit.
        String out = run("""
            {"operate": "donothing_addent"}, {"returnSelection": [504]}, {"form": "hsas_agencypaybill", "operate": "submitfi"},
            {"form": "hsas_agencypaybill", "operate": "unsubmit"}, {"form": "hsas_agencypaybill", "operate": "edit"}""", "VIEW");
        assertTrue(out.contains("advconap3: collapse true"), out);
        assertTrue(out.contains("operation save: success") && out.contains("operation submitfi: success"), out);
        assertTrue(out.contains("operation refresh"), out);
        // unsubmit put the bill back to "A", so editing is allowed
        assertFalse(out.contains("您没有该代发单的“修改”权限"), out);
        String stored = out.substring(out.indexOf("store hsas_agencypaybill:"));
        // 504 takes Bank B because pay-org entry 812 of its pay subject is marked as the default.
        assertTrue(stored.contains("agentpayorg=bos_org{id=91, name=Bank B}"), stored);

        // A second run on the same fixture with billstatus C and only an edit step, opened in the
        // fixture's own EDIT status.
        out = String.join("\n", Host.run(BILL.replace("\"billstatus\": \"A\"", "\"billstatus\": \"C\"")
            + "\"steps\": [{\"operate\": \"edit\"}]}"));
        assertTrue(out.contains("error: 您没有该代发单的“修改”权限，无法修改该代发单。") && out.contains("operation edit cancelled"), out);
    }

    @Test
    void submitWritesTheDetailsBackAndSubmitsTheBill() {
        // Adds 504, deletes the first visible row 501, then submits from EDIT status.
        String out = run("""
            {"operate": "donothing_addent"}, {"returnSelection": [504]},
            {"form": "hsas_agencypaybill", "entryRows": "entryentity_show", "rows": [0]}, {"form": "hsas_agencypaybill", "operate": "donothing_deleteentry"},
            {"form": "hsas_agencypaybill", "operate": "submitfi"}""", "EDIT");
        // Submitting stores the bill with status B.
        assertTrue(out.contains("store hsas_agencypaybill:\n  hsas_agencypaybill{id=700, billno=AP001, billstatus=B,"), out);
        // the added 504 is generated on bill 700; the removed 501 is free again
        String details = out.substring(out.indexOf("store hsas_paydetail:"));
        // The substring starts at the newline before 504's line, so index 1 of the split is that
        // line.
        String added = details.substring(details.indexOf("\n  hsas_paydetail{id=504")).split("\n")[1];
        assertTrue(added.contains("agencypaystate=1") && added.contains("agencypaybill=hsas_agencypaybill{id=700"), added);
        // Index 1 is the first detail line after the store header, which is expected to be 501.
        String removed = details.split("\n")[1];
        assertTrue(removed.startsWith("  hsas_paydetail{id=501") && removed.contains("agencypaystate=0, agencypaybill=null"), removed);
    }
}
