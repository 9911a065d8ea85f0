/*
 * Checks the proration progress dialog against counts kept in the app cache under the key
 * handle_process_ plus the task id. A helper builds the host input for a given status, opens the
 * dialog for task 88 with 20 people, refreshes the progress bar and closes the dialog. The test
 * then reads the printed output.
 */
package kd.swc.hsas.formplugin.web.cal.proration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class ProrationProgressPluginTest {
    /**
     * Two cache entries are present, for tasks 88 and 89. The dialog is opened for 88, so the
     * asserted counts 7, 1, 12 and 40 all come from that entry. The status string is spliced in as
     * the only varying part.
     */
    private static String run(String status) {
        return String.join("\n", Host.run("{'appCache': {'SWC_CAL': {'handle_process_88': {'success': 7, 'fail': 1, 'process': 40,"
            + " 'todo': 12, 'status': '" + status + "', 'startDate': '2026-01-01 08:00:00'},"
            + " 'handle_process_89': {'success': 0, 'fail': 0, 'process': 0, 'todo': 5, 'status': '0', 'startDate': '2026-01-01 08:00:00'}}},"
            + " "
            + "'open': {'formId': 'hsas_prorationprogress', "
            + "'customParams': {'calTaskId': 88, 'prorationCount': 20}},"
            + " 'steps': [{'progress': 'progressbarap'}, {'close': true}]}"));
    }

    @Test
    void progressShowsTheCachedCountsAndClosingMovesTheTaskToTheBackground() {
        // With status "1" the bar shows the cached 40 and the in-progress label. Closing the
        // dialog hands task 88 to background processing rather than ending it.
        String out = run("1");
        assertTrue(out.contains("本次分段处理人数：<span style='font-size:12px;color:#007fff'>20</span>人"), out);
        assertTrue(out.contains("successcount: text 7") && out.contains("failcount: text 1") && out.contains("todocount: text 12"), out);
        assertTrue(out.contains("progressbarap: progress 40") && out.contains("进行中"), out);
        assertTrue(out.contains("background proration task 88"), out);
        // With status "2" the bar jumps to 100 even though the cache still says 40, and the OK
        // button is hidden.
        String done = run("2");
        assertTrue(done.contains("progressbarap: progress 100") && done.contains("已完成"), done);
        assertTrue(done.contains("visible btnok=false"), done);
    }
}
