package kd.swc.hsas.formplugin.web.cal;

import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.base;
import static kd.swc.hsas.formplugin.web.cal.CalTableListScenario.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class CalTableUnauditResultTest {

    /** J09: a record not audited is refused as a validation result, so the count dialog shows it among the failures. */
    @Test
    void unauditCountsTheRefusedRecordAsFailed() {
        String out = run(base(), "[{'selectRows': 'entryentity', 'rows': [0, 1]}, {'operate': 'donothing_unaudit'}]");
        assertTrue(out.contains("message=共2条核算记录，1条反审核成功，1条反审核失败, failList=[SF-1：只有已审核的核算记录才能反审核。]"), out);
        assertEquals(2, Store.byId("hsas_caltable", 12L).getInt("calstate"));
    }
}
