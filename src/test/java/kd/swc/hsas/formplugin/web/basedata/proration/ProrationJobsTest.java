/*
 * Replays user sessions on the proration rule, proration scheme and proration task forms, and on
 * the task list, through Host.run. Each script names a superuser, the seed rows for each entity,
 * the form to open, the steps to replay and the entities to dump after the run. The output lines
 * that come back are joined with newlines and searched for expected fragments. The whole log is
 * passed as the assertion message, so a failure shows everything the host printed.
 */
package kd.swc.hsas.formplugin.web.basedata.proration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** The proration rule, scheme and daily task forms. */
class ProrationJobsTest {
    private static final String W = "kd.swc.hsas.formplugin.web.basedata.";

    @Test
    void ruleDefaultsPrecisionAndLimitsFormulasToTheFixedItems() {
        // Formulas 1 and 3 point at salary item 1010 and formula 2 at 1020. So the expected F7
        // rows show the numerator offering only the 1010 formulas and the denominator only the
        // 1020 one.
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsas_formulabase': [{'id': 1, 'name': 'Days worked', 'salaryitem': {'id': 1010}},"
            + "  {'id': 2, 'name': 'Days in month', 'salaryitem': {'id': 1020}}, {'id': 3, 'name': 'Other', 'salaryitem': {'id': 1010}}],"
            + "  'hsbs_dataprecision': [{'id': 1030, 'name': '2 decimals'}]},"
            + " 'open': {'formId': 'hsas_prorationrule'},"
            + " 'steps': [{'f7': 'numerator'}, {'f7': 'denominator'}]}"));
        assertTrue(out.contains("f7 numerator rows [1, 3]"), out);
        assertTrue(out.contains("f7 denominator rows [2]"), out);
        assertTrue(out.contains("params {isNotFilterDataFlag=true}"), out);
    }

    @Test
    void schemeShowsItemsOnlyForSalaryItemProrationAndClearsThemOnConfirm() {
        // Item 3 is text and item 4 is disabled, so only the amount and number items 1 and 2
        // qualify. Type 2 is chosen and items 1 and 2 are picked, then the picker is opened a
        // second time. Switching back to type 1 is cancelled once and confirmed once before the
        // save.
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsbs_salaryitem': [{'id': 1, 'name': 'Base', 'enable': '1', 'status': 'C', 'datatype': {'id': 1, 'storagetype': 'amount'}},"
            + "  {'id': 2, 'name': 'Days', 'enable': '1', 'status': 'C', 'datatype': {'id': 2, 'storagetype': 'num'}},"
            + "  {'id': 3, 'name': 'Memo', 'enable': '1', 'status': 'C', 'datatype': {'id': 3, 'storagetype': 'text'}},"
            + "  {'id': 4, 'name': 'Old', 'enable': '0', 'status': 'C', 'datatype': {'id': 1, 'storagetype': 'amount'}}]},"
            + " 'open': {'formId': 'hsas_prorationscheme'},"
            + " 'steps': [{'setValue': 'prorationtype', 'value': '2'}, {'itemClick': 'advcontoolbarap', 'item': 'addsalaryitem'},"
            + "  {'closedList': 'addSalaryItemReturn', 'pks': [1, 2], 'form': 'hsas_prorationscheme'}, {'itemClick': 'advcontoolbarap', 'item': 'addsalaryitem', 'form': 'hsas_prorationscheme'},"
            + "  {'setValue': 'prorationtype', 'value': '1', 'form': 'hsas_prorationscheme'}, {'confirm': 'clearEntry', 'result': 'Cancel', 'form': 'hsas_prorationscheme'},"
            + "  {'setValue': 'prorationtype', 'value': '1', 'form': 'hsas_prorationscheme'}, {'confirm': 'clearEntry', 'result': 'Yes', 'form': 'hsas_prorationscheme'}, {'operate': 'save', 'form': 'hsas_prorationscheme'}],"
            + " 'dump': ['hsas_prorationscheme']}"));
        // The salary item container starts hidden and appears once prorationtype is 2.
        assertTrue(out.contains("visible advconap=false\nvisible advconap=true"), out);
        assertTrue(out.contains("picker hsbs_salaryitem rows [1, 2]\n"), out);
        // With items 1 and 2 already in the entry, the second picker has nothing left to offer.
        assertTrue(out.contains("picker hsbs_salaryitem rows []"), out);
        // The prompt warns that switching to period segments clears the salary item entry; the
        // Cancel answer leaves the entry, the Yes answer empties it.
        assertTrue(out.contains("confirm clearEntry: 切换为期间分段将对薪酬项目分录做清空处理，是否确认？"), out);
        assertTrue(out.contains("hsas_prorationscheme{prorationtype=1, entryentity=[], id="), out);
    }

    @Test
    void taskPicksTheScheduleVersionValidOnTheDateAndLinkedTasksOpenReadOnly() {
        // On 2024-08-15 only schedule 1 is current, since schedule 2 ends on 2024-01-01. Of
        // schedule 1's versions, 11 and 12 have datastatus 1 and 13 has -1. Only 12's range,
        // 2024-07-01 to 2025-01-01, holds the date.
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsas_prorationsch': [{'id': 1, 'name': 'S2024', 'bsed': '2024-01-01', 'bsled': '2025-01-01'},"
            + "   {'id': 2, 'name': 'S2023', 'bsed': '2023-01-01', 'bsled': '2024-01-01'}],"
            + "  'hsas_prorationschhis': [{'id': 11, 'bo': 1, 'bsed': '2024-01-01', 'bsled': '2024-07-01', 'datastatus': '1'},"
            + "   {'id': 12, 'bo': 1, 'bsed': '2024-07-01', 'bsled': '2025-01-01', 'datastatus': '1'},"
            + "   {'id': 13, 'bo': 1, 'bsed': '2024-07-01', 'bsled': '2025-01-01', 'datastatus': '-1'}]},"
            + " 'open': {'formId': 'hsas_prorationtask', 'status': 'ADDNEW', 'parentFormId': 'hsas_prorationtasklist'},"
            + " 'steps': [{'setDate': 'prorationdate', 'value': '2024-08-15'}, {'f7': 'prorationsch'},"
            + "  {'setValue': 'prorationsch', 'value': 1}, {'f7': 'prorationschv'}, {'operate': 'save'}],"
            + " 'dump': ['hsas_prorationtask']}"));
        // Both schedule fields start locked; setting the date unlocks the schedule but the version
        // stays locked.
        assertTrue(out.contains("enable prorationsch,prorationschv=false"), out);
        assertTrue(out.contains("enable prorationsch=true\nenable prorationschv=false"), out);
        assertTrue(out.contains("f7 prorationsch rows [1]"), out);
        // Version 13 is missing because of its datastatus -1, while 11 is still listed although
        // its range ends before the date.
        assertTrue(out.contains("f7 prorationschv rows [11, 12]"), out);
        // Saving fills the version with 12, the one whose range holds the date.
        assertTrue(out.contains("prorationschv=hsas_prorationschhis{id=12,"), out);

        // Task 1 is linked to calculation task C5 and opens read-only from its name link; task 2
        // has no link and opens for editing on a double click.
        out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsas_prorationtask': [{'id': 1, 'name': 'T1', 'caltask': [{'id': 5, 'number': 'C5'}]}, {'id': 2, 'name': 'T2'}]},"
            + " 'open': {'formId': 'hsas_prorationtasklist'},"
            + " 'steps': [{'select': [1]}, {'hyperLink': 'name', 'row': 0}, {'rowDoubleClick': 1, 'form': 'hsas_prorationtasklist'}]}"));
        assertTrue(out.contains("bill hsas_prorationtask pkId=1 opens VIEW"), out);
        assertTrue(out.contains("bill hsas_prorationtask pkId=2 opens EDIT"), out);
    }

    @Test
    void anotherScheduleWithoutAVersionOnTheDateClearsTheVersion() {
        // Schedule 3 has no version rows. After moving from schedule 1 to 3 on 2024-08-15, the
        // version 12 that schedule 1 gave must not survive the save.
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsas_prorationsch': [{'id': 1, 'name': 'S2024', 'bsed': '2024-01-01', 'bsled': '2025-01-01'},"
            + "   {'id': 3, 'name': 'S2024b', 'bsed': '2024-01-01', 'bsled': '2025-01-01'}],"
            + "  'hsas_prorationschhis': [{'id': 12, 'bo': 1, 'bsed': '2024-07-01', 'bsled': '2025-01-01', 'datastatus': '1'}]},"
            + " 'open': {'formId': 'hsas_prorationtask', 'status': 'ADDNEW', 'parentFormId': 'hsas_prorationtasklist'},"
            + " 'steps': [{'setDate': 'prorationdate', 'value': '2024-08-15'}, {'setValue': 'prorationsch', 'value': 1},"
            + "  {'setValue': 'prorationsch', 'value': 3}, {'operate': 'save'}],"
            + " 'dump': ['hsas_prorationtask']}"));
        assertTrue(out.contains("prorationsch=hsas_prorationsch{id=3,"), out);
        assertFalse(out.contains("prorationschv=hsas_prorationschhis{id=12,"), out);
    }

    @Test
    void aTaskOpenedReadOnlyKeepsItsScheduleFieldsLocked() {
        // The stored task already has schedule 1, version 12 and a link to C5; opening it from the
        // list in VIEW status must not enable the version field.
        String out = String.join("\n", Host.run("{'user': {'id': 1, 'superUser': true},"
            + " 'data': {'hsas_prorationsch': [{'id': 1, 'name': 'S2024', 'bsed': '2024-01-01', 'bsled': '2025-01-01'}],"
            + "  'hsas_prorationschhis': [{'id': 12, 'bo': 1, 'bsed': '2024-07-01', 'bsled': '2025-01-01', 'datastatus': '1'}],"
            + "  'hsas_prorationtask': [{'id': 1, 'name': 'T1', 'prorationdate': '2024-08-15', 'prorationsch': {'id': 1}, 'prorationschv': {'id': 12},"
            + "   'caltask': [{'id': 5, 'number': 'C5'}]}]},"
            + " 'open': {'formId': 'hsas_prorationtasklist'},"
            + " 'steps': [{'select': [1]}, {'hyperLink': 'name', 'row': 0}]}"));
        assertTrue(out.contains("bill hsas_prorationtask pkId=1 opens VIEW"), out);
        assertFalse(out.contains("enable prorationschv=true"), out);
    }
}
