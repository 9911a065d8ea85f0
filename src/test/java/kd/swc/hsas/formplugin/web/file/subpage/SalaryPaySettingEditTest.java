package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class SalaryPaySettingEditTest {
    // registry: keep the pay setting page's own plug-in alone (the file pages' common plug-ins need the file page it opens from)
    private static final String PAGE = ""
        + "{'user': {'id': 1001, 'superUser': true}, 'controls': {'entryentity': 'kd.bos.form.control.EntryGrid'}, 'data'"
        + ": {'hsas_salaryfile': [{'id': 11, 'org': {'id': 1, 'name': 'HQ'}, 'person': {'id': 501}, 'paysubject': {'id': "
        + "41, 'currency': {'id': 1}}}], 'hsas_payaccountcfg': [{'id': 91, 'useorg': {'id': 1}, 'status': 'C', 'enable': "
        + "'1', 'entryentity': [{'paytype': '1', 'paycurrency': '0', 'salaryitem': '0', 'payscale': 100}]}], 'hsas_perban"
        + "kcard': [{'id': 95, 'person': {'id': 501}, 'status': 'A', 'ismain': true, 'username': 'Li Lei', 'bankcardnum':"
        + " '6222', 'bankdeposit': {'id': 7, 'name': 'ICBC'}, 'accountrelation': {'id': 3}}], 'hsas_paysetting': [{'id': "
        + "21, 'salaryfile': {'id': 11}, 'entryentity': [{'id': 1, 'datasource': '2', 'paytype': '2', 'payrate': 50, 'sal"
        + "aryitemmark': '0'}]}]}, 'open': {'formId': 'hsas_paysetting', 'type': 'form', 'entity': 'hsas_paysetting', 'pk"
        + "Id': 21, 'plugins': ['kd.swc.hsas.formplugin.web.file.subpage.SalaryPaySettingEdit'], 'customParams': {'salary"
        + "fileid': '11', 'personid': '501', 'currency': '1'}}}";

    /** J14: regenerate rebuilds the automatic rows from the org's pay-account configuration and the person's main bank card, custom rows kept below; saved. */
    @Test
    void redrawFromConfiguration() {
        String out = run(PAGE.substring(0, PAGE.length() - 1) + ", 'steps': [{'itemClick': 'advcontoolbarap', 'item': 'redraw'}, {'operate': 'save'}]}");
        assertTrue(out.contains("success: 生成成功。"), out);
        String stored = Store.byId("hsas_paysetting", 21L).toString();
        assertTrue(stored.matches(".*entryentity\\{[^}]*datasource=1[^}]*bankaccount=6222.*entryentity\\{[^}]*datasource=0[^}]*paytype=2, payrate=50.*"), stored);

        String noConfig = run(PAGE.replace("'status': 'C', 'enable': '1', 'entryentity'", "'status': 'A', 'enable': '1', 'entryentity'")
            .substring(0, PAGE.length() - 1) + ", 'steps': [{'itemClick': 'advcontoolbarap', 'item': 'redraw'}]}");
        assertTrue(noConfig.contains("无已审核可用的发薪账户使用配置"), noConfig);
    }
}
