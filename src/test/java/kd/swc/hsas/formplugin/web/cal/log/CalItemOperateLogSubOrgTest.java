package kd.swc.hsas.formplugin.web.cal.log;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hsas.formplugin.web.cal.Scenario;

class CalItemOperateLogSubOrgTest {

    /** J03: an admin org granted to the user brings the orgs below it, so a record of a sub-org's person is listed. */
    @Test
    void logsOfTheGrantedOrgsSubOrgsAreListed() {
        JSONObject scenario = Scenario.load("item-log.json");
        scenario.put("user", JSON.parseObject("{'id': 1002, 'superUser': false, 'orgs': [1, 2], 'adminOrgs': [11], 'empGroups': [1, 2]}"));
        scenario.getJSONObject("data").put("haos_adminorghr", JSON.parseArray("[{'id': 11}, {'id': 12, 'parentorg': 11}]"));
        String out = Scenario.run(scenario, null);
        assertTrue(out.contains("list hsas_calitemoperatelog: 2 rows") && out.contains("{id=2, caltask=88"), out);
    }
}
