/*
 * Picks a stored add-person rule in the rule list of payroll task 5 and adds the salary files it
 * matches to the task's cal tables. The button dispatches a job, and runJobs lets it finish within
 * the run. The test then checks the new cal table rows and the progress object cached in the hsas
 * app cache.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static kd.swc.hsas.formplugin.web.basedata.personrule.RuleScenario.R;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.entity.cache.AppCache;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;

class CalPersonAddCfglistPluginTest {
    private static String add(String steps) {
        // One row on adminorg.name with compare id 83 and value X, stored as the rulecontent of
        // rule 41.
        String notX = RuleScenario.rule(new String[] {"", "adminorg.name", "83", "X", ""});
        return RuleScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {" + RuleScenario.HIS_ROWS + ","
            + "  'hsas_calpayrolltask': [{'id': 5, 'name': 'May', 'payrollgroup': {'id': 7}, 'startdate': '2024-05-01', 'enddate': '2024-05-31'}],"
            + "  'hsas_caltable': [{'id': 701, 'caltask': {'id': 5}, 'salaryfile': {'id': 602}}],"
            + "  'hsas_calperaddcfghis': [{'id': 41, 'name': 'All but X', 'rulecontent': '" + notX + "'}, {'id': 42, 'name': 'Empty'}]},"
            + " 'open': {'formId': 'hsas_calpersonaddcfglist', 'parentFormId': 'hsas_caltablelist',"
            + "  'customParams': {'taskId': 5, 'name': 'May'}" + "},"
            + " 'steps': [" + steps + "]}");
    }

    @Test
    void theRulesFilesJoinThePayrollTaskAndTheProgressIsCached() {
        String out = add("{'select': [41]}, {'click': 'btn_add'}, {'runJobs': true}");
        assertTrue(out.contains("job done 添加核算人员(May)"), out);
        assertTrue(out.contains("returnDataToParent openAddProgress"), out);
        assertTrue(out.contains("close hsas_calpersonaddcfglist"), out);
        // Task 5 uses payroll group 7. Of that group, file 601 gets a new cal table row, while 602
        // is already in table 701 and fails; 603 is in group 8.
        assertEquals(2, Store.rows("hsas_caltable").size());
        assertEquals(601L, Store.rows("hsas_caltable").get(1).getLong("salaryfile.id"));
        CalPersonAddProgressInfo progress = AppCache.get("hsas").get("cache_addperson_key_5", CalPersonAddProgressInfo.class);
        assertEquals(2, progress.getStatus());
        assertEquals(2, (int) progress.getTotal());
        assertEquals(1, progress.getSuccess());
        assertEquals(1, progress.getFail());
        // The failure entry names file F602.
        assertEquals("[F602：该档案已在核算任务中。]", progress.getFailList().toString());
    }

    @Test
    void noSelectedRuleOnlyShowsATip() {
        String out = add("{'click': 'btn_add'}");
        assertTrue(out.contains("tip: 请选择要执行的数据"), out);
        // Without a selection no job runs, and the single seeded cal table stays.
        assertEquals(1, Store.rows("hsas_caltable").size());
    }
}
