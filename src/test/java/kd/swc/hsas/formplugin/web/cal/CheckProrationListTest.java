package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** J8 and J18: the proration check dialog over two records of a payroll task, its embedded task list, the proration job and its ball. */
class CheckProrationListTest {

    private static final String SCENARIO = "{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_calpayrolltask': [{'id': 1, 'number': 'T1',"
        + " 'name': 'May run', 'taskstatus': '1', 'ishandleproration': true, 'startdate': '2026-05-01', 'enddate': '2026-05-31'}],"
        + " 'hsas_caltable': [{'id': 9000000201, 'caltask': {'id': 1}, 'calmainid': 0, 'salaryfile': {'id': 9000000301}, 'calstate': '2',"
        + "  'hsas_caltableentry': [{'salaryitem': {'id': 11}}]}, {'id': 9000000202, 'caltask': {'id': 1}, 'calmainid': 0,"
        + "  'salaryfile': {'id': 9000000302}, 'calstate': '1', 'hsas_caltableentry': [{'salaryitem': {'id': 11}}]}],"
        + " 'hsas_prorationscheme': [{'id': 71, 'entryentity': [{'salaryitem': {'id': 11}}]}, {'id': 72, 'entryentity': [{'salaryitem': {'id': 99}}]}],"
        + " 'hsas_prorationtask': [{'id': 9000000801, 'salaryfile': {'id': 9000000301}, 'status': 'C', 'prorationdate': '2026-05-10', 'prorationschv': {'id': 71}},"
        + "  {'id': 9000000802, 'salaryfile': {'id': 9000000302}, 'status': 'C', 'prorationdate': '2026-05-20', 'prorationschv': {'id': 71}},"
        + "  {'id': 9000000803, 'salaryfile': {'id': 9000000301}, 'status': 'C', 'prorationdate': '2026-05-12', 'prorationschv': {'id': 72}},"
        + "  {'id': 9000000804, 'salaryfile': {'id': 9000000301}, 'status': 'C', 'prorationdate': '2026-06-12', 'prorationschv': {'id': 71}}]},"
        + " 'open': {'formId': 'hsas_checkprorationtask', 'parentFormId': 'hsas_caltablelist', 'customParams': {'isOperable': true,"
        + "  'salaryFileIdSet': '[9000000301,9000000302]', 'calTableListStr': '[9000000201,9000000202]', 'isAllFlag': true,"
        + "  'startDate': '2026-05-01 00:00:00', 'endDate': '2026-05-31 23:59:59', 'calTaskId': 1}},"
        + " 'steps': [{'operate': 'donothing_handle'}, {'confirm': 'donothing_handle', 'result': 'Yes'}]}";

    /** The embedded list is created after the dialog has cached its filter: its first load shows only May's tasks that prorate an item of the records. */
    @Test
    void theEmbeddedListsFirstLoadIsFiltered() {
        String out = String.join("\n", Host.run(SCENARIO));
        assertTrue(out.contains("open hsas_calrecord_list {windowPageId=") && out.contains("list hsas_queryprorationrecord: 2 rows"), out);
    }

    /** The proration job's ball: before the job has run its parameters are not there yet, after it ran the job has ended. */
    @Test
    void theProrationJobsBallTellsItsState() {
        String out = String.join("\n", Host.run(SCENARIO.replace("'result': 'Yes'}]", "'result': 'Yes'}, {'taskClick': 'click'}, {'runJobs': true},"
            + " {'taskClick': 'click'}]")));
        assertTrue(out.contains("message: 任务信息已过期，请重试\ntask removed task-"), out);
        assertTrue(out.contains("message: 任务已经结束，可进入核算任务查看分段结果\ntask removed task-"), out);
    }

    /** Ids small enough for an Integer (as JSON gives them back) still find the files' proration tasks: the job handles both. */
    @Test
    void smallIdsAreHandledAsLargeOnes() {
        String out = String.join("\n", Host.run(SCENARIO.replace("9000000", "")));
        assertTrue(out.contains("showForm hsas_prorationprogress Modal {prorationCount=2, calTaskId=1"), out);
    }
}
