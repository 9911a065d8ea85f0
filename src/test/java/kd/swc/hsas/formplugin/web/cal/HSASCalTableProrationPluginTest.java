/*
 * Checks which item proration forms the calculation table list opens. Proration handling is on for
 * the task, record 11 is flagged 1 and record 12 is flagged 0. The test clicks the proration link
 * on both rows and then runs the view operation on both selected rows.
 */
package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.record;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class HSASCalTableProrationPluginTest {

    @Test
    void prorationLinkAndViewOpenTheItemProration() {
        JSONObject scenario = base();
        scenario.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("ishandleproration", true);
        record(scenario, 11).put("isproration", "1");
        record(scenario, 12).put("isproration", "0");
        String out = run(scenario, "[{'gridLink': 'entryentity', 'field': 'isproration', 'row': 1}, {'gridLink': 'entryentity', 'field': 'isproration', 'row': 0},"
            + " {'form': 'hsas_caltablelist', 'selectRows': 'entryentity', 'rows': [0, 1]}, {'form': 'hsas_caltablelist', 'operate': 'donothing_viewitemproration'}]");
        // Record 12 is flagged 0, so clicking its link must open no form, and no form parameters
        // may start with its id.
        assertFalse(out.contains("{id=12"), out);
        // The editor opens modally for record 11 alone and names a callback, while the view form
        // gets every selected id.
        assertTrue(out.contains("showForm hsas_itemproration Modal {id=11, calTaskId=3000000001} callback hsas_itemproration"), out);
        assertTrue(out.contains("showForm hsas_itemprorationview Modal {selectRows=[11, 12], calTaskId=3000000001}"), out);
    }
}
