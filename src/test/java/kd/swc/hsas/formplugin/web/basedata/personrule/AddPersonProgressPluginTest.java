/*
 * Opens the add-person progress dialog of payroll task 5 over a progress record seeded in the hsas
 * app cache, runs one tick, then closes it. The cached status and counts decide what the tick
 * shows. A finished run prints counts, a result message and the proration check. A running job is
 * handed to a background task when the dialog closes.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static kd.swc.hsas.formplugin.web.basedata.personrule.RuleScenario.R;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class AddPersonProgressPluginTest {
    /**
     * A finished run of 2 files: 1 success, 1 failure, and file 601 added. The fragment ends with
     * a comma because startDate follows it.
     */
    private static final String COUNTS = "'total': 2, 'finish': 2, 'remain': 0, 'success': 1, 'fail': 1, 'failList': ['F602 is in the task'], 'fileIds': [601], ";

    private static String progress(String status, String params) {
        return progress(status, COUNTS, params);
    }

    /**
     * counts and params are spliced in raw. counts must end with ", " or be empty, and params must
     * start with a comma or be empty.
     */
    private static String progress(String status, String counts, String params) {
        return RuleScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_caltable': [{'id': 701, 'caltask': {'id': 5}, 'salaryfile': {'id': 601}}, {'id': 702, 'caltask': {'id': 6}, 'salaryfile': {'id': 601}}]},"
            + " 'appCache': {'hsas': {'cache_addperson_key_5': {'status': " + status + ", " + counts + "'startDate': 1765940400000}}},"
            + " "
            + "'open': {'formId': 'hsas_addpersonprogress', 'parentFormId': 'hsas_caltablelist',"
            + "  'customParams': {'taskId': 5, 'name': 'May', 'startDate': '2024-05-01', 'endDate': '2024-05-31'" + params + "}" + "},"
            + " 'steps': [{'progress': 'addprogressbarap'}, {'close': true}]}");
    }

    @Test
    void finishedAddShowsCountsAndTheResultThenTheProrationCheck() {
        String out = progress("2", ", 'showProrationListPage': '1', 'isUseRule': '1'");
        assertTrue(out.contains("visible prorationflexpanelap=false"), out);
        assertTrue(out.contains("addsuccesscount: text 1"), out);
        assertTrue(out.contains("addfailcount: text 1"), out);
        assertTrue(out.contains("addprogressbarap: progress 100"), out);
        assertTrue(out.contains("message=共添加2个核算人员，1个添加成功，1个添加失败"), out);
        // File 601 is in cal table 701 of task 5 and also in 702 of task 6, but only 701 is passed
        // on.
        assertTrue(out.contains("showForm hsas_checkprorationtask Modal {calTaskId=5, salaryFileIdSet=[601], calTableListStr=[701]"), out);
    }

    @Test
    void closingWhileRunningMovesTheJobToAProgressBall() {
        String out = progress("1", "");
        assertTrue(out.contains("dispatch kd.swc.hsas.formplugin.task.AddPersonTask"), out);
        assertTrue(out.contains("show task"), out);
        assertTrue(out.contains("returnDataToParent lockCalTableListButton"), out);
        // The task record stores the payroll task id 5 as its business task id.
        assertEquals(5L, Store.rows("hsbp_taskrecord").get(0).getLong("businesstaskid"));
    }

    @Test
    void aTickBeforeTheJobHasSetItsTotalsShowsNothingDoneYet() {
        // With status 0 and no counts at all, the bar still reports 0.
        String out = progress("0", "", "");
        assertTrue(out.contains("addprogressbarap: progress 0"), out);
    }
}
