/*
 * Tests the allocation result prompt and the feedback list behind it. The prompt is opened from
 * the calc table list for task 100 with a summary text and an HTML error. Its viewfeedback button
 * closes it and opens the feedback of task 100, where the message links open the matching salary
 * file. This scenario uses only FEEDBACK, not the shared DATA.
 */
package kd.swc.hsas.formplugin.web.costallot;

import static kd.swc.hsas.formplugin.web.costallot.CostAllotScenario.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AllotFeedbackListTest {

    /**
     * Feedback 901 and 902 belong to task 100, and 903 belongs to task 101. Salary file 951
     * exists, but no file row has id 952.
     */
    static final String FEEDBACK = "'data': {'hsas_allotfeedback': ["
        + "{'id': 901, 'caltask': {'id': 100}, 'salaryfile': {'id': 951}, 'feedbacktime': '2026-12-01 10:00:00', 'message': '成本中心缺失'},"
        + "{'id': 902, 'caltask': {'id': 100}, 'salaryfile': {'id': 952}, 'feedbacktime': '2026-12-02 09:00:00', 'message': '分配比例不足'},"
        + "{'id': 903, 'caltask': {'id': 101}, 'salaryfile': {'id': 951}, 'feedbacktime': '2026-12-03 09:00:00', 'message': '其他任务'}],"
        + "'hsas_salaryfile': [{'id': 951, 'name': '张三', 'person': {'id': 1}, 'status': 'C'}]}";

    @Test
    void resultPromptOpensTheTaskFeedbackAndItsSalaryFiles() {
        // Row 1 of the feedback list is 901, which links to file 951, so the file form opens. Row
        // 0 is 902, whose file 952 is not stored, so the lookup reports missing data.
        String out = run("{" + USER + ", " + FEEDBACK + ", "
            + ""
            + " 'open': {'formId': 'hsas_allotdetailresult', "
            + "'customParams': {'promptContent': '共3条，成功1条，失败2条', 'errorMsg': '<p>2条明细未分配</p>', 'calTaskId': 100},"
            + " 'parent': {'formId': 'hsas_caltablelist', 'customParams': {'payrolltaskdataid': 100}}},"
            + " 'steps': [{'click': 'viewfeedback'}, {'hyperLink': 'message', 'row': 1}, {'hyperLink': 'message', 'row': 0, 'form': 'bos_list'}]}");
        assertTrue(out.contains("promptContent: text 共3条，成功1条，失败2条") && out.contains("fcontent: html <p>2条明细未分配</p>"), out);
        assertTrue(out.contains("close hsas_allotdetailresult"), out);
        // the task's feedback, newest first
        assertTrue(out.contains("list hsas_allotfeedback: 2 rows"), out);
        // 902's feedback time is later than 901's, so 902 comes first.
        assertTrue(out.indexOf("id=902") < out.indexOf("id=901"), out);
        assertTrue(out.contains("showForm hsas_addpersonfile MainNewTabPage {salaryfileid=951"), out);
        assertTrue(out.contains("error: 您要读取的数据在系统中不存在，可能已经被删除。"), out);
    }
}
