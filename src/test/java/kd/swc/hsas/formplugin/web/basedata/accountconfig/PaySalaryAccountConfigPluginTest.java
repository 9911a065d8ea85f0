/*
 * Tests the pay-account configuration form, which shows one embedded hsas_payaccountrule page per
 * rule entry, numbered from num=1. A rule page opens a person-range dialog with a filter grid.
 * BASE, ITEMS and P are package-visible for the history test. The first test builds a new config
 * through a rule page and saves it. The second opens a saved config, switches a rule to all
 * persons, submits it and audits it.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** The pay-account use configuration with its embedded rule pages and the person-range dialog. */
class PaySalaryAccountConfigPluginTest {
    static final String P = "kd.swc.hsas.formplugin.web.basedata.accountconfig.";
    /**
     * A super user without an org; the trailing comma lets the 'data' key follow.
     */
    static final String BASE = "'user': {'id': 1, 'superUser': true}" + ",";
    /**
     * Base has no use org and Bonus belongs to org 20; org 10 and user 1 back the use-org and
     * creator references.
     */
    static final String ITEMS = "'hsbs_salaryitem': [{'id': 1, 'name': 'Base', 'enable': '1', 'status': 'C'},"
        + "  {'id': 2, 'name': 'Bonus', 'enable': '1', 'status': 'C', 'useorg': {'id': 20}}], 'bos_org': [{'id': 10, 'name': 'Org A'}],"
        + "  'bos_user': [{'id': 1, 'name': 'admin'}]";

    @Test
    void aNewConfigurationSavesEachRulePageWithItsAccountsAndPersonRange() {
        // The new config uses org 10. On the rule page a row is added, item 1 is picked, currency
        // is set to 0 and paytype to 1, and the range switches to 2. donothing_modify then opens
        // the person-range dialog, where one filter row is entered and btnyes hands it back before
        // save.
        String out = String.join("\n", Host.run("{" + BASE + " 'data': {" + ITEMS + "},"
            + " 'open': {'formId': 'hsas_payaccountcfg', 'status': 'ADDNEW', 'values': {'name': 'Cfg', 'number': 'CFG1', 'useorg': 10,"
            + "  'createorg': 10, 'status': 'A', 'enable': '1', 'creator': 1, 'createtime': '2024-01-01'}" + "},"
            + " 'steps': [{'addRow': 'entryentity', 'form': 'hsas_payaccountrule'},"
            + "  {'setValue': 'salaryitem', 'value': '1', 'row': 0, 'form': 'hsas_payaccountrule'}, {'closedList': 'salaryitem', 'pks': [1], 'entity': 'hsbs_salaryitem', 'form': 'hsas_payaccountrule'},"
            + "  {'setValue': 'paycurrency', 'value': '0', 'row': 0, 'form': 'hsas_payaccountrule'}, {'setValue': 'paytype', 'value': '1', 'row': 0, 'form': 'hsas_payaccountrule'},"
            + "  {'setValue': 'radiogroupfield', 'value': '2', 'form': 'hsas_payaccountrule'}, {'operate': 'donothing_modify', 'form': 'hsas_payaccountrule'},"
            + "  {'filterRows': 'filtergridap', 'rows': [{'fieldName': 'empgroup.name', 'compareType': '67', 'value': [{'value': 'G1'}]}]},"
            + "  {'click': 'btnyes'}, {'operate': 'save', 'form': 'hsas_payaccountcfg'}],"
            + " 'dump': ['hsas_payaccountcfg']}"));
        assertTrue(out.contains("showForm hsas_payaccountrule InContainer {num=1}"), out);
        // The item picker keeps enabled, audited items of org 10 or with no use org, so Bonus of
        // org 20 is left out.
        assertTrue(out.contains("list hsbs_salaryitem [enable = 1, status = C, useorg.id = 10 or (useorg is null null)]"), out);
        assertTrue(out.contains("filtergridap: columns [hsas_personalinfo.person.empnumber(人员编号), hsas_personalinfo.nationality.name(国籍)"), out);
        assertTrue(out.contains("showForm hsas_acccfgpersonrange Modal {} callback donothing_modify"), out);
        assertTrue(out.contains("returnDataToParent {data={\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"empgroup.name\""), out);
        // After save the status label shows the temporary-save text.
        assertTrue(out.contains("item={key=labelstatus, text=暂存, foreColor=#666666"), out);
        // the picked item (salaryitemdata, an entry field the metadata names) is saved with its row
        assertTrue(out.contains("rangetype=2, rulecontent={\"filterRow\":[{\"compareType\":\"67\","
            + "\"fieldName\":\"empgroup.name\",\"logic\":\"0\",\"value\":[{\"value\":\"G1\"}]}]}, accountdata=[{\"salaryitem\":\"Base\",\"salaryitemdata\":1,"
            + "\"salaryitemtext\":\"1\",\"paycurrency\":\"0\",\"paytype\":\"1\"}]"), out);
    }

    /**
     * Config 2 in org 10 has an all-persons rule paying Base and a filtered rule on empgroup G1
     * with an empty account list; config 1 is the audited, enabled config of the same org.
     */
    static final String SAVED = " 'hsas_payaccountcfg': [{'id': 1, 'name': 'Old', 'number': 'O', 'useorg': {'id': 10, 'name': 'Org A'}, 'status': 'C', 'enable': '1'},"
        + "  {'id': 2, 'name': 'New', 'number': 'N', 'useorg': {'id': 10, 'name': 'Org A'}, 'createorg': {'id': 10, 'name': 'Org A'},"
        + "   'creator': {'id': 1, 'name': 'admin'}, 'createtime': '2024-01-01', 'status': 'A', 'enable': '1', 'datastatus': '-5', 'entryentity': ["
        + "   {'rangetype': '1', 'rulecontent': '', 'accountdata': '[{\"salaryitem\":\"Base\",\"salaryitemdata\":1,\"paycurrency\":\"0\",\"paytype\":\"1\"}]'},"
        + "   {'rangetype': '2', 'rulecontent': '{\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"empgroup.name\",\"value\":[{\"value\":\"G1\"}]}]}',"
        + "    'accountdata': '[]'}]}]";

    @Test
    void anOpenedConfigurationShowsItsRulesLocksThemOnSubmitAndReplacesTheActiveOneOnAudit() {
        // Sets radiogroupfield to 1 on a rule page, then submits, audits and clicks btnyes in the
        // replace dialog.
        String out = String.join("\n", Host.run("{" + BASE + " 'data': {" + ITEMS + "," + SAVED + "},"
            + " 'open': {'formId': 'hsas_payaccountcfg', 'status': 'EDIT', 'pkId': 2" + "},"
            + " 'steps': [{'setValue': 'radiogroupfield', 'value': '1', 'form': 'hsas_payaccountrule'}, {'operate': 'submit', 'form': 'hsas_payaccountcfg'},"
            + "  {'operate': 'audit', 'form': 'hsas_payaccountcfg'}, {'click': 'btnyes'}],"
            + " 'dump': ['hsas_payaccountcfg']}"));
        assertTrue(out.contains("showForm hsas_payaccountrule InContainer {num=1}"), out);
        assertTrue(out.contains("showForm hsas_payaccountrule InContainer {num=2}"), out);
        assertTrue(out.contains("filter filtergridap") || out.contains("visible filtergridap"), out);
        // Submit disables the entry and range radio group; audit shows the replace confirm
        // carrying id 1, and answering it disables config 1.
        assertTrue(out.contains("enable entryentity,radiogroupfield=false"), out);
        assertTrue(out.contains("showForm hsas_editauditconfirm Modal {isFtitle=true, isRadioField=false, context=业务单元（Org A）下存在已审核且可用数据，是否替换？, id=1}"), out);
        assertTrue(out.contains("hsas_payaccountcfg{id=1, name=Old, number=O, useorg=useorg{id=10, name=Org A}, status=C, enable=0}"), out);
        assertTrue(out.contains("hsas_payaccountcfg{id=2, name=New, number=N"), out);
        // the second rule page now covers all persons
        assertTrue(out.contains("status=C, enable=1, datastatus=-5, entryentity=[entryentity{rangetype=1, rulecontent=, accountdata=[{\"salaryitem\":\"Base\""), out);
        assertTrue(out.contains("entryentity{rangetype=1, rulecontent=, accountdata=[]"), out);
    }
}
