/*
 * Drives the salary-file picker of a payroll task through the host and checks the printed log.
 * scenario builds the input from CalData's task and records and gives the task a rule on salary
 * item 11. It adds an admin-org tree, six salary files and three proration tasks before opening
 * the picker for the given task id. One test also reads the progress info back from the app cache.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** J7: adding persons (salary files) to a payroll task. */
class CalPersonF7ListTest {

    /**
     * A null bsled leaves out the end date; every file starts on 2026-01-01 in org 100.
     */
    private static String file(long id, String number, long group, String payStatus, String bsled) {
        return "{'id': " + id + ", 'number': '" + number + "', 'payrollgroup': {'id': " + group + "}, 'paystatus': '" + payStatus
            + "', 'status': 'C', 'bsed': '2026-01-01'" + (bsled == null ? "" : ", 'bsled': '" + bsled + "'") + ", 'org': {'id': 100}}";
    }

    /**
     * A super user, so no permission or org limit narrows the picker.
     */
    private static String scenario(long taskId, String steps) {
        return scenario("{'id': 1001, 'superUser': true}", taskId, steps);
    }

    private static String scenario(String user, long taskId, String steps) {
        // The replace takes effect only where CalData's task text contains this fragment; it gives
        // the task a rule on item 11, the item that proration scheme 71 covers.
        String taskWithRule = CalData.TASK_AND_ITEMS.replace("'isautoprorationtask': false}",
            "'isautoprorationtask': false, 'calrulev': {'id': 40, 'calruleitementry': [{'salaryitem': {'id': 11}}]}}");
        return "{'user': " + user + ", 'data': {" + taskWithRule + ", " + CalData.CALTABLES + ","
            + " 'haos_adminorghr': [{'id': 30, 'name': 'Group'}, {'id': 31, 'name': 'R&D', 'parentorg': {'id': 30}},"
            + "   {'id': 33, 'name': 'Lab', 'parentorg': {'id': 31}}, {'id': 32, 'name': 'Sales', 'parentorg': {'id': 30}}],"
            + " 'hsas_salaryfile': [" + file(501, "F101", 7, "1", null) + ", " + file(502, "F102", 7, "1", null) + ", "
            + file(503, "F103", 8, "1", null) + ", " + file(504, "F104", 7, "0", null) + ", " + file(505, "F105", 7, "1", "2026-03-31") + ", "
            + file(1201, "F001", 7, "1", null) + "],"
            + " 'hsas_prorationscheme': [{'id': 71, 'entryentity': [{'salaryitem': {'id': 11}}]}],"
            + " 'hsas_prorationtask': [{'id': 801, 'salaryfile': {'id': 501}, 'status': 'C', 'prorationdate': '2026-05-15', 'prorationschv': {'id': 71}},"
            + "   {'id': 802, 'salaryfile': {'id': 503}, 'status': 'C', 'prorationdate': '2026-05-16', 'prorationschv': {'id': 71}},"
            + "   {'id': 803, 'salaryfile': {'id': 501}, 'status': 'C', 'prorationdate': '2026-06-02', 'prorationschv': {'id': 71}}]},"
            + " 'open': {'formId': 'hsas_calpersonf7', 'parentFormId': 'hsas_caltablelist',"
            + " 'customParams': {'payrolltaskdataid': " + taskId + "}},"
            + " 'steps': [" + steps + "], 'dump': ['hsas_caltable']}";
    }

    @Test
    void chosenFilesBecomeRecordsOfTheTaskAndAMatchingProrationTaskIsOffered() {
        String out = String.join("\n", Host.run(scenario(1, "{'select': [501, 502]}, {'operate': 'addcalperson'},"
            + " {'closed': 'closeaddpersonprogress', 'returnData': 'openConfirmProrationPage', 'form': 'hsas_calpersonf7'},"
            + " {'confirm': 'listProrationTask', 'result': 'Yes', 'form': 'hsas_calpersonf7'}")));
        // Eligible: the task's payroll group, paying, active in May, not yet in the task.
        assertTrue(out.contains("list hsas_salaryfile: 2 rows"), out);
        // The form operation is cancelled, and the add itself goes through the service call
        // checked next.
        assertTrue(out.contains("operation addcalperson cancelled"), out);
        // Task 1 and the two chosen file ids, in selection order.
        assertTrue(out.contains("service hscs/IHSCSService.addCalPerson [1, [501, 502]]"), out);
        assertTrue(out.contains("showForm hsas_addpersonprogress Modal {taskId=1, name=May run, startDate=2026-05-01, endDate=2026-05-31,"
            + " showProrationListPage=1} callback closeaddpersonprogress"), out);
        assertTrue(out.contains("enable addcalperson,delcalperson,save"), out);
        // F101 has a proration task in May: confirm, then the check dialog with the new record of F101 and F102.
        assertTrue(out.contains("confirm listProrationTask: 本次添加人员检查到有匹配的分段任务，请前往确认分段任务？"), out);
        // Both added files go to the check dialog. Of the proration tasks, 802 is for file 503,
        // which was not added, and 803 falls in June, so only 801 is listed.
        assertTrue(out.contains("showForm hsas_checkprorationtask Modal {calTaskId=1, salaryFileIdSet=[501,502]"), out);
        // The task's May period spans whole days, from midnight of the first to 23:59:59 of the
        // last.
        assertTrue(out.contains("startDate=2026-05-01 00:00:00, endDate=2026-05-31 23:59:59, isAllFlag=true, isOperable=true}"), out);
        // Its list holds the added files' tasks of May that prorate an item of the new records (the rule's).
        assertTrue(out.contains("list hsas_queryprorationrecord: 1 rows\n  {id=801,"), out);
        // The parent is unlocked and both lists refreshed; the added files are no longer offered.
        assertTrue(out.contains("viewcalresultcoverdata=false") && out.contains("viewcalresultcoverdata=true"), out);
        // 503 is in group 8, 504 has paystatus 0 and 505 ends in March, so only 501 and 502 were
        // offered; after their add none remain.
        assertTrue(out.contains("list hsas_salaryfile: 0 rows"), out);
        assertTrue(out.contains("salaryfile=hsas_salaryfile{id=501, number=F101") && out.contains("calstate=1"), out);
    }

    @Test
    void theProgressCountsTheAddedFilesAsSuccesses() {
        String out = String.join("\n", Host.run(scenario(1, "{'select': [501, 502]}, {'operate': 'addcalperson'},"
            + " {'progress': 'addprogressbarap', 'form': 'hsas_addpersonprogress'}")));
        // Both chosen files count as added, and none failed or wait.
        assertTrue(out.contains("addsuccesscount: text 2\naddfailcount: text 0\naddtodocount: text 0"), out);
        // The cache key ends with the task id, 1 here, and the info keeps the file ids in
        // selection order.
        assertEquals(List.of(501L, 502L), SWCAppCache.get("hsas").get("cache_addperson_key_1", CalPersonAddProgressInfo.class).getFileIds());
    }

    /** The picker's tree holds the admin orgs the user may add persons of, with the orgs below them. */
    @Test
    void theTreeHoldsTheUsersAdminOrgsWithTheirSubOrgs() {
        // A user without super rights, limited to org 100 and admin org 31.
        String out = String.join("\n", Host.run(scenario("{'id': 1002, 'superUser': false, 'perms': ['0=KX5+RHU1BC'], 'orgs': [100],"
            + " 'adminOrgs': [31]}", 1, "")));
        // Org 31 and its child 33 show, while their parent 30 and sibling 32 do not.
        assertTrue(out.contains("tree adminorg: [R&D, Lab]"), out);
    }

    @Test
    void aClosedTaskTakesNoPersons() {
        // Task 2 is refused as closed before any service call.
        String out = String.join("\n", Host.run(scenario(2, "{'operate': 'addcalperson'}")));
        assertTrue(out.contains("error: 当前核算任务已经关闭，不能再添加核算人员！"), out);
        assertFalse(out.contains("IHSCSService.addCalPerson"), out);
    }
}
