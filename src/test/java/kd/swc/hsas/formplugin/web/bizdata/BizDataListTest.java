/*
 * Checks the business data list: which rows it shows, and how it renders boolean values and linked
 * calculation task numbers. It also checks how a value filter and filing change the rows, and what
 * export writes. DATA is the shared opening of each script; each test appends its steps and the
 * closing brace.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class BizDataListTest {
    /**
     * Rows 1 and 3 use datatype 1060 and store 1 and 0, rows 2 and 4 use 1030, and row 4 is
     * already filed. Record 1 links T12 twice and T1 once, and the list expects T12,T1: one entry
     * per number, in first-seen order.
     */
    private static final String DATA = "'user': {'id': 1, 'superUser': true},"
        + " 'data': {'hsas_bizdata': ["
        + "   {'id': 1, 'bizitem': {'id': 11, 'datatype': {'id': 1060}}, 'textvalue': '1', 'filestatus': '0'},"
        + "   {'id': 2, 'bizitem': {'id': 12, 'datatype': {'id': 1030}}, 'textvalue': 'yes 是', 'filestatus': '0'},"
        + "   {'id': 3, 'bizitem': {'id': 11, 'datatype': {'id': 1060}}, 'textvalue': '0', 'filestatus': '0'},"
        + "   {'id': 4, 'bizitem': {'id': 12, 'datatype': {'id': 1030}}, 'textvalue': 'old', 'filestatus': '1'}],"
        + "  'hsas_calbizdatarel': [{'bizdataid': 1, 'caltasknumber': 'T12'}, {'bizdataid': 1, 'caltasknumber': 'T1'},"
        + "   {'bizdataid': 1, 'caltasknumber': 'T12'}, {'bizdataid': 3, 'caltasknumber': 'T7'}]},"
        + " 'open': {'formId': 'hsas_bizdatalist'},";

    @Test
    void unfiledRowsShowYesNoAndJoinedTaskNumbersAndFilingMovesARow() {
        String out = String.join("\n", Host.run("{" + DATA
            + " 'steps': [{'listFilter': 'textvalue', 'cp': 'like', 'value': '%是%'}, {'select': [1]}, {'operate': 'file'}]}"));
        // Filed row 4 is left out of the list.
        assertTrue(out.contains("list hsas_bizdata: 3 rows"), out);
        assertTrue(out.contains("{id=1, bizitem=bizitem{id=11, datatype=datatype{id=1060}}, textvalue=是, filestatus=0, caltasknumber=T12,T1}"), out);
        // Stored 0 renders as 否 just as stored 1 renders as 是.
        assertTrue(out.contains("{id=3, bizitem=bizitem{id=11, datatype=datatype{id=1060}}, textvalue=否, filestatus=0, caltasknumber=T7}"), out);
        // the yes filter keeps the boolean row stored as "1" and the text row holding the word
        assertTrue(out.contains("list hsas_bizdata: 2 rows\n  {id=1"), out);
        assertTrue(out.contains("success: 归档成功。"), out);
        // After filing record 1, only row 2 still matches the filter among the unfiled rows.
        assertTrue(out.contains("list hsas_bizdata: 1 rows\n  {id=2"), out);
    }

    @Test
    void exportListSkipsTaskNumbersOnlyOnce() {
        String out = String.join("\n", Host.run("{" + DATA
            + " 'steps': [{'operate': 'exportlist'}, {'export': true}, {'export': true}]}"));
        // The first export row lacks caltasknumber and the second has it, so only one export skips
        // the task numbers.
        assertTrue(out.contains("export {id=1, bizitem=bizitem{id=11, datatype=datatype{id=1060}}, textvalue=是, filestatus=0}"), out);
        assertTrue(out.contains("export {id=1, bizitem=bizitem{id=11, datatype=datatype{id=1060}}, textvalue=是, filestatus=0, caltasknumber=T12,T1}"), out);
    }
}
