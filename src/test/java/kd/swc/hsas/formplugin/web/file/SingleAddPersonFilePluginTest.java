/*
 * Opens the add-person-file card for draft file 11 of person 501 and checks what it shows and
 * embeds. It then runs the card's validate operation for a super user, for a user without the
 * right, and for a file whose end date is past. card varies only the user, extra fields of file 11
 * and the steps, so each case differs from the base data in one place. Results are read from the
 * journal and from file 11's status in the store.
 */
package kd.swc.hsas.formplugin.web.file;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class SingleAddPersonFilePluginTest {
    /**
     * Placed between the user entry and 'data'; the scenario text is read as lenient JSON.
     */
    private static final String LABELS = ",";

    /**
     * bsled is spliced inside file 11's object before its closing brace, so it must be empty or
     * start with a comma.
     */
    private static String card(String user, String bsled, String steps) {
        return run("{" + user + LABELS + " 'data': {"
            + " 'hsas_person': [{'id': 501, 'name': 'Li Lei', 'number': 'P1'}, {'id': 502, 'name': 'Han Mei'}],"
            + " 'hsas_salaryfile': [{'id': 11, 'number': 'SF-001', 'status': 'A', 'emptype': 'A', 'person': {'id': 501, 'name': 'Li Lei'},"
            + " 'org': {'id': 1}, 'payrollgroup': {'id': 31, 'name': 'Monthly', 'country': {'id': 86}}, 'payrollregion': {'id': 86},"
            + " 'paysubject': {'id': 41, 'currency': {'id': 1}}, 'paystatus': '1', 'bsed': '2024-01-01'" + bsled + "},"
            + " {'id': 12, 'number': 'SF-002', 'status': 'C', 'person': {'id': 502}}],"
            + " 'hsas_paysetting': [{'id': 21, 'salaryfile': {'id': 11}}, {'id': 22, 'salaryfile': {'id': 12}}],"
            + " 'hsas_filechangerecord': [{'id': 1, 'salaryfile': {'id': 11}, 'oldpaystatus': '1', 'newpaystatus': '2', 'createtime': '2024-03-01 10:00:00'},"
            + " {'id': 2, 'salaryfile': {'id': 12}, 'oldpaystatus': '2', 'newpaystatus': '1', 'createtime': '2024-04-01 10:00:00'}]},"
            + " "
            + "'open': {'formId': 'hsas_addpersonfile', "
            + "'customParams': {'salaryfileid': '11', 'personid': '501', 'status': 'A', 'isCardExpire': '1'}},"
            + " 'steps': [" + steps + "]}");
    }

    /** J10: the card shows the preview header, embeds the file's pages (a blank page where none exists) and warns of the expired card. */
    @Test
    void cardEmbedsItsPages() {
        String out = card("'user': {'id': 1001, 'superUser': true},", "", "");
        assertTrue(out.contains("name: text Li Lei") && out.contains("payrollgrouplbl: text Monthly") && out.contains("text=待生效"), out);
        assertTrue(out.contains("showForm hsas_salaryfile InContainer") && out.contains("pkId=11"), out);
        // No cost-allocation data exists for file 11, so a blank page fills the costallotflex
        // container.
        assertTrue(out.contains("showForm hsas_nullpage InContainer {targetFlex=costallotflex"), out);
        // Pay setting 21 is the one linked to file 11; 22 belongs to file 12.
        assertTrue(out.contains("showForm hsas_paysetting InContainer") && out.contains("pkId=21"), out);
        assertTrue(out.contains("tip: 自动生成的数据中包含已到期的银行卡信息"), out);
        assertTrue(out.contains("visible validatemap=true"), out);
    }

    /** J11 + J10: making the draft effective audits it, re-embeds the pages read-only and shows the change timeline. */
    @Test
    void validateMakesTheDraftEffective() {
        String out = card("'user': {'id': 1001, 'superUser': true},", "", "{'in': 'hsas_addpersonfile', 'step': {'operate': 'donothing_validate'}},"
            + " {'in': 'hsas_filerightpage', 'step': {'tabSelect': 'tabap1', 'tab': 'tabpageap11'}}");
        assertEquals("C", Store.byId("hsas_salaryfile", 11L).getString("status"), out);
        assertTrue(out.contains("success: 生效成功！"), out);
        assertTrue(out.contains("visible advbar_modify,advbar_save,advbar_cancel=false"), out);
        assertTrue(out.contains("customvariables={salaryfileid=11}"), out);
        // Only change record 1 belongs to file 11, so its 1→2 pay status change appears, and
        // record 2 of file 12 must not.
        assertTrue(out.contains("text=发薪状态：正常发薪 --> 停止发薪"), out);
        assertFalse(out.contains("停止发薪 --> 正常发薪"), out);
    }

    /** J11 error paths: no effect right, and a past end date asks first. */
    @Test
    void validateChecksRightAndEndDate() {
        // User 1002 is not a super user and holds only the listed permission, which does not grant
        // effect.
        String denied = card("'user': {'id': 1002, 'perms': ['47150e89000000ac']},", "", "{'in': 'hsas_addpersonfile', 'step': {'operate': 'donothing_validate'}}");
        assertTrue(denied.contains("error: 无“生效”的权限"), denied);
        assertEquals("A", Store.byId("hsas_salaryfile", 11L).getString("status"));

        // The end date 2020-12-31 is already past, so validate first asks for confirmation;
        // answering Yes to effectcallback lets it go on.
        String lapsed = card("'user': {'id': 1001, 'superUser': true},", ", 'bsled': '2020-12-31'",
            "{'in': 'hsas_addpersonfile', 'step': {'operate': 'donothing_validate'}}, {'in': 'hsas_addpersonfile', 'step': {'confirm': 'effectcallback', 'result': 'Yes'}}");
        assertTrue(lapsed.contains("档案失效日期为2020-12-31，档案状态将更新为已失效"), lapsed);
        // After confirmation the file goes to "D" rather than "C", because its end date has
        // passed.
        assertEquals("D", Store.byId("hsas_salaryfile", 11L).getString("status"), lapsed);
    }
}
