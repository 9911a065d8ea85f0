/*
 * Walks a salary file's related panel into its work-experience list and checks listing, the edit
 * button, adding a new experience and the view page's refusals. BASE holds the people, two files,
 * three work experiences and the org data. run cuts BASE's closing brace and appends a first click
 * on the work-experience page followed by the given steps; viewWorkExperience builds its own
 * variant of BASE. Assertions read the journal and the store rows the run left behind.
 */
package kd.swc.hsas.formplugin.web.file;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

/** J21, J22: the work experience inside a salary file. */
class WorkExperienceTest {
    /**
     * File 11 is effective ("C") and file 12 abandoned ("E"). Experience 302's only entry has data
     * status "-2", and 303 belongs to file 12, which is why file 11's list shows one row.
     */
    private static final String BASE = "{'user': {'id': 1001, 'name': 'Ann', 'superUser': true}, "
        + "'data': {'hsas_person': [{'id': 501, 'name': 'Li Lei', 'datasource': '0'}, {'id': 502, 'n"
        + "ame': 'Han Mei', 'datasource': '1'}], 'hsas_salaryfile': [{'id': 11, 'number': 'SF-001', 'status': 'C', 'empty"
        + "pe': 'A', 'person': {'id': 501}}, {'id': 12, 'number': 'SF-002', 'status': 'E', 'person': {'id': 502}}], 'hsas"
        + "_empposorgrel_enthis': [{'id': 301, 'salaryfile': {'id': 11}, 'person': {'id': 501}, 'position': {'id': 1, 'na"
        + "me': 'Dev'}, 'entryentity': [{'id': 1, 'datastatus': '1'}]}, {'id': 302, 'salaryfile': {'id': 11}, 'person': {"
        + "'id': 501}, 'position': {'id': 2, 'name': 'Lead'}, 'entryentity': [{'id': 2, 'datastatus': '-2'}]}, {'id': 303"
        + ", 'salaryfile': {'id': 12}, 'person': {'id': 502}, 'entryentity': [{'id': 3, 'datastatus': '1'}]}], 'hbss_posi"
        + "tion': [{'id': 1, 'name': 'Dev', 'adminorg': {'id': 61, 'name': 'Sales', 'company': {'id': 1}}}], 'haos_admino"
        + "rghr': [{'id': 61, 'name': 'Sales', 'company': {'id': 1}}], 'hsas_personalinfo': [{'id': 601, 'person': {'id':"
        + " 501}, 'joincompanydate': '2020-01-01', 'beginservicedate': '2019-01-01', 'birthday': '1990-05-05'}], 'bos_org"
        + "': [{'id': 1, 'name': 'HQ'}]}, 'open': {'formId': 'hsas_filerelatepanel', "
        + "'customParams': {'"
        + "relatepages': 'hsas_empposorgrel_enthis', 'salaryfileid': '11', 'personid': '501'}, 'values': {'salaryfile': 1"
        + "1, 'person': 501}}}";

    private static String run(String steps) {
        // Dropping BASE's last character removes the top-level closing brace, so ', steps: [...]'
        // lands inside the same object and "]}" closes it again.
        return FileScenarios.run(BASE.substring(0, BASE.length() - 1) + ", 'steps': [{'click': 'hsas_empposorgrel_enthis'}, " + steps + "]}");
    }

    /** J21: the file's work experience is listed (deleted rows hidden); edit needs one row and opens the view page. */
    @Test
    void listAndOpenWorkExperience() {
        // Clicks edit before any row is selected, then selects 301 and clicks edit again, so both
        // the tip and the view page appear.
        String out = run("{'in': 'hsas_empposorgrel_enthis', 'step': {'itemClick': 'toolbarap', 'item': 'tbleditemppos'}},"
            + " {'in': 'hsbp_nosearch_list', 'step': {'select': [301]}},"
            + " {'in': 'hsas_empposorgrel_enthis', 'step': {'itemClick': 'toolbarap', 'item': 'tbleditemppos'}}");
        assertTrue(out.contains("list hsas_empposorgrel_enthis: 1 rows\n  {id=301"), out);
        assertTrue(out.contains("tip: 请先选中一行数据，编辑保存后现有的数据会保存历史版本"), out);
        // status=C comes from file 11, the file of experience 301.
        assertTrue(out.contains("showForm hsas_empposorgrel_view Modal {status=C, salaryfileid=11, personid=501, empposorgrelid=301}"), out);
    }

    /** J22: a new work experience of the page's person and file and its detail are saved, copied to the assignment records and listed; a missing org saves nothing. */
    @Test
    void addWorkExperience() {
        // Shared by both cases; only the org on the entry page differs.
        String add = "{'in': 'hsas_empposorgrel_enthis', 'step': {'itemClick': 'toolbarap', 'item': 'tbladdemppos'}},"
            + " {'in': 'hsas_empposorgrel', 'step': {'setValue': 'position', 'value': 1}},"
            + " {'in': 'hsas_empposorgrel', 'step': {'setValue': 'posstartdate', 'date': '2024-03-01'}},";
        String out = run(add + " {'in': 'hsas_empposorgrelentry', 'step': {'setValue': 'org', 'value': 1}},"
            + " {'in': 'hsas_empposorgrel_add', 'step': {'click': 'save'}}, {'in': 'hsas_empposorgrel_enthis', 'step': {'itemClick': 'toolbarap', 'item': 'tblrefresh'}}");
        assertTrue(out.contains("showForm hsas_empposorgrel_add Modal {personid=501, salaryifileid=11}"), out);
        assertTrue(out.contains("success: 保存成功"), out);
        assertEquals(1, Store.rows("hsas_empposorgrel").size(), out);
        assertTrue(Store.rows("hsas_empposorgrel").get(0).toString().matches(".*person=hsas_person\\{id=501.*salaryfile=hsas_salaryfile\\{id=11.*"), out);
        // Two rows: the seeded 301 and the new one, while 302 and 303 stay hidden.
        assertTrue(out.contains("list hsas_empposorgrel_enthis: 2 rows"), out);
        // Position 1 belongs to admin org 61, so the copied assignment carries adminorg 61 though
        // the user never set it.
        assertTrue(Store.rows("hsas_empposinfo").get(0).toString().contains("adminorg=haos_adminorghr{id=61"), out);
        assertEquals(1, Store.rows("hsas_empposinfoent").size(), out);

        // Without the org the save fails and both tables stay empty. This also shows that this run
        // starts from BASE's data, not from the first run's rows.
        String failed = run(add + " {'in': 'hsas_empposorgrel_add', 'step': {'click': 'save'}}");
        assertTrue(failed.contains("error: 请填写“组织”。"), failed);
        assertEquals(0, Store.rows("hsas_empposorgrel").size(), failed);
        assertEquals(0, Store.rows("hsas_empposinfo").size(), failed);
    }

    /** J23: the view page shows the record read-only; abandoned files and people kept elsewhere cannot be edited. */
    @Test
    void viewWorkExperience() {
        // Adds the salary parameter that locks every entity for data source '1'. It also adds the
        // experience and entry records 301/401 and 303/403 that the edit and view pages load.
        String base = BASE.replace("'data': {", "'data': {'hsas_salaryparam': [{'id': 1, 'datasource': '1', 'name': 'HR', 'lockedentities': '*'}], 'hsas_empposorgrel': [{'id': 301, 'salaryfile': {'id': 11}, 'person': {'id': 501}},"
                + " {'id': 303, 'salaryfile': {'id': 12}, 'person': {'id': 502}}], 'hsas_empposorgrelentry': [{'id': 401, 'empposorgrel': {'id': 301}},"
                + " {'id': 403, 'empposorgrel': {'id': 303}}],");
        // %d is the experience to select and %s the toolbar item to click; modifyafteraudit is
        // then tried on the opened page.
        String steps = ", 'steps': [{'click': 'hsas_empposorgrel_enthis'},"
            + " {'in': 'hsbp_nosearch_list', 'step': {'select': [%d]}}, {'in': 'hsas_empposorgrel_enthis', 'step': {'itemClick': 'toolbarap', 'item': '%s'}},"
            + " {'in': 'hsas_empposorgrel', 'step': {'operate': 'modifyafteraudit'}}]}";
        String ok = FileScenarios.run(base.substring(0, base.length() - 1) + String.format(steps, 301, "tbleditemppos"));
        assertTrue(ok.contains("showForm hsas_empposorgrel InContainer {personid=501, salaryfileid=11, noembed=true, pkId=301}"), ok);
        assertTrue(ok.contains("showForm hsas_empposorgrelentry InContainer {personid=501, salaryfileid=11, pkId=401}"), ok);
        assertTrue(ok.contains("operation modifyafteraudit: success"), ok);

        // The cut uses base.length() on the replaced text. This works because 11/501 and 12/502
        // have equal lengths; a replacement of another length would cut the wrong character.
        String abandoned = FileScenarios.run(base.replace("'values': {'salaryfile': 11, 'person': 501}", "'values': {'salaryfile': 12, 'person': 502}")
            .substring(0, base.length() - 1) + String.format(steps, 303, "tblviewemppos"));
        assertTrue(abandoned.contains("showForm hsas_empposorgrel_view Modal {status=E, salaryfileid=12, personid=502, empposorgrelid=303}"), abandoned);
        // Person 502's data source '1' falls under the locking parameter and file 12 is abandoned;
        // the view page reports both and hides modifyafteraudit.
        assertTrue(abandoned.contains("此处不能编辑任职。"), abandoned);
        assertTrue(abandoned.contains("visible advbar_modifyafteraudit=false"), abandoned);
        assertTrue(abandoned.contains("该档案已废弃，请退出弹窗后再试"), abandoned);
        String blocked = FileScenarios.run(base.replace("'values': {'salaryfile': 11, 'person': 501}", "'values': {'salaryfile': 12, 'person': 502}")
            .substring(0, base.length() - 1) + String.format(steps, 303, "tbleditemppos"));
        // Through the edit button the abandoned file is refused with a tip instead.
        assertTrue(blocked.contains("tip: 该档案已废弃，不能操作"), blocked);
    }
}
