package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** J3 then J4 from the calculation list: confirm, calculate, and the progress dialog of the run. */
class CalRunChainTest {

    @Test
    void theConfirmedRunIsCalculatedAndItsProgressShown() {
        JSONObject scenario = base();
        scenario.put("dump", JSON.parseArray("['hsas_calrecord']"));
        String out = run(scenario, "[{'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'donothing_cal'}, {'operate': 'startcal'},"
            + " {'progress': 'calprogressbarap'}, {'progress': 'saveprogressbarap'}]");
        assertTrue(out.contains("open hsas_calconfirm"), out);
        assertTrue(out.contains("service hscs/IHSCSService.calculate [3000000001, "), out);
        assertTrue(out.contains("open hsas_calprogress"), out);
        // One calculable record, calculated and saved: both bars complete and the summary shows.
        assertTrue(out.contains("calprogressbarap: progress 100"), out);
        assertTrue(out.contains("saveprogressbarap: progress 100"), out);
        assertTrue(out.contains("May payroll（2026年05月第1次），已完成"), out);
        assertTrue(out.contains("totalcount=1, sucesscount=1, failcount=0, calstatus=0"), out);
    }
}
