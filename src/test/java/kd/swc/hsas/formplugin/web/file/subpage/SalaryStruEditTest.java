/*
 * Opens the salary structure sidebar for file 11, builds a new structure from two standard items,
 * and saves it. It then checks through Store what was written to the structure, to file 11 and to
 * its history rows.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class SalaryStruEditTest {
    /**
     * File 11 is effective ('C') with group 31 in country 86. History rows 111 and 112 have
     * datastatus '1' and '2'. Item 31 has frequency 3 and currency 1; item 32 has frequency 4
     * only. The closing brace is cut off by the test so steps can be appended.
     */
    private static final String SIDEBAR = "{'user': {'id': 1001, 'superUser': true}, "
        + "'data': {'hsas_salaryfile': [{'id'"
        + ": 11, 'number': 'SF-001', 'status': 'C', 'person': {'id': 501}, 'payrollgroup': {'id': 31, 'country': {'id': 8"
        + "6}}}, {'id': 12, 'status': 'E'}], 'hsas_salaryfilehis': [{'id': 111, 'bo': {'id': 11}, 'datastatus': '1'}, {'i"
        + "d': 112, 'bo': {'id': 11}, 'datastatus': '2'}], 'hsbs_standarditem': [{'id': 31, 'name': 'Base', 'calfrequency"
        + "': {'id': 3, 'name': 'Monthly'}, 'currency': {'id': 1, 'name': 'CNY'}}, {'id': 32, 'name': 'Bonus', 'calfreque"
        + "ncy': {'id': 4, 'name': 'Yearly'}}], 'hsbs_calfrequency': [{'id': 3, 'name': 'Monthly'}, {'id': 4, 'name': 'Ye"
        + "arly'}], 'bd_currency': [{'id': 1, 'name': 'CNY'}]}, 'open': {'formId': 'hsas_salarystru_m', "
        + "'customParams': {'currentRela"
        + "tePage': 'hsas_salarystru_m', 'customvariables': {'salaryfileid': 11}}}"
        + "}";

    /** J16 (+ J25 sidebar): a new salary structure from the sidebar takes the picked standard items with their frequency and currency; saved, it becomes the file's structure and that of its effective history version. */
    @Test
    void newStructureIsWrittenBackToTheFile() {
        // The toolbar item opens a picker whose selection returns items 31 and 32; a start date is
        // set before saving.
        String out = run(SIDEBAR.substring(0, SIDEBAR.length() - 1) + ", 'steps': [{'operate': 'donothing_new'},"
            + " {'itemClick': 'advtoolbar', 'item': 'addsalarystandarditem'}, {'returnSelection': [31, 32]},"
            + " {'setValue': 'startdate', 'date': '2024-01-01'}, {'operate': 'save'}]}");
        // The structure form opens modally for file 11 in status C.
        assertTrue(out.contains("showForm hsas_salarystru Modal {") && out.contains("salaryfileid=11, status=C}"), out);
        String stru = Store.rows("hsas_salarystru").toString();
        // Item 31's frequency 3 must be copied onto the structure's row.
        assertTrue(stru.contains("standarditem=hsbs_standarditem{id=31") && stru.contains("calfrequency=hsbs_calfrequency{id=3"), stru);
        assertTrue(stru.contains("standarditem=hsbs_standarditem{id=32"), stru);
        Object struId = Store.rows("hsas_salarystru").get(0).getPkValue();
        // The saved structure id must be written to file 11 and to history 111, with datastatus
        // '1', but not to history 112.
        assertEquals(struId, Store.byId("hsas_salaryfile", 11L).get("salarystru"), out);
        assertEquals(struId, Store.byId("hsas_salaryfilehis", 111L).get("salarystru"), out);
        assertEquals(null, Store.byId("hsas_salaryfilehis", 112L).get("salarystru"), out);
    }
}
