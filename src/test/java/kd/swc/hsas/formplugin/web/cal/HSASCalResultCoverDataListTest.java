package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class HSASCalResultCoverDataListTest {

    private static String scenario(String steps) {
        return "{'user': {'id': 1001, 'superUser': true}, 'data': {" + CalData.TASK_AND_ITEMS + ", " + CalData.CALTABLES + "},"
            + " "
            + "'open': {'formId': 'hsas_resultcoverdataview', "
            + "'customParams': {'payrolltaskdataid': 1, 'isEdit': false, 'isSplitPage': true, 'isShowNotCover': false,"
            + " 'resultCovered': true}}, 'steps': [" + steps + "]}";
    }

    @Test
    void listsCoveredRowsWithTheirProrationRowsAndBlanksUncoveredCells() {
        String out = String.join("\n", Host.run(scenario("")));
        // Columns: the visible fixed ones, then the items (a read-only view: no item is editable, even S001 that allows result cover).
        assertTrue(out.contains("client entryentity columns [rowseq, onholdstatus, salaryfileNum, personNum, personName, calstate,"
            + " paystate, allotstatus, isproration, belongstartdate, prorationtask, calcurrency, description, S001, S002]"), out);
        // Only rows with a covered result: Ann, Cid (with details) and Dan; Bob has none.
        assertTrue(out.contains("client entryentity data: rowcount=3 page=1/1"), out);
        assertTrue(out.contains("{seq=1, id=201, pid=0, rowseq=1, salaryfileNum=F001, personNum=P001, personName=Ann, calstate=已核算,"
            + " isproration=0, prorationstatus=0, calcurrency=CNY, S001_c=CNY, S001=1000.00}"), out);
        assertTrue(out.contains("id=204, pid=203, rowseq= 2.1,"), out);
        assertTrue(out.contains("id=205, pid=203, rowseq= 2.2,"), out);
        assertFalse(out.contains("personName=Bob"), out);
        // Cid's amount is not covered, so it is blanked; the covered note stays.
        assertTrue(out.contains("id=203, pid=0, rowseq=2, salaryfileNum=F003, personNum=P003, personName=Cid, calstate=已核算,"
            + " isproration=1, prorationstatus=0, calcurrency=CNY, S001_c=CNY, S002=c}"), out);
        // Read-only view: every row of the page is locked.
        assertTrue(out.contains("entryentity: locked rows [0, 1, 2, 3, 4]"), out);
    }

    @Test
    void showingNotCoveredDataAndPagingRebuildTheGrid() {
        String out = String.join("\n", Host.run(scenario("{'operate': 'donothing_shownotcoverdata'},"
            + " {'gridPage': 'entryentity', 'pageRows': 2, 'page': 2}")));
        assertTrue(out.contains("visible bar_hidenotcoverdata=true"), out);
        // With the uncovered values shown, Ann's note reappears.
        assertTrue(out.contains("personName=Ann, calstate=已核算, isproration=0, prorationstatus=0, calcurrency=CNY,"
            + " S001_c=CNY, S001=1000.00, S002=a}"), out);
        // Page 2 of 2 (two summary rows a page): Dan only, as grid row 2.
        assertTrue(out.contains("client entryentity data: rowcount=3 page=2/2\n  {seq=3, id=206, pid=0, rowseq=3,"), out);
    }

    /** The client's summary request reaches the grid; its columns carry no summed amount, so no footer total is sent. */
    @Test
    void theSummaryRequestReachesTheGrid() {
        String out = String.join("\n", Host.run(scenario("{'gridSummary': 'entryentity'}")));
        assertTrue(out.contains("client entryentity data: rowcount=3 page=1/1"), out);
        assertFalse(out.contains("setFloatButtomData"), out);
    }

    @Test
    void pagingWithUnsavedChangesAsksFirst() {
        String out = String.join("\n", Host.run(scenario("{'setValue': 'description', 'value': 'x'},"
            + " {'gridPage': 'entryentity', 'pageRows': 2, 'page': 2}, {'confirm': 'cppageindex2', 'result': 'Yes'}")));
        assertTrue(out.contains("confirm cppageindex2: 检测到您有更改内容，是否不保存翻页？"), out);
        // Only after the answer does page 2 come.
        assertTrue(out.indexOf("client entryentity data: rowcount=3 page=2/2") > out.indexOf("confirm cppageindex2"), out);
    }
}
