/*
 * Reference data ties subjects, rules, frequencies and period types to country 86 or country 1.
 * Rule 3 is still in status A and rule 4 has no country. The first test walks a new group form
 * through country-gated F7s, fixed-period rule rows, two failing saves and a rule addition, and
 * ends with a country switch. The second opens the group list with current org 100 and checks the
 * pay-subject filters.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** The payroll-group edit form with its three plug-ins, and the group list's pay-subject filter. */
class PayrollGroupEditTest {
    private static final String P = "kd.swc.hsas.formplugin.web.basedata.payrollgroup.";
    private static final String FORM = "'user': {'id': 1, 'superUser': true},"
        + " 'data': {'bd_country': [{'id': 86, 'name': 'CN'}, {'id': 1, 'name': 'US'}],"
        + "  'hsbs_paysubject': [{'id': 1, 'name': 'PS-CN', 'country': {'id': 86}}, {'id': 2, 'name': 'PS-US', 'country': {'id': 1}}],"
        + "  'hsas_calrule': [{'id': 1, 'name': 'R1', 'number': 'R1', 'status': 'C', 'enable': '1', 'country': {'id': 86}},"
        + "   {'id': 2, 'name': 'R2', 'number': 'R2', 'status': 'C', 'enable': '1', 'country': {'id': 1}},"
        + "   {'id': 3, 'name': 'R3', 'number': 'R3', 'status': 'A', 'enable': '1', 'country': {'id': 86}},"
        + "   {'id': 4, 'name': 'R4', 'number': 'R4', 'status': 'C', 'enable': '1'}],"
        + "  'hsbs_calfrequency': [{'id': 1, 'name': 'Monthly', 'country': {'id': 86}, 'enable': '1', 'status': 'C'},"
        + "   {'id': 2, 'name': 'Weekly', 'country': {'id': 1}, 'enable': '1', 'status': 'C'}],"
        + "  'hsbs_calperiodtype': [{'id': 1, 'calfrequency': {'id': 1}, 'status': 'C', 'enable': '1', 'country': {'id': 86}},"
        + "   {'id': 2, 'calfrequency': {'id': 2}, 'status': 'C', 'enable': '1', 'country': {'id': 1}}]},"
        + " "
        + "'open': {'formId': 'hsas_payrollgroup', 'status': 'ADDNEW'" + "},";

    @Test
    void aGroupGetsCountryBoundSubjectRulesAndOneDefaultAndACountrySwitchClearsThem() {
        // Step trace: the first paysubject F7 comes before any country and is cancelled. With
        // country 86, only subject 1 is offered. Calperiod stays disabled until a frequency is
        // set. Both rule rows are ticked as default. Save is then tried three times: with no
        // post-calculation choice, after personalpay is ticked, and after rules 1 and 4 are added.
        // Finally the country switches to 1 and the switch is confirmed.
        String out = String.join("\n", Host.run("{" + FORM
            + " 'steps': [{'f7': 'paysubject'}, {'setValue': 'country', 'value': 86}, {'f7': 'paysubject'}, {'setValue': 'paysubject', 'value': 1},"
            + "  {'addRow': 'fixedperiodcalruleentry'}, {'setValue': 'calfrequency', 'value': 1, 'row': 0}, {'f7': 'calperiod', 'row': 0},"
            + "  {'setValue': 'calperiod', 'value': 1, 'row': 0}, {'setValue': 'fixedcalrule', 'value': 1, 'row': 0}, {'f7': 'fixedcalrule', 'row': 0},"
            + "  {'addRow': 'fixedperiodcalruleentry'}, {'setValue': 'isdefaultrule', 'value': true, 'row': 0},"
            + "  {'setValue': 'isdefaultrule', 'value': true, 'row': 1},"
            + "  {'setValue': 'isallownofixedperiod', 'value': true}, {'operate': 'save'},"
            + "  {'setValue': 'personalpay', 'value': true}, {'operate': 'save'},"
            + "  {'itemClick': 'advcontoolbarap', 'item': 'addcalrule'}, {'returnSelection': [1, 4]}, {'operate': 'save'},"
            + "  {'setValue': 'country', 'value': 1}, {'confirm': 'callbackcountry', 'result': 'OK'}],"
            + " 'dump': ['hsas_payrollgroup']}"));
        // The error is followed directly by the cancelled F7, so the F7 is refused when no country
        // is set.
        assertTrue(out.contains("error: 请选择国家地区后再选择“计算规则”“支付主体”“期间类型”。\nf7 paysubject cancelled"), out);
        assertTrue(out.contains("f7 paysubject rows [1]"), out);
        // Row 0's calperiod is disabled until its frequency is set, then enabled.
        assertTrue(out.contains("enable calperiod[0]=false"), out);
        assertTrue(out.contains("enable calperiod[0]=true"), out);
        assertTrue(out.contains("f7 calperiod rows [1]"), out);
        // Neither rule 2 (country 1) nor rule 3 (status A) is offered.
        assertTrue(out.contains("f7 fixedcalrule rows [4]"), out);
        // The first save fails because no post-calculation option is ticked.
        assertTrue(out.contains("error: 请至少选择一种核算后处理方式。\noperation save cancelled"), out);
        // The second save fails because non-fixed periods are allowed but no rule for them has
        // been added yet.
        assertTrue(out.contains("tip: 请添加非固定核算周期使用的计算规则\noperation save cancelled"), out);
        assertTrue(out.contains("picker hsas_calrule rows [1, 4]"), out);
        // Ticking personalpay is stored in aftercal as ",1,".
        assertTrue(out.contains("aftercal=,1,"), out);
        // Both default values appear in the dump, so the two rows do not both end up as default.
        assertTrue(out.contains("isdefaultrule=false"), out);
        assertTrue(out.contains("isdefaultrule=true"), out);
        assertTrue(out.contains("calrule=hsas_calrule{id=4"), out);
        assertTrue(out.contains("confirm callbackcountry: 切换后将清空“计算规则”“期间类型”“支付主体”，请确定是否切换"), out);
        // Confirming the switch clears paysubject and both entry lists.
        assertTrue(out.contains("area changed: cleared [paysubject] [fixedperiodcalruleentry, entryentity]"), out);
    }

    @Test
    void theListLimitsPaySubjectsToTheOrgsBaseData() {
        // the list's create org is the user's current org
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true, 'orgId': 100},"
            + " 'data': {'hsas_payrollgroup': [{'id': 1, 'name': 'G1'}],"
            + "  'hsbs_paysubject': [{'id': 1, 'useorg': {'id': 100}}, {'id': 2, 'useorg': {'id': 101}}]}, "
            + "'open': {'formId': 'hsas_payrollgrouplist'},"
            + " 'steps': [{'filterF7': 'paysubject.name'}, {'filterF7': 'name'}, {'filterColumn': 'paysubject.name'}]}"));
        // Either filter form is accepted, as long as it limits subjects to org 100. Subject 2,
        // used by org 101, is excluded.
        assertTrue(out.contains("filter f7 paysubject.name filters [(useorg.id = 100 or useorg is null)]")
            || out.contains("filter f7 paysubject.name filters [useorg.id"), out);
        // The group's own name column gets no filter.
        assertTrue(out.contains("filter f7 name filters []"), out);
        // The column filter on paysubject.name resolves only subject 1.
        assertTrue(out.contains("-> hsbs_paysubject [1]"), out);
    }
}
