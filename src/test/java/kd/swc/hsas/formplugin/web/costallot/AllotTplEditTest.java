/*
 * Tests the allocation template card hsas_allottpl in ADDNEW, EDIT and VIEW status. Save and
 * submit need at least one row and no salary item in two rows, the salary-item picker is filtered
 * by the template's organisation, and disabling asks for confirmation before it writes the enable
 * flag. The tests also open the scope-setting form and the scope list. open() takes the status, a
 * primary-key fragment and a JSON array of steps.
 */
package kd.swc.hsas.formplugin.web.costallot;

import static kd.swc.hsas.formplugin.web.costallot.CostAllotScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AllotTplEditTest {

    static String open(String status, String pk, String steps) {
        // pk is a ready-made fragment with its own leading comma, e.g. ", 'pkId': 303", or "" for
        // a new record.
        return "{" + USER + ", " + DATA + ", "
            + "'open': {'formId': 'hsas_allottpl', 'status': '" + status + "'" + pk + "}, 'steps': " + steps + "}";
    }

    @Test
    void saveNeedsRowsAndUniqueSalaryItems() {
        String out = run(open("ADDNEW", "", "[{'setValue': 'number', 'value': 'TPL09'}, {'operate': 'save'}]"));
        assertTrue(out.contains("tip: 请至少设置一行分配设置") && out.contains("operation save cancelled"), out);

        // Template 303 lists salary item 502 in both of its rows, so submit fails, the operation
        // is cancelled and the stored name is not changed.
        out = run(open("EDIT", ", 'pkId': 303", "[{'setValue': 'name', 'value': '暂存模板2'}, {'operate': 'submit'}]"));
        assertTrue(out.contains("showForm hsbp_operationresult") && out.contains("薪酬项目 绩效 同时出现在多条记录中！"), out);
        assertTrue(out.contains("operation submit cancelled"), out);
        assertEquals("暂存模板", row("hsas_allottpl", 303).getString("name"));

        // Template 301 was created by org 201, which is the useorg value the picker filters on.
        // Its items are all different, so the save succeeds.
        out = run(open("EDIT", ", 'pkId': 301", "[{'f7': 'allottplitem', 'row': 0}, {'setValue': 'name', 'value': '标准模板V2'}, {'operate': 'save'}]"));
        // the salary-item picker offers the items the template's organisation may use
        assertTrue(out.contains("f7 allottplitem hsbs_salaryitem filters [useorg.id = 201"), out);
        assertTrue(out.contains("operation save: success"), out);
        assertEquals("标准模板V2", row("hsas_allottpl", 301).getString("name"));
    }

    @Test
    void disableAfterConfirmAndScopeLinks() {
        // The first disable only asks for confirmation. Answering Yes sets 301's enable to "0".
        // The second disable is then refused because 301 is no longer enabled. The setting and
        // view operations then open the scope forms for template 301.
        String out = run(open("VIEW", ", 'pkId': 301", "[{'form': 'hsas_allottpl', 'operate': 'disable'}, {'form': 'hsas_allottpl', 'confirm': 'disable', 'result': 'Yes'},"
            + " {'form': 'hsas_allottpl', 'operate': 'disable'}, {'form': 'hsas_allottpl', 'operate': 'donothing_setting'}, {'form': 'hsas_allottpl', 'operate': 'donothing_view'}]"));
        assertTrue(out.contains("confirm disable: 禁用模板的同时会终止所有组织使用该模板，是否确认？"), out);
        assertEquals("0", row("hsas_allottpl", 301).getString("enable"));
        assertTrue(out.contains("error: 只可禁用业务状态为已启用的记录！"), out);
        assertTrue(out.contains("showForm hsas_allottplscopeset MainNewTabPage {allotTplId=301}"), out);
        assertTrue(out.contains("showForm bos_list MainNewTabPage {allotTplIdList=[301], applyScopeOp=view}"), out);
    }
}
