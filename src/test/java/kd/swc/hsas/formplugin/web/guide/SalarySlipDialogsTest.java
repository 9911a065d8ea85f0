/*
 * Drives the salary-slip release dialog and the recover-confirm dialog through scripted host
 * scenarios, then checks the logged output and the stored rows. Each scenario string gives a user,
 * seeded entity rows, the form to open with its parent and custom parameters, and a list of UI
 * steps. The host's output lines are joined with newlines, so one assertion can match text that
 * spans several lines. The release tests share the VIEWS rows, so they all see the same slip
 * views, view history rows and earlier release records.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class SalarySlipDialogsTest {

    /**
     * Seeded rows forming the body of the 'data' object. Views 1 and 3 are enabled and view 2 is
     * not. View 3 has two history rows with different datastatus. User 1001's newer release record
     * points at the disabled view 2 and the older one at view 1, while user 1002's record points
     * at view 3. The prefill test relies on this order: the newest record of 1001 must be passed
     * over for the older one with an enabled view.
     */
    private static final String VIEWS = "'hsbs_salaryslipview': [{'id': 1, 'enable': '1', 'defaulttitle': 'May slip', 'autoendnote': 'Thanks'},"
        + " {'id': 2, 'enable': '0', 'defaulttitle': 'Old', 'autoendnote': 'Old note'}, {'id': 3, 'enable': '1', 'defaulttitle': 'Bonus', 'autoendnote': 'Bonus note'}],"
        + " 'hsbs_salaryslipviewhis': [{'id': 31, 'bo': 3, 'datastatus': '-1'}, {'id': 32, 'bo': 3, 'datastatus': '1'}],"
        + " 'hsas_releasesalsliprecord': [{'id': 90, 'creator': 1001, 'salaryview': {'id': 2, 'enable': '0'}, 'createtime': '2024-06-02 10:00:00'},"
        + " {'id': 91, 'creator': 1001, 'salaryview': {'id': 1, 'enable': '1', 'defaulttitle': 'May slip', 'autoendnote': 'Thanks'}, 'createtime': '2024-06-01 10:00:00'},"
        + " {'id': 92, 'creator': 1002, 'salaryview': {'id': 3, 'enable': '1'}, 'createtime': '2024-06-03 10:00:00'}]";

    /**
     * Opens the release form under the payroll-task parent with tasks 101 and 102, picks view 3
     * and runs the release. The argument is spliced into customParams just before 'encryptlevel',
     * so when it is not empty it must end with a comma.
     */
    private static String release(String unReleaseList) {
        return String.join("\n", Host.run("{'user': {'id': 1001}, 'data': {" + VIEWS + "}, "
            + "'open': {'formId': 'hsas_salarysliprelease', 'parentFormId': 'hsas_calpayrolltask',"
            + " "
            + "'customParams': {'caltasklist': [101, 102], " + unReleaseList + " 'encryptlevel': '0', 'encrypttype': '1'}},"
            + " 'steps': [{'setValue': 'salaryview', 'value': 3}, {'operate': 'donothing_release'}]}"));
    }

    @Test
    void releaseSavesARecordOfTheChosenViewAndReportsTheFailedTasks() {
        // Task 103 is passed as unreleasable with number T-3, so the summary counts 3 tasks: the 2
        // in caltasklist succeed and 1 fails, listed with its number.
        String out = release("'unReleaseList': [103], 'unReleaseTaskNumbers': 'T-3',");
        assertTrue(out.contains("showForm hsbp_operationresult Modal {message=共3个核算任务，2个发布工资条成功，1个失败,"
            + " failList=[T-3：只可对发布状态为未发布且已审批的核算任务操作发布工资条]}"), out);
        assertTrue(out.contains("operation refresh"), out);
        // The new record is looked up by history id 32, the row of view 3 whose datastatus is '1'
        // rather than the '-1' row 31. Its caption and remark come from view 3's default title and
        // end note.
        List<DynamicObject> records = Store.find("hsas_releasesalsliprecord", new kd.bos.orm.query.QFilter("salaryviewv", "=", 32L));
        assertEquals(1, records.size());
        assertEquals("Bonus", records.get(0).getString("caption"));
        assertEquals("Bonus note", records.get(0).getString("remark"));
    }

    @Test
    void releasePrefillsFromTheNewestRecordWithAnEnabledView() {
        String out = String.join("\n", Host.run("{'user': {'id': 1001}, 'data': {" + VIEWS + "}, "
            + "'open': {'formId': 'hsas_salarysliprelease', "
            + "'customParams': {'caltasklist': [101]}}}"));
        assertTrue(out.contains("open hsas_salarysliprelease"), out);
        // After opening, the release form is the top of the session, so its model shows the
        // prefilled values. caltasklist holds the passed list in its string form.
        DynamicObject model = ((kd.bos.mvc.base.BaseView) host.Session.top()).getModel().getDataEntity();
        assertEquals("May slip", model.getString("caption"));
        assertEquals("[101]", model.getString("caltasklist"));
    }

    @Test
    void releaseWithEveryTaskReleasableShowsTheBackgroundTip() {
        // With no unReleaseList, every task counts as releasable, so a background-processing tip
        // is expected instead of a result dialog.
        String out = release("");
        assertTrue(out.contains("success: 操作发布工资条成功，后台处理中，请耐心等候。"), out);
    }

    @Test
    void recoverConfirmShowsTheCountsAndReturnsTheAnswer() {
        String out = String.join("\n", Host.run("{'open': {'formId': 'hsas_recoverconfirm', 'parentFormId': 'hsas_calpayrolltask',"
            + " "
            + "'customParams': {'totalNum': 7, 'calTableNum': 2, 'enable': 5, 'disenable': 0}},"
            + " 'steps': [{'operate': 'donothing_recover'}]}"));
        // The scenario has seven records over two tasks. With disenable 0 the panel flexpanelap6
        // is hidden, and the recover operation returns isOk=true to the parent.
        assertTrue(out.contains("labcollect: text 您已选择2个核算任务，权限内核算记录共计7条，其中："), out);
        assertTrue(out.contains("visible flexpanelap6=false"), out);
        assertTrue(out.contains("returnDataToParent {isOk=true}"), out);

        // One record and a close step instead of the operation: the label switches to its
        // single-record wording and the parent receives isOk=false.
        String closed = String.join("\n", Host.run("{'open': {'formId': 'hsas_recoverconfirm', 'parentFormId': 'hsas_calpayrolltask',"
            + " "
            + "'customParams': {'totalNum': 1, 'calTableNum': 1, 'enable': 0, 'disenable': 1}}, 'steps': [{'close': true}]}"));
        assertTrue(closed.contains("labcollect: text 您已选择1条核算记录执行工资条回收，其中："), closed);
        assertTrue(closed.contains("returnDataToParent {isOk=false}"), closed);
    }
}
