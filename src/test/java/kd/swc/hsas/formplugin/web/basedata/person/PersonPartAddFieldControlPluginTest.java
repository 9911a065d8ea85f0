/*
 * Drives the quick-add person form through scripted steps and checks the printed trace for
 * field-control results. Typing an employee number that matches a platform user brings in that
 * user's data. A position start date earlier than the birthday is refused with a tip, whether the
 * birthday came from the user or from a credential number. After a position is chosen, the job and
 * admin-org fields end up disabled.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PersonPartAddFieldControlPluginTest {
    @Test
    void platformUserIdNumberAndPositionFillTheQuickAddForm() {
        // Only user E009 carries a birthday. The start date is set after the number, so the
        // comparison uses the birthday brought in by the lookup.
        String out = PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'bos_user': [{'id': 9001, 'number': 'E009', 'name': 'Wang Wu', 'birthday': '1990-01-01', 'phone': '139', 'gender': '1'},"
            + "   {'id': 9002, 'number': 'E010', 'name': 'Zhao Liu'}],"
            + "  'hbss_credentialstype': [{'id': 1010}], 'haos_adminorghr': [{'id': 11, 'name': 'HR'}],"
            + "  'hbss_position': [{'id': 71, 'name': 'Clerk', 'adminorg': {'id': 11, 'name': 'HR'}}]},"
            + " "
            + " 'open': {'formId': 'hsas_person_partadd'" + "},"
            + " 'steps': [{'setValue': 'empnumber', 'value': 'E009'}, {'setValue': 'posstartdate', 'date': '1989-01-01'},"
            + "  {'setValue': 'credentialstype', 'value': 1010}, {'setValue': 'credentialsnumber', 'value': '110101200002023456'},"
            + "  {'setValue': 'position', 'value': 71}],"
            + " 'dump': []}");
        // the platform user's birthday (1990) came in with the number, so a 1989 start is refused
        assertTrue(out.contains("enable jobscm,job=false"), out);
        assertTrue(out.contains("tip: 任职开始日期不能早于出生日期"), out);
        // These are substring checks, so the order in which the tip and the enable lines appear in
        // the trace is not tested.
        assertTrue(out.contains("enable adminorg=false"), out);

        // a number with a letter where the gender digit stands still fills the birthday, and a start before it is refused
        out = PersonScenario.run("{'user': {'id': 1001, 'superUser': true}, 'data': {'hbss_credentialstype': [{'id': 1010}]},"
            + " 'open': {'formId': 'hsas_person_partadd'}, 'steps': [{'setValue': 'credentialstype', 'value': 1010},"
            + "  {'setValue': 'credentialsnumber', 'value': '1101012000020234X6'}, {'setValue': 'posstartdate', 'date': '1999-01-01'}]}");
        // No birthday is seeded in this run, so the tip can only come from the date read out of
        // the credential number, which must fall after the 1999 start.
        assertTrue(out.contains("tip: 任职开始日期不能早于出生日期"), out);
    }
}
