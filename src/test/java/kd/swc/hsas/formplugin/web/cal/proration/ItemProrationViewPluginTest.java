/*
 * Checks the proration view opened as a child of the calculation table list. It loads a shared
 * scenario and opens the view for selected record 901 of task 88, then reads the grid back as
 * text. The figures add up down the tree: 600 + 800 = 1400 for period segment 1, and 1400 + 1600 =
 * 3000 for the summary. The test then turns the record's proration flag off and expects an empty
 * grid.
 */
package kd.swc.hsas.formplugin.web.cal.proration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Session;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.formplugin.web.cal.Scenario;

class ItemProrationViewPluginTest {
    /**
     * Turns each entryentity row of the topmost session form into "index value person N task T",
     * so the whole tree compares as one string; a dash is what the view holds for rows with no
     * proration task.
     */
    private static List<String> rows() {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : Session.top().getModel().getEntryEntity("entryentity")) {
            out.add(row.getString("index") + " " + row.get("itemvalue") + " person " + row.get("person") + " task " + row.get("prorationtask"));
        }
        return out;
    }

    @Test
    void selectedRecordsShowAsAReadOnlyTree() {
        JSONObject scenario = Scenario.load("proration.json");
        scenario.put("open", JSON.parseObject("{'formId': 'hsas_itemprorationview', 'type': 'child', 'parentFormId': 'hsas_caltablelist',"
            + " 'customParams': {'selectRows': [901], 'calTaskId': 88}}"));
        Scenario.run(scenario, "[]");
        assertEquals("[汇总 3000.00 person 1 task -, 期间分段1 1400.00 person 1 task -, 项目分段1 600.00 person 1 task 300,"
            + " 项目分段2 800.00 person 1 task 300, 期间分段2 1600.00 person 1 task -]", rows().toString());
        // The same scenario object is edited in place and run again: with isproration set to "0"
        // on the first hsas_caltable record, the view must load no rows at all.
        scenario.getJSONObject("data").getJSONArray("hsas_caltable").getJSONObject(0).put("isproration", "0");
        Scenario.run(scenario, "[]");
        assertEquals("[]", rows().toString());
    }
}
