/*
 * Tests the payroll task list (bos_list on hsas_calpayrolltask). It seeds three tasks with
 * different calculation list statuses and, per test, calculation records in hsas_caltable. onList
 * wraps every step so it acts on the list, even while a dialog or child form opened by an earlier
 * step sits on top. The tests cover opening a task's calculation list, modify, close, reopen and
 * abandon, recovering and releasing salary slips, and running a template's schedule. Store reads
 * the resulting statuses back.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import host.Store;

class CalPayrollTaskListTest {

    /**
     * caltablestatus 1, 3 and 2 produce the three hyperlink cases: opening normally, offering a
     * rebuild, and still rebuilding.
     */
    private static final String TASKS = "'hsas_calpayrolltask': ["
        + " {'id': 5, 'number': 'T-05', 'name': 'May', 'taskstatus': '1', 'caltablestatus': '1', 'org': {'id': 10, 'name': 'Org A'}},"
        + " {'id': 6, 'number': 'T-06', 'name': 'June', 'taskstatus': '1', 'caltablestatus': '3', 'org': {'id': 10, 'name': 'Org A'}},"
        + " {'id': 7, 'number': 'T-07', 'name': 'July', 'taskstatus': '1', 'caltablestatus': '2', 'org': {'id': 10, 'name': 'Org A'}}]";

    private static String run(String records, String steps) {
        return String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {" + TASKS + ", 'hsas_caltable': [" + records + "]},"
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_calpayrolltask'},"
            + " 'steps': [" + onList(steps) + "]}"));
    }

    /** The steps, each on the task list (the first bos_list) whatever child form opens over it. */
    private static String onList(String steps) {
        // fastjson parses the single-quoted step objects; each one is re-serialized inside a
        // wrapper that targets the first bos_list, and the wrappers are joined back into array
        // text.
        return JSON.parseArray("[" + steps + "]").stream().map(step -> "{'on': 'bos_list', 'index': 0, 'step': " + step + "}")
            .collect(Collectors.joining(", "));
    }

    private static String taskStatus(long id) {
        return Store.byId("hsas_calpayrolltask", id).getString("taskstatus");
    }

    @Test
    void taskNameOpensItsCalculationListOrTheRebuildDialogs() {
        // ordered by caltablestatus desc: July (2), June (3)... then May
        String out = run("", "{'hyperLink': 'name', 'row': 2}, {'hyperLink': 'name', 'row': 0}, {'hyperLink': 'name', 'row': 1},"
            + " {'confirm': 'datarebuildexception', 'result': 'Yes'}");
        // May (status 1) opens its calculation list in a new tab, carrying the task's id, number
        // and name.
        assertTrue(out.contains("showForm hsas_caltablelist MainNewTabPage {payrolltaskdataid=5, payrolltaskdatanumber=T-05, name=May"), out);
        // July (status 2) only gets the notice that rebuilding is still in progress.
        assertTrue(out.contains("confirm datarebuildloading: 核算名单数据正在重建中，请稍后再试。"), out);
        assertTrue(out.contains("confirm datarebuildexception: 核算名单数据重建异常，是否重新生成？"), out);
        assertTrue(out.contains("success: 核算名单数据重建完成。"), out);
        // June (status 3) asks to rebuild; answering Yes rebuilds the data and sets the status
        // back to 1.
        assertEquals("1", Store.byId("hsas_calpayrolltask", 6L).getString("caltablestatus"));
    }

    @Test
    void modifyOpensOnlyATaskWhosePersonsAreAllUncalculated() {
        // Task 5 has one record with calstate 1 and one with calstate 2, so not every person is
        // uncalculated.
        String out = run("{'id': 50, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 1}, {'id': 51, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 2}",
            "{'select': [5]}, {'operate': 'donothing_modify'}");
        assertTrue(out.contains("error: 只有核算任务中没有添加核算人员，或者核算人员的核算状态都为 “未计算”时才允许进行数据修改。"), out);

        out = run("{'id': 50, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 1}", "{'select': [5]}, {'operate': 'donothing_modify'}");
        // With calstate 1 as its only record, the task opens for editing with from=modify.
        assertTrue(out.contains("showForm hsas_calpayrolltask MainNewTabPage {pkId=5, from=modify}"), out);
    }

    @Test
    void closeOnlyWhenEveryMainRecordIsSettledThenReopenAndAbandon() {
        // Task 5's only record has calstate 9, which counts as ended; task 6's record has calstate
        // 7, which blocks closing.
        String records = "{'id': 50, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 9}, {'id': 60, 'caltask': {'id': 6}, 'calmainid': 0, 'calstate': 7}";
        String out = run(records, "{'select': [6]}, {'operate': 'donothing_finish'}, {'select': [5]}, {'operate': 'donothing_finish'},"
            + " {'confirm': 'finish', 'result': 'Yes'}");
        assertTrue(out.contains("error: 核算任务中存在核算状态不为“已结束”的核算记录，不能关闭任务。"), out);
        assertTrue(out.contains("confirm finish: 核算任务关闭后将不能再添加计薪人员，并且不能修改核算结果，确定要关闭吗？"), out);
        // Closing after Yes sets task 5 to status 2, while the refused task 6 stays at 1.
        assertEquals("2", taskStatus(5));
        assertEquals("1", taskStatus(6));

        run(records, "{'select': [5]}, {'operate': 'donothing_finish'}, {'confirm': 'finish', 'result': 'Yes'}, {'operate': 'donothing_unfinish'},"
            + " {'select': [6]}, {'operate': 'abandon'}, {'confirm': 'abandon', 'result': 'Yes'}");
        // Reopening brings task 5 back to 1, and abandoning after Yes sets task 6 to 3.
        assertEquals("1", taskStatus(5));
        assertEquals("3", taskStatus(6));
    }

    @Test
    void recoverCountsTheReleasedApprovedRecordsAndRecallsTheirSlips() {
        // Across tasks 5 and 6 there are three records, two of them with salarystatus 3 (50 and
        // 60) and one with 1 (51). The confirm dialog shows totalNum 3, enable 2 and disenable 1.
        String out = run("{'id': 50, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 7, 'salarystatus': '3'},"
            + " {'id': 51, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 7, 'salarystatus': '1'},"
            + " {'id': 60, 'caltask': {'id': 6}, 'calmainid': 0, 'calstate': 6, 'salarystatus': '3'}",
            "{'select': [5, 6]}, {'operate': 'donothing_recover'}, {'closed': 'recoverSalarySlip', 'returnData': {'isOk': true}}");
        assertTrue(out.contains("showForm hsas_recoverconfirm Modal {totalNum=3, calTableNum=2, enable=2, disenable=1, recoverlock=recoverSalarySlip"), out);
        // Once the dialog returns isOk, only the records that had salarystatus 3 move to 5; record
        // 51 keeps 1.
        assertEquals("5", Store.byId("hsas_caltable", 50L).getString("salarystatus"));
        assertEquals("1", Store.byId("hsas_caltable", 51L).getString("salarystatus"));
        assertEquals("5", Store.byId("hsas_caltable", 60L).getString("salarystatus"));
    }

    @Test
    void releaseRunsTheDialogChainThenPublishesTheApprovedRecordsSlips() {
        // The chain runs in order. The pay confirm dialog returns content and a view choice, which
        // are passed on to the second confirm dialog. That dialog returns the final choices, and
        // the release starts in the background.
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {"
            + " 'hsas_calpayrolltask': [{'id': 3000000005, 'number': 'T-05', 'name': 'May', 'taskstatus': '1', 'caltablestatus': '1', 'country': {'id': 1}}],"
            + " 'hsbs_salaryparameter': [{'id': 1, 'number': 'salaryslip_encrypt', 'encryptlevel': '0'}],"
            + " 'hsas_caltable': [{'id': 50, 'caltask': {'id': 3000000005}, 'calmainid': 0, 'calstate': 7, 'salarystatus': '1'},"
            + "  {'id': 51, 'caltask': {'id': 3000000005}, 'calmainid': 0, 'calstate': 3, 'salarystatus': '1'}]},"
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_calpayrolltask'},"
            + " 'steps': [" + onList("{'select': [3000000005]}, {'operate': 'donothing_release'},"
            + "  {'closed': 'paySalarySlipByTask', 'returnData': {'isOk': true, 'content': 'May slips', 'useview': '0'}},"
            + "  {'closed': 'paySalarySlipMany', 'returnData': {'isOk': true, 'paynum': 1, 'checkuncreatebox': true, 'checkcreatebox': true}}") + "]}"));
        assertTrue(out.contains("showForm hsas_paysalaryconfirm Modal {isone=false, iscaltable=true, countryId=1} callback paySalarySlipByTask"), out);
        // The second dialog shows the first dialog's content and counts both records of the one
        // task.
        assertTrue(out.contains("showForm hsas_manysecondconfirm Modal {content=May slips, iscaltable=false, totalNum=2, totalTaskNum=1"), out);
        assertTrue(out.contains("success: 后台已开始进行发布工资条处理，请耐心等候。"), out);
        // Only record 50, with calstate 7, is published to salarystatus 3; record 51, with
        // calstate 3, is left alone.
        assertEquals("3", Store.byId("hsas_caltable", 50L).getString("salarystatus"));
        assertEquals("1", Store.byId("hsas_caltable", 51L).getString("salarystatus"));
    }

    @Test
    void aChosenTemplateRunsItsSchedulePlanNow() {
        // Template 31 has schedule 801, whose job is 901, and a history version in force. Template
        // 32 has an empty schedule. The steps open the template picker, then return 32 and then
        // 31.
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {" + TASKS + ","
            + " 'hsas_caltasknewtpl': [{'id': 31, 'number': 'TPL-1', 'schedule': '801', 'enable': '1', 'status': 'C'},"
            + "  {'id': 32, 'number': 'TPL-2', 'schedule': '', 'enable': '1', 'status': 'C'}],"
            + " 'hsas_caltasknewtplhis': [{'id': 3101, 'boid': 31, 'bsed': '2020-01-01', 'bsled': '2999-12-31', 'datastatus': '1'}],"
            + " 'sch_schedule': [{'id': 801, 'job': {'id': 901}}], 'sch_job': [{'id': 901, 'name': 'create tasks', 'enable': true}]},"
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_calpayrolltask'},"
            + " 'steps': [" + onList("{'operate': 'donothing_addbytpl'}, {'closedList': 'action_add_by_tpl', 'pks': [32]},"
            + "  {'closedList': 'action_add_by_tpl', 'pks': [31]}") + "]}"));
        assertTrue(out.contains("showForm bos_list Modal {calTask=true} callback action_add_by_tpl"), out);
        // Picking template 32 fails because its schedule is empty.
        assertTrue(out.contains("error: 调度计划为空"), out);
        // Picking template 31 dispatches its schedule's job at once as the current user.
        assertTrue(out.contains("dispatch job 901 BIZ as user 1001"), out);
        assertTrue(out.contains("message: 调度作业已执行，请稍后查询调度任务列表"), out);
    }
}
