/*
 * Tests the template scope list, a bos_list over hsas_allottplscope. It checks the organisation
 * full name shown in each row, the enable and disable rules with their per-row messages, the new
 * button and the template link both leading to the scope-setting form, and the empty-selection
 * checks. open() adds the shared user and data and the steps.
 */
package kd.swc.hsas.formplugin.web.costallot;

import static kd.swc.hsas.formplugin.web.costallot.CostAllotScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AllotTplScopeListTest {

    static String open(String steps) {
        return "{" + USER + ", " + DATA + ", 'open': {'formId': 'bos_list', 'entity': 'hsas_allottplscope'}, 'steps': " + steps + "}";
    }

    @Test
    void fullNamesAndEnableDisableChecks() {
        // Enabling 402 (enable "2") succeeds. Disabling 401, 403 and 404 disables 401 and 403 and
        // rejects 404, which is already "0", so the operation ends cancelled. Enabling 404 is then
        // refused.
        String out = run(open("[{'select': [402]}, {'operate': 'enable'}, {'select': [401, 403, 404], 'form': 'bos_list'}, {'operate': 'disable', 'form': 'bos_list'},"
            + " {'select': [404], 'form': 'bos_list'}, {'operate': 'enable', 'form': 'bos_list'}]"));
        // Company 202's full name joins its parent's name and its own name with an underscore.
        assertTrue(out.contains("adminorgfullname=集团_华东公司"), out);
        assertEquals("1", row("hsas_allottplscope", 402).getString("enable"));
        assertTrue(out.contains("共3条模板适用范围记录，2条禁用成功，1条禁用失败"), out);
        assertTrue(out.contains("模板编码 （TPL03） 公司编码（ C03）：已禁用的数据不允许重复禁用！"), out);
        assertEquals("0", row("hsas_allottplscope", 401).getString("enable"));
        assertEquals("0", row("hsas_allottplscope", 403).getString("enable"));
        assertTrue(out.contains("operation disable cancelled"), out);
        assertTrue(out.contains("error: 模板编码 （TPL03）公司编码（ C03）：已禁用的数据不允许启用，可重新添加数据再启用"), out);
    }

    @Test
    void newAndTemplateLinkOpenTheScopeSet() {
        // The new operation is cancelled and opens the scope-setting form instead. The link on row
        // 0 opens that form in view mode for template 301. A disable with no selection is
        // rejected, and the store still holds exactly the four seeded scopes.
        String out = run(open("[{'operate': 'new'}, {'hyperLink': 'allottpl_number', 'row': 0, 'form': 'bos_list'}, {'select': [], 'form': 'bos_list'},"
            + " {'operate': 'disable', 'form': 'bos_list'}]"));
        assertTrue(out.contains("operation new cancelled") && out.contains("showForm hsas_allottplscopeset MainNewTabPage {}"), out);
        assertTrue(out.contains("showForm hsas_allottplscopeset MainNewTabPage {allotTplId=301, applyScopeOp=view}"), out);
        assertTrue(out.contains("error: 请选择需要禁用的费用分配模板适用范围") && out.contains("tip: 请选择要执行的数据。"), out);
        assertEquals(4, host.Store.rows("hsas_allottplscope").size(), out);
    }
}
