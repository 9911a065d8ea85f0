/*
 * Covers publishing and recalling payslips from the calculation-table list, and the cases where
 * both are refused. approved() gives the shared start: two approved records, one of them already
 * published with payslip 81. Each test changes that start before running its steps through
 * CalTableListScenario.
 */
package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.record;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Store;

class HSASCalTableListSalaryPluginTest {

    /**
     * Record 11 is approved with paystate '5' and no payslip; record 12 is approved with
     * salarystatus '3' and payslip 81 in status '1'.
     */
    private static JSONObject approved() {
        JSONObject scenario = base();
        record(scenario, 11).put("calstate", 6);
        record(scenario, 11).put("paystate", "5");
        record(scenario, 12).put("calstate", 6);
        record(scenario, 12).put("salarystatus", "3");
        scenario.getJSONObject("data").put("hsas_salaryslip", JSON.parseArray("[{'id': 81, 'caltableid': 12, 'status': '1'}]"));
        return scenario;
    }

    @Test
    void publishAndRecallPayslips() {
        // Publishing row 0 opens hsas_paysalaryconfirm for record 11 alone; closing it with isOk
        // true starts the publish, and the recall on row 1 acts on record 12.
        String out = run(approved(), "[{'selectRows': 'entryentity', 'rows': [0]}, {'operate': 'createsalary'},"
            + " {'closedTo': 'createsalary', 'plugin': 'HSASCalTableListSalaryPlugin', 'returnData': {'isOk': true, 'content': '', 'useview': '0'}},"
            + " {'selectRows': 'entryentity', 'rows': [1]}, {'operate': 'recoversalary'}]");
        assertTrue(out.contains("showForm hsas_paysalaryconfirm Modal {countryId=null, paystate=5, isone=true, id=11, iscaltable=true} callback createsalary"), out);
        assertTrue(out.contains("success: 后台已开始进行发布工资条处理，请耐心等候。"), out);
        assertTrue(out.contains("success: 后台已开始进行工资条回收处理，请耐心等候。"), out);
        // Publishing moves record 11 to salarystatus '3' and adds a second payslip; recalling
        // moves record 12 to '5' and sets payslip 81 to '0'.
        assertEquals("3", Store.byId("hsas_caltable", 11L).getString("salarystatus"));
        assertEquals("5", Store.byId("hsas_caltable", 12L).getString("salarystatus"));
        assertEquals(2, Store.rows("hsas_salaryslip").size());
        assertEquals("0", Store.byId("hsas_salaryslip", 81L).getString("status"));
    }

    @Test
    void lockedTaskAndUnmatchedRecordsAreRefused() {
        JSONObject scenario = approved();
        // The application cache lists the task id under payedlock, so the recall is refused and
        // record 12 keeps salarystatus '3'; with both records put back at calstate 2, the publish
        // fails for both.
        scenario.put("appCache", JSON.parseObject("{'payedlock': {'payedlock': {'other': '[3000000001]'}}}"));
        record(scenario, 11).put("calstate", 2);
        record(scenario, 12).put("calstate", 2);
        String out = run(scenario, "[{'selectRows': 'entryentity', 'rows': [1]}, {'operate': 'recoversalary'},"
            + " {'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'createsalary'}]");
        assertTrue(out.contains("error: 当前核算列表正在执行工资条发布，请稍后再试。"), out);
        assertTrue(out.contains("showForm hsas_salaryslipresult Modal {msg=共2条核算记录，2条发布失败"), out);
        assertEquals("3", Store.byId("hsas_caltable", 12L).getString("salarystatus"));
    }
}
