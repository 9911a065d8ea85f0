/*
 * Tests the allocation template list (hsas_allottpl in list type). The tests cover disabling
 * templates after confirmation, and opening the scope-setting form or the scope list for the
 * selected templates. open() adds the shared user and data and the steps.
 */
package kd.swc.hsas.formplugin.web.costallot;

import static kd.swc.hsas.formplugin.web.costallot.CostAllotScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AllotTplListTest {

    static String open(String steps) {
        return "{" + USER + ", " + DATA + ", "
            + ""
            + " 'open': {'formId': 'hsas_allottpl', 'type': 'list'" + "}, 'steps': " + steps + "}";
    }

    @Test
    void disableOnlyEnabledTemplatesAfterConfirm() {
        // Disabling 302 alone is refused because its enable is "0". With 301 and 302 selected and
        // the confirmation answered Yes, a success count of 2 is reported and 301 ends disabled.
        String out = run(open("[{'select': [302]}, {'operate': 'disable'}, {'select': [301, 302]}, {'operate': 'disable'},"
            + " {'confirm': 'disable', 'result': 'Yes'}]"));
        assertTrue(out.contains("error: 只可禁用业务状态为已启用的记录！"), out);
        assertTrue(out.contains("operation disable: success count=2"), out);
        assertEquals("0", row("hsas_allottpl", 301).getString("enable"));
    }

    @Test
    void setOrViewTheScopes() {
        // Setting scopes fails for 302, which is disabled, and opens for 301. Viewing fails for
        // 303 alone, whose status is A. For 301 and 303 together, only 301 is passed on.
        String out = run(open("[{'form': 'hsas_allottpl', 'select': [302]}, {'form': 'hsas_allottpl', 'operate': 'donothing_setting'}, {'form': 'hsas_allottpl', 'select': [301]}, {'form': 'hsas_allottpl', 'operate': 'donothing_setting'},"
            + " {'form': 'hsas_allottpl', 'select': [303]}, {'form': 'hsas_allottpl', 'operate': 'donothing_view'}, {'form': 'hsas_allottpl', 'select': [301, 303]}, {'form': 'hsas_allottpl', 'operate': 'donothing_view'}]"));
        assertTrue(out.contains("error: TPL02模版未启用，不能设置适用范围！"), out);
        assertTrue(out.contains("showForm hsas_allottplscopeset MainNewTabPage {allotTplId=301}"), out);
        assertTrue(out.contains("error: 所选模版都未审核，不能进行查看操作！"), out);
        // only the audited template goes to the scope list, which takes it as its template filter
        assertTrue(out.contains("showForm bos_list MainNewTabPage {allotTplIdList=[301], applyScopeOp=view}"), out);
        // The opened list receives the id as a string and shows 301's two scope rows, 401 and 402.
        assertTrue(out.contains("open bos_list {allotTplIdList=[\"301\"], applyScopeOp=view"), out);
        assertTrue(out.contains("list hsas_allottplscope: 2 rows"), out);
    }
}
