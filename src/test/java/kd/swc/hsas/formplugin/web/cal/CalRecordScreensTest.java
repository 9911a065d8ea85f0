/*
 * Opens the calculation-record list and one record's detail form through the host over a shared
 * data set and checks the printed output. RECORDS gives run 301 four details, one done and three
 * failed, and gives run 300 one failed detail. This lets the detail test tell a run's own rows
 * from another run's.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

/** The calculation-record list (J5) and one record's detail form (J6). */
class CalRecordScreensTest {

    /**
     * On run 301, detail 202 has fail type 2 and 203 and 206 have type 3; type 1 appears only on
     * run 300's detail.
     */
    private static final String RECORDS = "'hsas_calrecord': [{'id': 300, 'caltask': {'id': 1, 'number': 'T1', 'name': 'May run'},"
        + " 'reportnum': 'T1-1', 'totalcount': 3, 'sucesscount': 3, 'failcount': 0}, {'id': 301, 'caltask': {'id': 1, 'number': 'T1',"
        + " 'name': 'May run'}, 'reportnum': 'T1-2', 'totalcount': 4, 'sucesscount': 1, 'failcount': 3}],"
        + " 'hsas_caldetail': [{'id': 1, 'record': 301, 'caltable': 201, 'calstatus': '1'}, {'id': 2, 'record': 301, 'caltable': 202,"
        + " 'calstatus': '2', 'failtype': '2'}, {'id': 3, 'record': 301, 'caltable': 203, 'calstatus': '2', 'failtype': '3'},"
        + " {'id': 4, 'record': 301, 'caltable': 206, 'calstatus': '2', 'failtype': '3'}, {'id': 5, 'record': 300, 'caltable': 202,"
        + " 'calstatus': '2', 'failtype': '1'}]";

    @Test
    void recordListIsPresetToTheRunsReportNumber() {
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {" + RECORDS + "},"
            + " 'open': {'formId': 'hsas_calrecord', 'type': 'list', "
            + "'customParams': {'calRecordId': 301}}}"));
        // calRecordId 301 presets the fast filter to T1-2, which leaves one of the two records.
        assertTrue(out.contains("fast filter reportnum=T1-2"), out);
        assertTrue(out.contains("list hsas_calrecord: 1 rows"), out);
        assertTrue(out.contains("reportnum=T1-2"), out);
    }

    @Test
    void detailShowsTheCountsAndListsOnlyTheRunsFailures() {
        String out = String.join("\n", Host.run("{'user': {'id': 1001, 'superUser': true}, 'data': {" + RECORDS + "},"
            + " "
            + "'open': {'formId': 'hsas_calrecord', 'pkId': 301"
            + "}, 'steps': [{'listLoad': 'caldetaillist', 'entity': 'hsas_caldetail'}]}"));
        // The task number and name are joined with no separator, and 4 and 1 are run 301's totals.
        assertTrue(out.contains("T1May run，共计算：<span style = 'color:#007fff'>4</span>条核算记录，成功：<span style = 'color:#00bf00'>1</span>条"), out);
        // Failures by stage: none at parsing, 1 fetching, 2 calculating, none saving.
        assertTrue(out.contains("其中解析失败：<span style = 'color:#ff0000'>0</span>条，取数失败：<span style = 'color:#ff0000'>1</span>条，"
            + "计算失败：<span style = 'color:#ff0000'>2</span>条，保存失败：<span style = 'color:#ff0000'>0</span>条"), out);
        // Three rows: 301's failed details, without its success 201 or run 300's detail.
        assertTrue(out.contains("caldetaillist: list hsas_caldetail: 3 rows"), out);
        assertFalse(out.contains("failtype=1"), out);
    }
}
