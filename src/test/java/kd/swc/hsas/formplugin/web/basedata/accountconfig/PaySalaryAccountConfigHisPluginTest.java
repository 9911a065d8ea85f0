/*
 * Tests a history version of the pay-account configuration, opened in edit as version 5 of
 * business object 4 with an embedded rule page. Host.run replays steps that carry a form key,
 * addressing either the version form or the rule page inside it. Version 4 belongs to the same
 * object, so the dump shows how making one version take effect moves the other's datastatus. The
 * second test checks that closing with an edited rule page asks first.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import static kd.swc.hsas.formplugin.web.basedata.accountconfig.PaySalaryAccountConfigPluginTest.BASE;
import static kd.swc.hsas.formplugin.web.basedata.accountconfig.PaySalaryAccountConfigPluginTest.ITEMS;
import static kd.swc.hsas.formplugin.web.basedata.accountconfig.PaySalaryAccountConfigPluginTest.P;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** A history version of the configuration: taking effect after the interaction confirm, and the safe close of the forms. */
class PaySalaryAccountConfigHisPluginTest {
    /**
     * V1 starts with datastatus 1. V2 starts at -5 with one rule entry of rangetype 1 whose
     * accountdata pays Base with paytype 1.
     */
    private static final String HIS = " 'hsas_payaccountcfghis': [{'id': 4, 'bo': 4, 'name': 'V1', 'datastatus': '1'}, {'id': 5, 'bo': 4, 'name': 'V2', 'number': 'C', 'useorg': {'id': 10, 'name': 'Org A'},"
        + "  'createorg': {'id': 10, 'name': 'Org A'}, 'creator': {'id': 1, 'name': 'admin'}, 'status': 'A', 'enable': '1', 'datastatus': '-5',"
        + "  'entryentity': [{'rangetype': '1', 'rulecontent': '', 'accountdata': '[{\"salaryitem\":\"Base\",\"salaryitemdata\":1,\"paytype\":\"1\",\"paycurrency\":\"0\"}]'}]}]";
    /**
     * The effect confirm is registered under this operation class name, so the steps answer it
     * with this id.
     */
    private static final String SPONSOR = "kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisEffectOp";

    @Test
    void theVersionTakesEffectOnlyWhenTheConfirmIsAnsweredYesAndThenLocksItsRules() {
        // Sets paytype on rule row 0 to 2, then runs donothing_confirmchange twice: No cancels the
        // operation, Yes lets it succeed.
        String out = String.join("\n", Host.run("{" + BASE + " 'data': {" + ITEMS + "," + HIS + "},"
            + " 'open': {'formId': 'hsas_payaccountcfghis', 'status': 'EDIT', 'pkId': 5" + "},"
            + " 'steps': [{'setValue': 'paytype', 'value': '2', 'row': 0, 'form': 'hsas_payaccountrule'},"
            + "  {'operate': 'donothing_confirmchange', 'form': 'hsas_payaccountcfghis'}, {'confirm': '" + SPONSOR + "', 'result': 'No', 'form': 'hsas_payaccountcfghis'},"
            + "  {'operate': 'donothing_confirmchange', 'form': 'hsas_payaccountcfghis'}, {'confirm': '" + SPONSOR + "', 'result': 'Yes', 'form': 'hsas_payaccountcfghis'}],"
            + " 'dump': ['hsas_payaccountcfghis']}"));
        assertTrue(out.contains("showForm hsas_payaccountrule InContainer {num=1}"), out);
        assertTrue(out.contains("confirm " + SPONSOR + ": 确认变更后，当前版本将生效，是否继续？\noperation donothing_confirmchange cancelled"), out);
        assertTrue(out.contains("operation donothing_confirmchange: success"), out);
        // After the change takes effect the entry and the range radio group are disabled. The dump
        // shows V1 moved to datastatus 2 and V2 to 1, with the edited paytype 2 kept in
        // accountdata.
        assertTrue(out.contains("enable entryentity,radiogroupfield=false"), out);
        assertTrue(out.contains("{id=4, bo=4, name=V1, datastatus=2}") && out.contains("datastatus=1, entryentity=[entryentity{rangetype=1, rulecontent=, accountdata=[{\"salaryitem\":\"Base\",\"salaryitemdata\":1,"
            + "\"paycurrency\":\"0\",\"paytype\":\"2\""), out);
    }

    @Test
    void closingWithAChangedRulePageAsksFirst() {
        // Edits the rule page and closes the version form; the close waits on a continue_close
        // confirm that names rule 1 as changed, and Yes lets the form close.
        String out = String.join("\n", Host.run("{" + BASE + " 'data': {" + ITEMS + "," + HIS + "},"
            + " 'open': {'formId': 'hsas_payaccountcfghis', 'status': 'EDIT', 'pkId': 5" + "},"
            + " 'steps': [{'setValue': 'paytype', 'value': '2', 'row': 0, 'form': 'hsas_payaccountrule'}, {'close': true, 'form': 'hsas_payaccountcfghis'},"
            + "  {'confirm': 'continue_close', 'result': 'Yes', 'form': 'hsas_payaccountcfghis'}]}"));
        assertTrue(out.contains("confirm continue_close: 检测到您有更改内容，是否不保存直接退出？ / 规则1已修改"), out);
        assertTrue(out.contains("close hsas_payaccountcfghis"), out);
    }
}
