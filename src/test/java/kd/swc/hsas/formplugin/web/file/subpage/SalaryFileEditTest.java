/*
 * Edits the base info of salary file 11 for person 501 and saves with saveafteraudit. The
 * status-change confirm is answered No in one run and Yes in another. After each run the stored
 * file is read back from Store.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class SalaryFileEditTest {
    /**
     * File 11 has status C, payroll group 31 and start 2023-01-01. Group 32 carries pay subject
     * 42, and main assignment 802 is in admin org 62, named R&D.
     */
    private static final String CARD = "{'user': {'id': 1001, 'superUser': true}, "
        + "'data': {'hsas_salaryfile': [{'id': 11, 'number': 'SF-001', 'status"
        + "': 'C', 'emptype': 'A', 'person': {'id': 501}, 'bsed': '2023-01-01', 'payrollgroup': {'id': 31}, 'isescrowstaf"
        + "f': false}, {'id': 12, 'status': 'C'}], 'hsas_empposinfo': [{'id': 802, 'person': {'id': 501}, 'adminorg': {'i"
        + "d': 62, 'name': 'R&D'}, 'isprimary': true, 'status': 'C', 'posstartdate': '2023-01-01'}], 'hsas_payrollgrp': ["
        + "{'id': 31, 'name': 'Monthly', 'paysubject': {'id': 41}}, {'id': 32, 'name': 'Weekly', 'paysubject': {'id': 42}"
        + "}], 'hsbs_paysubject': [{'id': 41, 'name': 'HQ'}, {'id': 42, 'name': 'Branch'}]}, 'open': {'formId': 'hsas_sal"
        + "aryfile', 'type': 'form', 'pkId': 11, "
        + "'customParams': {'salaryfileid': '11', 'personid': '501'}}}";

    /** J12: a payroll group brings its pay subject; an end date already past asks before the effective file lapses; the department is the main assignment's admin org. */
    @Test
    void baseInfoChangeLapsesAfterConfirm() {
        // Switch to group 32, set an end date of 2024-06-30, save, then answer the statuschange
        // confirm with the answer filled into %s.
        String steps = ", 'steps': [{'setValue': 'payrollgroup', 'value': 32}, {'setValue': 'bsled', 'date': '2024-06-30'},"
            + " {'operate': 'saveafteraudit'}, {'confirm': 'statuschange', 'result': '%s'}]}";
        String no = run(CARD.substring(0, CARD.length() - 1) + String.format(steps, "No"));
        assertTrue(no.contains("confirm statuschange: 档案状态将更新为已失效，是否继续？"), no);
        // Answering No leaves the stored status at C.
        assertEquals("C", Store.byId("hsas_salaryfile", 11L).getString("status"), no);

        String yes = run(CARD.substring(0, CARD.length() - 1) + String.format(steps, "Yes"));
        // Answering Yes stores status D, pay subject 42 from group 32, and department R&D from
        // assignment 802.
        assertEquals("D", Store.byId("hsas_salaryfile", 11L).getString("status"), yes);
        assertEquals(42L, Store.byId("hsas_salaryfile", 11L).getDynamicObject("paysubject").getPkValue(), yes);
        assertEquals("R&D", Store.byId("hsas_salaryfile", 11L).getString("department"), yes);
        // After the save the form is in VIEW status.
        assertTrue(yes.contains("status VIEW"), yes);
    }
}
