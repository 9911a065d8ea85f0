/*
 * Opens period type 41 (monthly, periods starting on day 1, one January 2026 period) and replays
 * saves, batch generation and deletion against it. Batch generation takes two batchgenerate
 * operations: the first opens the generation dialog, the fields are then set, and the second runs
 * it there. Results are read from the prompts, the dialog's head and content, and the operation
 * result form.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** J12 (periods of a period type checked on save) and J13 (batch generation of periods). */
class CalPeriodEditTest {

    /**
     * extraRows is pasted after the January row inside the entry and steps goes into the step
     * list. Both must be valid script fragments, and extraRows must start with a comma when it is
     * not empty.
     */
    private static String scenario(String extraRows, String steps) {
        return "{'user': {'id': 1001, 'superUser': true, 'orgId': 100},"
            + " 'data': {'hbss_calfrequency': [{'id': 3, 'number': 'M', 'name': 'Monthly', 'type': 'MONTH'}],"
            + " 'hsas_calperiodtype': [{'id': 41, 'number': 'PT1', 'name': 'Monthly periods', 'enable': '1', 'status': 'A',"
            + " 'calfrequency': {'id': 3, 'number': 'M', 'name': 'Monthly', 'type': 'MONTH'}, 'monthday': 1,"
            + " 'entryentity': [{'periodname': 'Jan', 'startdate': '2026-01-01', 'enddate': '2026-01-31', 'periodyear': '2026-01-31',"
            + " 'perioddate': '2026-01-31'}" + extraRows + "]}]},"
            + " "
            + "'open': {'formId': 'hsas_calperiodtype', 'pkId': 41,"
            + " 'parentFormId': 'hsas_calperiodtypelist'},"
            + " 'steps': [" + steps + "], 'dump': ['hsas_calperiodtype']}";
    }

    @Test
    void overlappingPeriodsAreRefusedOnSave() {
        // February starting 2026-01-20 lies inside January's 2026-01-01 to 2026-01-31, so the save
        // is cancelled.
        String out = String.join("\n", Host.run(scenario(", {'periodname': 'Feb', 'startdate': '2026-01-20', 'enddate': '2026-02-28',"
            + " 'periodyear': '2026-02-28', 'perioddate': '2026-02-28'}", "{'operate': 'save'}")));
        assertTrue(out.contains("confirm updateEntryEntityView: 存在重复的期间开始日期与结束日期。"), out);
        assertTrue(out.contains("operation save cancelled"), out);
    }

    @Test
    void batchGenerateAppendsMonthlyPeriodsAfterTheLastOne() {
        // Three monthly periods from 2026-02-01 give February, March and April, the last ending
        // 2026-04-30.
        String out = String.join("\n", Host.run(scenario("", "{'operate': 'batchgenerate'}, {'setValue': 'rowcount', 'value': 3},"
            + " {'setValue': 'startdate', 'value': '2026-02-01'}, {'setValue': 'perioddate', 'value': 'enddate'},"
            + " {'setValue': 'ratedate', 'value': 'enddate'}, {'setValue': 'raterule', 'value': '1'}, {'setValue': 'rateday', 'value': 5},"
            + " {'operate': 'batchgenerate'}")));
        // The dialog gets the frequency, its start rule and the existing period as text dates.
        assertTrue(out.contains("showForm hsas_calperiodgenerate Modal {monthday=1, halfmonthfirstday=0, calfrequency.type=MONTH, calfrequency=3,"
            + " weekday=0, calPeriod=[{startdate=2026-01-01, enddate=2026-01-31}], halfmonthsecday=0} callback batchgenerate"), out);
        assertTrue(out.contains("head: text 生成成功"), out);
        assertTrue(out.contains("fcontent: html <p>生成的首个期间的期间起止日期：</p><p>2026/02/01-2026/02/28</p>"
            + "<p>生成的最后一个期间的期间起止日期：</p><p>2026/04/01-2026/04/30</p>"), out);
    }

    @Test
    void monthlyPeriodsKeepTheirStartDayAfterAShortMonth() {
        // The replacements move the start day to 30 and the existing period to
        // 2025-12-30..2026-01-29, so generation from 2026-01-30 follows straight on from it.
        String out = String.join("\n", Host.run(scenario("", "{'operate': 'batchgenerate'}, {'setValue': 'rowcount', 'value': 3},"
            + " {'setValue': 'startdate', 'value': '2026-01-30'}, {'setValue': 'perioddate', 'value': 'enddate'},"
            + " {'setValue': 'ratedate', 'value': 'enddate'}, {'setValue': 'raterule', 'value': '1'}, {'setValue': 'rateday', 'value': 5},"
            + " {'operate': 'batchgenerate'}").replace("'monthday': 1", "'monthday': 30")
            .replace("'startdate': '2026-01-01', 'enddate': '2026-01-31'", "'startdate': '2025-12-30', 'enddate': '2026-01-29'")));
        // February has no 30th: its period starts on the 28th, and March's on the 30th again.
        assertTrue(out.contains("fcontent: html <p>生成的首个期间的期间起止日期：</p><p>2026/01/30-2026/02/27</p>"
            + "<p>生成的最后一个期间的期间起止日期：</p><p>2026/03/30-2026/04/29</p>"), out);
    }

    @Test
    void generationRulesAreCheckedInTheDialog() {
        // Three attempts are rejected: 30 periods exceeds the 1 to 24 limit, 2026-02-05 does not
        // fall on start day 1, and 2026-01-01 falls in the existing January period. No attempt
        // generates anything.
        String out = String.join("\n", Host.run(scenario("", "{'operate': 'batchgenerate'}, {'setValue': 'rowcount', 'value': 30},"
            + " {'operate': 'batchgenerate'}, {'setValue': 'rowcount', 'value': 2}, {'setValue': 'startdate', 'value': '2026-02-05'},"
            + " {'operate': 'batchgenerate'}, {'setValue': 'startdate', 'value': '2026-01-01'}, {'operate': 'batchgenerate'}")));
        assertTrue(out.contains("请填写大于0且小于等于24的整数。"), out);
        assertTrue(out.contains("operation batchgenerate cancelled"), out);
        assertTrue(out.contains("error: 填入的日期与所属期间起始规则的起始日不符，请重新填写！"), out);
        // Monthly periods start on day 1; 2026-01-01 lies inside January, which exists.
        assertTrue(out.contains("填入的日期与分录已存在的期间起止日期重叠，请重新填写！"), out);
        assertFalse(out.contains("生成成功"), out);
    }

    @Test
    void deletingPeriodsKeepsTheReferencedOnes() {
        // January gains id 51 and number P2601 and is used by payroll task 1 through calperiod,
        // and March is added as 53. Rows 0 and 1, January and March, are selected for deletion and
        // the prompt is confirmed.
        String out = String.join("\n", Host.run(scenario(", {'id': 53, 'periodnumber': 'P2603', 'periodname': 'Mar', 'startdate': '2026-03-01',"
            + " 'enddate': '2026-03-31', 'periodyear': '2026-03-31', 'perioddate': '2026-03-31'}",
            "{'gridSelect': 'entryentity', 'rows': [0, 1]}, {'operate': 'deleteentry'}, {'confirm': 'deleteentry', 'result': 'Yes'}")
            .replace("{'periodname': 'Jan',", "{'id': 51, 'periodnumber': 'P2601', 'periodname': 'Jan',")
            .replace("'data': {", "'data': {'hsas_calpayrolltask': [{'id': 1, 'number': 'T1', 'calperiod': {'id': 51}}], ")));
        // The count in the prompt is the number of selected rows.
        assertTrue(out.contains("confirm deleteentry: 你已选择2条记录，删除后不可恢复，是否继续？"), out);
        // January is used by a payroll task: it stays, March goes.
        assertTrue(out.contains("showForm hsbp_operationresult Modal {message=共2条记录，删除成功1条，失败1条。,"
            + " failList=[P2601：存在引用不能被删除，“hsas_calpayrolltask”的字段“calperiod”引用了此资料数据。]}"), out);
    }
}
