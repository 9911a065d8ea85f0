/*
 * Drives the salary approval bill from the outside in. Each test builds its scenario with
 * ApprovalBillScenario.json and runs it with ApproveScenarios.run. The four arguments are passed
 * as a special rule, approver query rows, extra SQL inserts and further steps. Every test first
 * opens a bill from the list through its billname link, then works the detail form. The cases
 * cover view tabs chosen from a special rule or the default rules, adding and removing calculation
 * records with the overview refreshed, and exporting chosen views one file each.
 */
package kd.swc.hsas.formplugin.web.approve;

import static kd.swc.hsas.formplugin.web.approve.ApprovalBillScenario.json;
import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HSASCalTableApprovalPluginTest {
    /** A special rule for approvers of org HQ: only the Detail view; their delegates see Summary. */
    private static final String HQ_RULE = """
        {"id": 41, "condition": "{\\"filterRow\\":[{\\"compareType\\":\\"67\\",\\"fieldName\\":\\"org.name\\",\\"value\\":[{\\"value\\":\\"HQ\\"}]}]}",
         "approvespecialruleentity": [{"id": 42, "apvspecialschename": "Detail", "apvspecialschentry": 21}],
         "agentspecialruleentity": [{"id": 43, "agespecialschename": "Summary", "agespecialschentry": 22}]}""";

    /**
     * The billname hyperlink on row 0 of the bill list, which every test uses to open the bill.
     */
    private static final String OPEN_BY_NAME = "{\"hyperLink\": \"billname\", \"row\": 0}";

    @Test
    void viewsComeFromTheFirstMatchingRuleThenTheDefaultRules() {
        // no special rule: the default rules' order
        String out = run(json("", "", "", OPEN_BY_NAME + ", {\"form\": \"hsas_calapprovebilldetail\", \"tabSelect\": \"tabap\", \"tab\": \"tabpageap_1\"}"));
        // With no special rule the view tab holds Summary and then Detail; selecting tab 1
        // afterwards shows the salary detail report with display scheme 61.
        assertTrue(out.contains("key=tabpageap_0, type=tabpage, name=Summary, items=[]}}, {id=null, item={id=null, key=tabpageap_1, type=tabpage, name=Detail"), out);
        // Only the trace after the last approvalRecord entry is checked, so the report asserted is
        // the one shown after the tab switch.
        String afterTab = out.substring(out.lastIndexOf("approvalRecord"));
        assertTrue(afterTab.contains("showForm hsas_salarydetailrpt_inh InContainer") && afterTab.contains("displayscheme=61"), afterTab);

        // the user is an approver of org HQ: the special rule's approver views
        String approver = "\"hsas_approvespecialrulequery_t\": [{\"id\": 1001, \"org\": {\"id\": 3, \"name\": \"HQ\"}}, {\"id\": 1002, \"org\": {\"id\": 4, \"name\": \"Branch\"}}]";
        // The query rows tie id 1001 to org HQ, which meets the rule's org.name condition; the
        // approver then gets only the rule's Detail page.
        out = run(json(HQ_RULE, approver, "", OPEN_BY_NAME));
        assertTrue(out.contains("key=tabap, type=tab, items=[{id=null, item={id=null, key=tabpageap_0, type=tabpage, name=Detail, items=[]}}]}"), out);

        // the user works the bill's task as a delegate: the agent views
        String sql = ", \"insert into t_wf_task values (1, '900')\", \"insert into t_wf_participant values (1, 1, 'participant', 1001, 1009)\"";
        // With HQ renamed to Other the approver condition fails, but the inserted task and
        // participant rows for bill 900 put user 1001 on the task, so the rule's agent page
        // Summary is used.
        out = run(json(HQ_RULE, approver.replace("\"HQ\"}}, {", "\"Other\"}}, {"), sql, OPEN_BY_NAME));
        assertTrue(out.contains("key=tabap, type=tab, items=[{id=null, item={id=null, key=tabpageap_0, type=tabpage, name=Summary, items=[]}}]}"), out);

        // an approver of another org with no default rule: no view tab
        out = run(json(HQ_RULE, approver.replace("\"HQ\"}}, {", "\"Other\"}}, {"), "", OPEN_BY_NAME)
            .replace("\"defaultruleentity\": [{", "\"olddefault\": [{"));
        assertTrue(out.contains("key=tabap, type=tab, items=[]}}], id=flexpanelap4}"), out);
    }

    @Test
    void addedRecordsAreEligibleOnesOfTheTaskAndRefreshTheOverview() {
        // baradd on the detail toolbar opens a bos_listf7 picker; row 0 is clicked and id
        // 5000000204 is returned as the selection.
        String out = run(json("", "", "",
            OPEN_BY_NAME + """
            , {"form": "hsas_calapprovebilldetail", "itemClick": "advcontoolbarap", "item": "baradd"},
            {"form": "bos_listf7", "rowClick": 0}, {"returnSelection": [5000000204]}"""));
        // only the rejected record of the task is offered (the audited ones are on the bill, the calculated one is not eligible)
        assertTrue(out.contains("list hsas_caltable: 1 rows\n  {id=5000000204"), out);
        assertTrue(out.contains("selected [Cid（E3）]"), out);
        assertTrue(out.substring(out.indexOf("selected [")).contains("\"5000000204\""), out);
        // After the add the overview reads 4 persons, 4 records, gross total 11800.50 and net
        // total 4500.00.
        assertTrue(out.contains("overviewtext: text 人数：4    档案数：4    应发合计：11800.50    实发合计：4500.00"), out);
    }

    @Test
    void removedRecordsLeaveTheReportAndTheOverview() {
        // bardel opens the record list. deletecaltable with nothing selected gives the select-data
        // tip. After a refresh, id 5000000203 is selected, deleted on Yes to delCalTableConfirm,
        // and doquit hands its id back to the detail form.
        String out = run(json("", "", "",
            OPEN_BY_NAME + """
            , {"form": "hsas_calapprovebilldetail", "itemClick": "advcontoolbarap", "item": "bardel"},
            {"form": "hsas_calapprovebilllist", "click": "deletecaltable"}, {"form": "bos_listf7", "refresh": true},
            {"form": "bos_listf7", "select": [5000000203]}, {"form": "hsas_calapprovebilllist", "click": "deletecaltable"},
            {"form": "hsas_calapprovebilllist", "confirm": "delCalTableConfirm", "result": "Yes"},
            {"form": "hsas_calapprovebilllist", "click": "doquit"}"""));
        // The trace must show a 0-row listing together with the tip, and a 3-row listing after the
        // refresh.
        assertTrue(out.contains("list hsas_caltable: 0 rows") && out.contains("tip: 请选择要执行的数据。"), out);
        assertTrue(out.contains("list hsas_caltable: 3 rows"), out);
        assertTrue(out.contains("returnDataToParent {delCalTableIds=[5000000203]}"), out);
        // With 5000000203 removed the overview drops to 2 persons, 2 records and a gross total of
        // 11000.50, while the net total stays 4500.00.
        assertTrue(out.contains("overviewtext: text 人数：2    档案数：2    应发合计：11000.50    实发合计：4500.00"), out);
        // Nothing traced after the returned ids may still mention 5000000203, so the refreshed
        // report no longer holds it.
        String after = out.substring(out.indexOf("{delCalTableIds=[5000000203]}"));
        assertFalse(after.contains("\"5000000203\""), after);
    }

    @Test
    void chosenViewsAreExportedOneFileEach() {
        // tabs Sums, Detail: the cached name -> tab map is walked Detail first
        String out = run(json("", "", "",
            OPEN_BY_NAME + """
            , {"form": "hsas_calapprovebilldetail", "itemClick": "advcontoolbarap", "item": "barexport"},
            {"form": "hsas_approveschemeexport", "entryRows": "schemeentryentity", "rows": [1]},
            {"form": "hsas_approveschemeexport", "click": "btnok"}""").replace("Summary", "Sums"));
        // Export needs barexport visible. In the export dialog, row 1 of schemeentryentity is
        // Detail under the walk order the comment above states. So only a report_Detail_ file of 3
        // rows is downloaded, and none for Sums.
        assertTrue(out.contains("visible barexport=true"), out);
        assertTrue(out.contains("returnDataToParent {exportSchemes=[Detail]}"), out);
        assertTrue(out.contains("export reportlistap 3 rows") && out.contains("download ") && out.contains("report_Detail_"), out);
        assertFalse(out.contains("report_Sums_"), out);
    }
}
