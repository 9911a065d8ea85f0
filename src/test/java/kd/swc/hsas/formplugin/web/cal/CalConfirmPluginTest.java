/*
 * Drives the calculation confirm dialog opened from the calculation table list, seeded with
 * CalData's task and records. The chosen record ids travel in the parent page cache and the counts
 * in custom parameters, and the script clicks start. The tests check the summary text, the engine
 * call, what is returned to the list, the saved run record, and that failures keep the dialog
 * open.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class CalConfirmPluginTest {

    /**
     * parentCache becomes the body of the parent page cache, so each test decides which record ids
     * count as chosen.
     */
    private static String scenario(String parentCache) {
        return "{'user': {'id': 1001, 'superUser': true}, 'data': {" + CalData.TASK_AND_ITEMS + ", " + CalData.CALTABLES + "},"
            + " 'open': {'formId': 'hsas_calconfirm', 'parentFormId': 'hsas_caltablelist', 'parentPageCache': {" + parentCache
            + "}, "
            + "'customParams': {'totalCount': 3, 'unCalCount': 1, 'calCount': 2, 'salaryItemCount': 2, 'calTaskId': 1,"
            + " 'startdate': '2026-05-01', 'enddate': '2026-05-31', 'ishandleproration': false}},"
            + " 'steps': [{'operate': 'startcal'}], 'dump': ['hsas_calrecord']}";
    }

    @Test
    void startCalculatesTheChosenRecordsAndReturnsTheRun() {
        String out = String.join("\n", Host.run(scenario("'calTableIdList': [201, 202]")));
        // The summary counts come from the custom parameters: 3 selected and 1 already audited,
        // leaving 2 calculable.
        assertTrue(out.contains("本次计算共选中3条核算记录，1条核算记录已审核不能进行计算"), out);
        assertTrue(out.contains("可进行计算的共<span style='color:blue'>2</span>条核算记录"), out);
        // One engine batch with both records; the run is returned to the list and the dialog closes.
        assertTrue(out.contains("service hscs/IHSCSService.calculate [1, "), out);
        assertTrue(out.contains("returnDataToParent {calRecordId=") && out.contains("calCount=2, calTaskId=1, starttime="), out);
        assertTrue(out.contains("close hsas_calconfirm"), out);
        // The run record: 2 records, both calculated, the first run of the task ("T1-1").
        assertTrue(out.contains("totalcount=2, sucesscount=2, failcount=0, calstatus=0"), out);
        assertTrue(out.contains("reportnum=T1-1"), out);
    }

    @Test
    void withNoRecordsChosenTheErrorShowsAndTheDialogStays() {
        String out = String.join("\n", Host.run(scenario("")));
        assertTrue(out.contains("error: 没有可计算的核算记录。"), out);
        assertFalse(out.contains("close hsas_calconfirm"), out);

        // a failed start keeps the chosen records, so starting again fails for the same reason
        out = String.join("\n", Host.run(scenario("'calTableIdList': [201, 202]").replace("'calTaskId': 1", "'calTaskId': 9")
            .replace("[{'operate': 'startcal'}]", "[{'operate': 'startcal'}, {'operate': 'startcal'}]")));
        assertEquals(2, out.split("error: 核算任务不存在。", -1).length - 1, out);
    }
}
