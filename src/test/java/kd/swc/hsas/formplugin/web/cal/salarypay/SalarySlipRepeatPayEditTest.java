/*
 * Checks the payslip release dialog for records that were already paid. Depending on how it was
 * opened, the dialog either validates the chosen view and returns the choice to its caller, or
 * writes a release record itself. It also checks the small result dialog that only shows a
 * message. Each test edits the customParams of a freshly loaded scenario before running it.
 */
package kd.swc.hsas.formplugin.web.cal.salarypay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.swc.hsas.formplugin.web.cal.Scenario;

class SalarySlipRepeatPayEditTest {
    /**
     * JUnit 5 creates a new test instance per test method by default, so each test gets its own
     * loaded scenario and the in-place edits below do not leak between tests.
     */
    private final JSONObject scenario = Scenario.load("slip-repeat.json");

    @Test
    void newViewIsCheckedThenHandedBackForTheSecondConfirmation() {
        String out = Scenario.run(scenario, null);
        // The first pass leaves the view empty, so the required-view tip appears before the data
        // returned with useview=2 and view 5.
        assertTrue(out.contains("tip: 请填写“工资条视图”。"), out);
        assertTrue(out.contains("returnDataToParent {useview=2, calSalarySlipView=CalSalarySlipViewDTO{view=5, caption=Payslip May,"
            + " remark=thanks, showPayFlow=true}, content=, isOk=true}"), out);
        // On this path the choice only goes back to the parent; no hsas_salarysliprelease record
        // may be written.
        assertFalse(out.contains("hsas_salarysliprelease{"), out);
    }

    @Test
    void paidRecordOpenedFromTheListGetsAReleaseRecordOfItsTaskFromItsLastView() {
        // Setting paystate to 5 and removing caltasklist matches opening from the list for an
        // already-paid record. The release record must then take task 9 and the record's last
        // view, which is view 6 with its old caption and remark.
        JSONObject params = scenario.getJSONObject("open").getJSONObject("customParams");
        params.put("paystate", "5");
        params.remove("caltasklist");
        String out = Scenario.run(scenario, "[{'setValue': 'radiogroupfield', 'value': '1'}, {'operate': 'donothing_release'}]");
        assertTrue(out.contains("calSalarySlipView=CalSalarySlipViewDTO{view=6, caption=Old caption, remark=old, showPayFlow=true}"), out);
        assertTrue(out.contains("content=所选数据已发放"), out);
        assertTrue(out.contains("hsas_salarysliprelease{caltasklist=[9], useview=1, salaryview=6, caption=Old caption, creator=1001"), out);
    }

    @Test
    void severalRecordsReturnTheChoiceAndClosingOtherwiseSaysNo() {
        // With isone false, several records are in play. The dialog returns useview=1 with no view
        // id and cancels the donothing_release operation instead of releasing.
        scenario.getJSONObject("open").getJSONObject("customParams").put("isone", false);
        String out = Scenario.run(scenario, "[{'setValue': 'radiogroupfield', 'value': '1'}, {'operate': 'donothing_release'}]");
        assertTrue(out.contains("calSalarySlipView=CalSalarySlipViewDTO{view=null") && out.contains("useview=1, isOk=true}"), out);
        assertTrue(out.contains("operation donothing_release cancelled"), out);
        // Closing without confirming returns only isOk=false to the parent.
        String closed = Scenario.run(scenario, "[{'close': true}]");
        assertTrue(closed.contains("returnDataToParent {isOk=false}"), closed);
    }

    @Test
    void resultDialogShowsTheMessage() {
        // Runs the host directly without a scenario file. The result dialog copies the msg
        // parameter into its ftitle label unchanged.
        String out = String.join("\n", Host.run("{'open': {'formId': 'hsas_salaryslipresult', "
            + "'customParams': {'msg': '3 payslips released, 1 failed'}}}"));
        assertTrue(out.contains("ftitle: text 3 payslips released, 1 failed"), out);
    }
}
