package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;

class CalPayrollTaskListTest {

    private static final String TASKS = "'hsas_calpayrolltask': ["
        + " {'id': 5, 'number': 'T-05', 'name': 'May', 'taskstatus': '1', 'caltablestatus': '1', 'org': {'id': 10, 'name': 'Org A'}},"
        + " {'id': 6, 'number': 'T-06', 'name': 'June', 'taskstatus': '1', 'caltablestatus': '3', 'org': {'id': 10, 'name': 'Org A'}},"
        + " {'id': 7, 'number': 'T-07', 'name': 'July', 'taskstatus': '1', 'caltablestatus': '2', 'org': {'id': 10, 'name': 'Org A'}}]";

    private static String run(String records, String steps) {
        return String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {" + TASKS + ", 'hsas_caltable': [" + records + "]},"
            + " 'open': {'type': 'list', 'formId': 'bos_list', 'entity': 'hsas_calpayrolltask',"
            + " 'plugins': ['kd.swc.hsas.formplugin.web.guide.CalPayrollTaskList']}, 'steps': [" + steps + "]}"));
    }

    private static String taskStatus(long id) {
        return Store.byId("hsas_calpayrolltask", id).getString("taskstatus");
    }

    @Test
    void taskNameOpensItsCalculationListOrTheRebuildDialogs() {
        // ordered by caltablestatus desc: July (2), June (3)... then May
        String out = run("", "{'hyperLink': 'name', 'row': 2}, {'hyperLink': 'name', 'row': 0}, {'hyperLink': 'name', 'row': 1},"
            + " {'confirm': 'datarebuildexception', 'result': 'Yes', 'custom': '6'}");
        assertTrue(out.contains("showForm hsas_caltablelist MainNewTabPage {payrolltaskdataid=5, payrolltaskdatanumber=T-05, name=May"), out);
        assertTrue(out.contains("confirm datarebuildloading: 核算名单数据正在重建中，请稍后再试。"), out);
        assertTrue(out.contains("confirm datarebuildexception: 核算名单数据重建异常，是否重新生成？"), out);
        assertTrue(out.contains("success: 核算名单数据重建完成。"), out);
        assertEquals("1", Store.byId("hsas_calpayrolltask", 6L).getString("caltablestatus"));
    }

    @Test
    void modifyOpensOnlyATaskWhosePersonsAreAllUncalculated() {
        String out = run("{'id': 50, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 1}, {'id': 51, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 2}",
            "{'select': [5]}, {'operate': 'donothing_modify'}");
        assertTrue(out.contains("error: 只有核算任务中没有添加核算人员，或者核算人员的核算状态都为 “未计算”时才允许进行数据修改。"), out);

        out = run("{'id': 50, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 1}", "{'select': [5]}, {'operate': 'donothing_modify'}");
        assertTrue(out.contains("showForm hsas_calpayrolltask MainNewTabPage {pkId=5, from=modify}"), out);
    }

    @Test
    void closeOnlyWhenEveryMainRecordIsSettledThenReopenAndAbandon() {
        String records = "{'id': 50, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 9}, {'id': 60, 'caltask': {'id': 6}, 'calmainid': 0, 'calstate': 7}";
        String out = run(records, "{'select': [6]}, {'operate': 'donothing_finish'}, {'select': [5]}, {'operate': 'donothing_finish'},"
            + " {'confirm': 'finish', 'result': 'Yes'}");
        assertTrue(out.contains("error: 核算任务中存在核算状态不为“已结束”的核算记录，不能关闭任务。"), out);
        assertTrue(out.contains("confirm finish: 核算任务关闭后将不能再添加计薪人员，并且不能修改核算结果，确定要关闭吗？"), out);
        assertEquals("2", taskStatus(5));
        assertEquals("1", taskStatus(6));

        run(records, "{'select': [5]}, {'operate': 'donothing_finish'}, {'confirm': 'finish', 'result': 'Yes'}, {'operate': 'donothing_unfinish'},"
            + " {'select': [6]}, {'operate': 'abandon'}, {'confirm': 'abandon', 'result': 'Yes'}");
        assertEquals("1", taskStatus(5));
        assertEquals("3", taskStatus(6));
    }

    @Test
    void recoverCountsTheReleasedApprovedRecordsAndRecallsTheirSlips() {
        String out = run("{'id': 50, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 7, 'salarystatus': '3'},"
            + " {'id': 51, 'caltask': {'id': 5}, 'calmainid': 0, 'calstate': 7, 'salarystatus': '1'},"
            + " {'id': 60, 'caltask': {'id': 6}, 'calmainid': 0, 'calstate': 6, 'salarystatus': '3'}",
            "{'select': [5, 6]}, {'operate': 'donothing_recover'}, {'closed': 'recoverSalarySlip', 'returnData': {'isOk': true}}");
        assertTrue(out.contains("showForm hsas_recoverconfirm Modal {totalNum=3, calTableNum=2, enable=2, disenable=1, recoverlock=recoverSalarySlip"), out);
        assertEquals("5", Store.byId("hsas_caltable", 50L).getString("salarystatus"));
        assertEquals("1", Store.byId("hsas_caltable", 51L).getString("salarystatus"));
        assertEquals("5", Store.byId("hsas_caltable", 60L).getString("salarystatus"));
    }
}
