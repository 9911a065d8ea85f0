/*
 * Tests the scope-setting form for one template. The form loads the template's companies into
 * entryentity, and the add-company picker leaves out the companies already there and orgs that are
 * not companies. The tests cover adding companies, enabling and disabling rows, deleting rows,
 * view mode and saving. open() passes customParams with allotTplId and applyScopeOp, and
 * scopeOrgs() reads back which organisations a template's stored scopes cover.
 */
package kd.swc.hsas.formplugin.web.costallot;

import static kd.swc.hsas.formplugin.web.costallot.CostAllotScenario.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class AllotTplScopeSetPluginTest {

    static String open(String params, String steps) {
        return "{" + USER + ", " + DATA + ","
            + " 'open': {'formId': 'hsas_allottplscopeset', "
            + "'customParams': " + params + "}, 'steps': " + steps + "}";
    }

    /**
     * Returns the adminorg ids of every stored scope of the template, in ascending order, so they
     * can be compared with a fixed list.
     */
    static List<Long> scopeOrgs(long tplId) {
        return Store.rows("hsas_allottplscope").stream().filter(s -> s.getLong("allottpl.id") == tplId)
            .map(s -> s.getLong("adminorg.id")).sorted().collect(Collectors.toList());
    }

    @Test
    void addCompaniesEnableAndSave() {
        // Of the picked orgs 204 and 201, org 204 is refused because scope 403 already ties it to
        // TPL02, and 201 is added as row 2. Enabling row 2 succeeds, and disabling row 1 (C03,
        // enable "2") is refused. Save then stores the scopes.
        String out = run(open("{'allotTplId': 301, 'applyScopeOp': 'modify'}", "[{'operate': 'donothing_addadmin'},"
            + " {'returnSelection': [204, 201]},"
            + " {'selectRows': 'entryentity', 'rows': [2]}, {'operate': 'donothing_enable'},"
            + " {'selectRows': 'entryentity', 'rows': [1]}, {'operate': 'donothing_disable'},"
            + " {'operate': 'donothing_save'}]"));
        // the picker leaves out the template's companies and non-company orgs
        assertTrue(out.contains("list hbss_adminorg: 2 rows"), out);
        assertTrue(out.contains("西北公司（C04）已有分配模板（TPL02），无法再次添加"), out);
        assertTrue(out.contains("共选择2条适用公司，1条添加成功，1条添加失败"), out);
        assertTrue(out.contains("success: 成功启用1家公司"), out);
        assertTrue(out.contains("error: 公司编码 C03：待启用的的数据不允许禁用！"), out);
        assertTrue(out.contains("success: 保存成功"), out);
        // After save, template 301's scopes cover 202 and 203 from before and the newly added 201.
        assertEquals(List.of(201L, 202L, 203L), scopeOrgs(301));
        // the template's two companies were loaded once, the added one after them
        assertEquals(List.of("C02", "C03", "C01"), host.Session.top().getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("adminorg.number")).collect(Collectors.toList()));
        // The added scope for 201 is stored enabled. Its full name is only its own name because
        // org 201 has no parent.
        DynamicObject added = Store.rows("hsas_allottplscope").stream().filter(s -> s.getLong("adminorg.id") == 201L).findFirst().orElseThrow();
        assertEquals("1", added.getString("enable"));
        assertEquals("集团", added.getString("adminorgfullname"));
    }

    @Test
    void refusedRowChangesAndViewMode() {
        // In view mode the pk is given as the string "301". Row 0 (C02) is enabled, so it cannot
        // be deleted or enabled again, and a disable with no rows selected only shows a tip. The
        // stored scopes stay 202 and 203.
        String out = run(open("{'allotTplId': '301', 'applyScopeOp': 'view'}", "[{'selectRows': 'entryentity', 'rows': [0]},"
            + " {'operate': 'deleteentry'}, {'operate': 'donothing_enable'}, {'selectRows': 'entryentity', 'rows': []}, {'operate': 'donothing_disable'}]"));
        assertTrue(out.contains("visible bar_modify=true"), out);
        assertTrue(out.contains("公司编码为 C02 的适用范围业务状态为已启用不能被删除"), out);
        assertTrue(out.contains("error: 公司编码 C02：已启用的数据不允许重复启用！"), out);
        assertTrue(out.contains("tip: 请选择适用范围"), out);
        assertEquals(List.of(202L, 203L), scopeOrgs(301));

        // Without allotTplId, saving is refused with an error.
        out = run(open("{}", "[{'operate': 'donothing_save'}]"));
        assertTrue(out.contains("error: 请选择分配模板"), out);
    }
}
