/*
 * Runs the on-hold bill form through an add-person pick, a click on the second person row, two
 * value sets and a save. The 'dump' entry lists hsas_onholdbill, which brings the saved rows into
 * the output the assertion reads.
 */
package kd.swc.hsas.formplugin.web.onhold;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class OnHoldBillPersonRowTest {

    /** J05: a click on the second person's row shows that person's salary file, whose hold is saved for that person. */
    @Test
    void aClickedPersonRowIsTheOneEdited() {
        // The value sets target row 0 of the salary-file grid after the click on person row 1. For
        // the check on salaryfile=302 to pass, that row must be person 72's file, not person 71's.
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {"
            + " 'hsas_person': [{'id': 71, 'name': 'Ann', 'empnumber': 'E1', 'enable': '1', 'status': 'C'},"
            + "   {'id': 72, 'name': 'Bob', 'empnumber': 'E2', 'enable': '1', 'status': 'C'}],"
            + " 'hsas_salaryfile': [{'id': 301, 'number': 'F1', 'person': {'id': 71, 'phone': '138'}, 'enable': '1', 'status': 'C'},"
            + "   {'id': 302, 'number': 'F2', 'person': {'id': 72, 'phone': '139'}, 'enable': '1', 'status': 'C'}],"
            + " 'hsbs_onholdcause': [{'id': 9, 'name': 'Audit'}]},"
            + " 'open': {'formId': 'hsas_onholdbill'}, 'dump': ['hsas_onholdbill'],"
            + " 'steps': [{'operate': 'donothing_addperson'}, {'returnSelection': [71, 72]}, {'rowClick': 'personentry', 'row': 1},"
            + "  {'setValue': 'salaryonholdstatus', 'value': true, 'row': 0}, {'setValue': 'salaryonholdreason', 'value': 9, 'row': 0},"
            + "  {'operate': 'donothing_save'}]}"));
        assertTrue(out.contains("showForm hsas_onholdpersonpreview InContainer {personid=72}"), out);
        // The saved bill still has billstatus A and carries cause 9 from the seeded
        // hsbs_onholdcause row.
        assertTrue(out.contains("person=72, billstatus=A") && out.contains("salaryfile=302, cause=9"), out);
    }
}
