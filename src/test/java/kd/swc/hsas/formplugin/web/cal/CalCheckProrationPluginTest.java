/*
 * Exercises the dialog that confirms proration tasks before a payroll calculation. It opens from
 * the calculation table list with the file ids, record ids, task id and date range as custom
 * parameters, and shows the qualifying proration tasks in an embedded list. Chosen tasks can be
 * marked as not to handle. A confirmed handle calls the proration service, opens a progress dialog
 * and closes the list and the dialog. SCENARIO is the shared script, and the tests change its
 * steps by string replacement.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/**
 * J8: proration tasks confirmed before a calculation. Ids are of the size real ones have (they travel as
 * JSON between the dialog and its embedded list).
 */
class CalCheckProrationPluginTest {

    /**
     * Records 3000000201 and 3000000202 both carry item 11; scheme 71 prorates item 11 and scheme
     * 72 only item 99. PR3 therefore drops out by its scheme and PR4 by its status A, leaving PR1
     * for file 4000001201 and PR2 for 4000001202. The steps select PR2 in the embedded list, mark
     * it, then handle and confirm.
     */
    private static final String SCENARIO = "{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_calpayrolltask': [{'id': 1, 'number': 'T1', 'name': '"
            + "May run', 'taskstatus': '1', 'ishandleproration': true, 'startdate': '2026-05-01', 'enddate': '2026-05-31'}], "
            + "'hsas_caltable': [{'id': 3000000201, 'caltask': {'id': 1}, 'calmainid': 0, 'salaryfile': {'id': 4000001201, 'n"
            + "umber': 'F001'}, 'calstate': '2', 'hsas_caltableentry': [{'salaryitem': {'id': 11, 'number': 'S001'}, 'calamou"
            + "ntvalue': 1000}]}, {'id': 3000000202, 'caltask': {'id': 1}, 'calmainid': 0, 'salaryfile': {'id': 4000001202, '"
            + "number': 'F002'}, 'calstate': '1', 'hsas_caltableentry': [{'salaryitem': {'id': 11, 'number': 'S001'}, 'calamo"
            + "untvalue': 2000}]}], 'hsas_prorationscheme': [{'id': 71, 'entryentity': [{'salaryitem': {'id': 11}}]}, {'id': "
            + "72, 'entryentity': [{'salaryitem': {'id': 99}}]}], 'hsas_prorationtask': [{'id': 3000000801, 'number': 'PR1', "
            + "'salaryfile': {'id': 4000001201}, 'status': 'C', 'prorationdate': '2026-05-10', 'prorationschv': {'id': 71}}, "
            + "{'id': 3000000802, 'number': 'PR2', 'salaryfile': {'id': 4000001202}, 'status': 'C', 'prorationdate': '2026-05"
            + "-20', 'prorationschv': {'id': 71}}, {'id': 3000000803, 'number': 'PR3', 'salaryfile': {'id': 4000001201}, 'sta"
            + "tus': 'C', 'prorationdate': '2026-05-12', 'prorationschv': {'id': 72}}, {'id': 3000000804, 'number': 'PR4', 's"
            + "alaryfile': {'id': 4000001201}, 'status': 'A', 'prorationdate': '2026-05-12', 'prorationschv': {'id': 71}}]}, "
            + "'open': {'formId': 'hsas_checkprorationtask', "
            + "'parentFormId': 'hsas_caltablelist', "
            + "'customParams': {'isOperable': true, 'salaryFileIdSet': '[4000001201,4000001202]', 'calTableListStr"
            + "': '[3000000201,3000000202]', 'isAllFlag': true, 'startDate': '2026-05-01 00:00:00', 'endDate': '2026-05-31 23"
            + ":59:59', 'calTaskId': 1}}, 'steps': [{'select': [3000000802]"
            + ", 'form': 'hsas_calrecord_list'}, {'operate': 'donothing_markunhandle'}, {'operate': 'donothing_handle'}, {'co"
            + "nfirm': 'donothing_handle', 'result': 'Yes'}], 'dump': ['hsas_calprorationrel', 'hsas_calpayrolltask']}";

    @Test
    void marksAreSavedAndTheMarkedTasksAreHandled() {
        String out = String.join("\n", Host.run(SCENARIO));
        // The embedded list shows the completed May tasks of the two files whose scheme prorates an item of the records (PR1, PR2).
        assertTrue(out.contains("list hsas_queryprorationrecord: 2 rows"), out);
        assertTrue(out.contains("confirm donothing_handle: 对本次核算任务的核算人员执行分段，是否确定？"), out);
        assertTrue(out.contains("service hscs/IHSCSService.handleProration [1, 1001, ["), out);
        // prorationCount stays 2: PR2 is counted even though it was marked not to be handled.
        assertTrue(out.contains("showForm hsas_prorationprogress Modal {prorationCount=2, calTaskId=1, isAddPerson=true} callback hsas_prorationprogress"), out);
        // The embedded list closes before the dialog that holds it.
        assertTrue(out.contains("close hsas_calrecord_list\nclose hsas_checkprorationtask"), out);
        // PR2 was marked not to be handled: its relation keeps the mark and stays new; PR1 is handled.
        assertTrue(out.contains("prorationschv=prorationschv{id=71}}, salaryfile=4000001202, caltask=1, caltableid=3000000202, ishandle=0, handlestate=3"), out);
        assertTrue(out.contains("prorationschv=prorationschv{id=71}}, salaryfile=4000001201, caltask=1, caltableid=3000000201, ishandle=1, handlestate=1"), out);
    }

    @Test
    void theDispatchedJobRunsAndWritesWhatTheProgressDialogAndItsBallRead() {
        // Appending runJobs and a progress poll makes the dispatched job run and the progress
        // dialog read its result.
        String out = String.join("\n", Host.run(SCENARIO.replace("'result': 'Yes'}]", "'result': 'Yes'}, {'runJobs': true}, {'progress': 'progressbarap', 'form': 'hsas_prorationprogress'}]")));
        assertTrue(out.contains("progress 100: 分段处理已完成\ncustomdata {failCount=0, success=true, successCount=2}"), out);
        assertTrue(out.contains("successcount: text 2\nfailcount: text 0\ntodocount: text 0"), out);
        // The dispatched task's id ends the cache key handle_param_<id> in the SWC_CAL cache,
        // where the job's task id and count are kept. Copying into a TreeMap sorts the keys, so
        // the printed map has a fixed order.
        java.util.regex.Matcher task = java.util.regex.Pattern.compile("dispatch kd.swc.hsas.formplugin.task.ProrationTask (\\S+)").matcher(out);
        assertTrue(task.find(), out);
        assertEquals("{calTaskId=1, prorationCount=2}", String.valueOf(new java.util.TreeMap<>(
            kd.swc.hsbp.common.cache.SWCAppCache.get("SWC_CAL").get("handle_param_" + task.group(1), java.util.Map.class))));
    }

    @Test
    void markingWithoutAChosenTaskAsksForOne() {
        // Removing the select step leaves nothing chosen, so marking only shows a tip asking to
        // pick at least one record.
        String out = String.join("\n", Host.run(SCENARIO.replace("{'select': [3000000802], 'form': 'hsas_calrecord_list'}, ", "")));
        assertTrue(out.contains("tip: 请至少选择一条记录进行检查分段。"), out);
    }
}
