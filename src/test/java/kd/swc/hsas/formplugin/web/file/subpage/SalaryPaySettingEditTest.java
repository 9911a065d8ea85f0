/*
 * Edits pay setting 21 of salary file 11 and checks regenerate, deleting an entry row, a pay type
 * change and picking a card. PAGE is one script closed by a single final brace. Each test cuts
 * that brace off, appends a steps array and closes it again, then reads the saved row back through
 * Store.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class SalaryPaySettingEditTest {
    /**
     * Config 91 is audited ('C') and enabled for org 1, and card 95 is the main card of person
     * 501, numbered 6222. Setting 21 starts with one row: data source '2', pay type '2', rate 50.
     */
    private static final String PAGE = "{'user': {'id': 1001, 'superUser': true}, 'data'"
        + ": {'hsas_salaryfile': [{'id': 11, 'org': {'id': 1, 'name': 'HQ'}, 'person': {'id': 501}, 'paysubject': {'id': "
        + "41, 'currency': {'id': 1}}}], 'hsas_payaccountcfg': [{'id': 91, 'useorg': {'id': 1}, 'status': 'C', 'enable': "
        + "'1', 'entryentity': [{'paytype': '1', 'paycurrency': '0', 'salaryitem': '0', 'payscale': 100}]}], 'hsas_perban"
        + "kcard': [{'id': 95, 'person': {'id': 501}, 'status': 'A', 'ismain': true, 'username': 'Li Lei', 'bankcardnum':"
        + " '6222', 'bankdeposit': {'id': 7, 'name': 'ICBC'}, 'accountrelation': {'id': 3}}], 'hsas_paysetting': [{'id': "
        + "21, 'salaryfile': {'id': 11}, 'entryentity': [{'id': 1, 'datasource': '2', 'paytype': '2', 'payrate': 50, 'sal"
        + "aryitemmark': '0'}]}]}, 'open': {'formId': 'hsas_paysetting', 'status': 'EDIT', 'pk"
        + "Id': 21, 'customParams': {'salary"
        + "fileid': '11', 'personid': '501', 'currency': '1'}}}";

    /** J14: regenerate rebuilds the automatic rows from the org's pay-account configuration and the person's main bank card, custom rows kept below; saved. */
    @Test
    void redrawFromConfiguration() {
        // Regenerate, then save, so the store holds the rebuilt entry rows.
        String out = run(PAGE.substring(0, PAGE.length() - 1) + ", 'steps': [{'itemClick': 'advcontoolbarap', 'item': 'redraw'}, {'operate': 'save'}]}");
        assertTrue(out.contains("success: 生成成功。"), out);
        String stored = Store.byId("hsas_paysetting", 21L).toString();
        // Both parts must match in order: a datasource=1 row carrying card 6222 comes before a
        // datasource=0 row with pay type 2 and rate 50. Generated rows lead and the custom row
        // follows.
        assertTrue(stored.matches(".*entryentity\\{[^}]*datasource=1[^}]*bankaccount=6222.*entryentity\\{[^}]*datasource=0[^}]*paytype=2, payrate=50.*"), stored);

        // Turning the config's status from 'C' to 'A' keeps the text the same length, so cutting
        // at PAGE.length() - 1 still removes only the closing brace.
        String noConfig = run(PAGE.replace("'status': 'C', 'enable': '1', 'entryentity'", "'status': 'A', 'enable': '1', 'entryentity'")
            .substring(0, PAGE.length() - 1) + ", 'steps': [{'itemClick': 'advcontoolbarap', 'item': 'redraw'}]}");
        assertTrue(noConfig.contains("无已审核可用的发薪账户使用配置"), noConfig);
    }

    /** J14: after a regenerate that finds no card, changing a row's pay type to cash still clears its card. */
    @Test
    void aPayTypeChangeAfterAFailedRedrawClearsTheCard() {
        // Moving the main card to person 502 leaves person 501 with no card, and the existing row
        // starts as pay type 1 holding card 6222.
        String page = PAGE.replace("'person': {'id': 501}, 'status': 'A', 'ismain': true", "'person': {'id': 502}, 'status': 'A', 'ismain': true")
            .replace("'datasource': '2', 'paytype': '2', 'payrate': 50", "'datasource': '2', 'paytype': '1', 'bankaccount': '6222', 'payrate': 50");
        // After the failed regenerate, row 0's pay type is set to '2' and the page is saved.
        String out = run(page.substring(0, page.length() - 1) + ", 'steps': [{'itemClick': 'advcontoolbarap', 'item': 'redraw'},"
            + " {'setValue': 'paytype', 'value': '2', 'row': 0}, {'operate': 'save'}]}");
        assertTrue(out.contains("error: 根据发薪账户使用配置匹配不到银行卡，自动生成发放设置失败。"), out);
        String stored = Store.byId("hsas_paysetting", 21L).toString();
        // The saved setting must show pay type 2 with card 6222 gone.
        assertTrue(stored.contains("paytype=2") && !stored.contains("bankaccount=6222"), out + stored);
    }

    /** J14: the delete-entry operation asks the plug-ins first: a generated row stays. */
    @Test
    void aGeneratedRowIsNotDeleted() {
        // Row 0 is a generated row after regenerate; it is selected before deleteentry, then the
        // page is saved.
        String out = run(PAGE.substring(0, PAGE.length() - 1) + ", 'steps': [{'itemClick': 'advcontoolbarap', 'item': 'redraw'},"
            + " {'entryRows': 'entryentity', 'rows': [0]}, {'operate': 'deleteentry'}, {'operate': 'save'}]}");
        assertTrue(out.contains("error: 通过发薪账户使用配置自动生成的数据不允许删除。"), out);
        // The generated row's card 6222 is still stored after the save.
        assertTrue(Store.byId("hsas_paysetting", 21L).toString().contains("bankaccount=6222"), out);
    }

    /** J14: the card picked from a row's link goes to that row. */
    @Test
    void aCardPickedFromARowsLinkGoesToThatRow() {
        // Card 96, numbered 7333, is inserted before card 95; it has no person, status or main
        // flag.
        String page = PAGE.replace("'hsas_perbankcard': [", "'hsas_perbankcard': [{'id': 96, 'bankcardnum': '7333'}, ");
        // The link on entry row 1 opens the card picker; the closedRows step hands card 96 back to
        // the hsas_paysetting form.
        String out = run(page.substring(0, page.length() - 1) + ", 'steps': [{'itemClick': 'advcontoolbarap', 'item': 'redraw'},"
            + " {'gridHyperLink': 'operation', 'grid': 'entryentity', 'row': 1}, {'closedRows': 'hsas_perbankcard', 'rows': [96], 'form': 'hsas_paysetting'},"
            + " {'operate': 'save', 'form': 'hsas_paysetting'}]}");
        String stored = Store.byId("hsas_paysetting", 21L).toString();
        // The order 6222 then 7333 shows the generated row kept its card and row 1 received the
        // picked one.
        assertTrue(stored.matches(".*bankaccount=6222.*bankaccount=7333.*"), out + stored);
    }
}
