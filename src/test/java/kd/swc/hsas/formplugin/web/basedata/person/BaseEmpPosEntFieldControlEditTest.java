/*
 * Edits employment detail 401 of person 102 (born 1992-03-04, entry date 2018-01-01) through
 * PersonScenario, and checks the job field cascade and two date checks. Choosing job scheme 2
 * narrows the job F7. Choosing job 5 narrows the job-level F7 to job 5's level range. Two dates
 * earlier than the entry date and the birthday raise tips. Clearing org disables the job fields.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static kd.swc.hsas.formplugin.web.basedata.person.PersonScenario.P;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BaseEmpPosEntFieldControlEditTest {
    @Test
    void jobSystemJobAndLevelCascadeAndDatesAreChecked() {
        String out = PersonScenario.run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_person': [{'id': 102, 'name': 'Li Si', 'datasource': 'A', 'birthday': '1992-03-04'}],"
            + "  'hsas_empposinfoent': [{'id': 401, 'person': {'id': 102}, 'entrydate': '2018-01-01', 'org': {'id': 1}}],"
            + "  'bos_org': [{'id': 1}], 'hbjm_jobscmhr': [{'id': 2, 'name': 'Finance'}],"
            + "  'hbss_job': [{'id': 5, 'name': 'Accountant', 'jobscm': {'id': 2}, 'highjoblevel': {'id': 33}, 'lowjoblevel': {'id': 31}}],"
            + "  'hbjm_joblevelhr': [{'id': 31, 'sequence': 1}, {'id': 32, 'sequence': 2}, {'id': 33, 'sequence': 3}, {'id': 34, 'sequence': 4}]},"
            + " "
            + " 'open': {'formId': 'hsas_empposinfoent', 'pkId': 401, 'parentFormId': 'hsas_empposinfo', 'status': 'EDIT',"
            + "  'customParams': {'personid': '102'}" + "},"
            + " 'steps': [{'setValue': 'jobscm', 'value': 2}, {'setValue': 'job', 'value': 5}, {'f7': 'joblevel'},"
            + "  {'setValue': 'regulardate', 'date': '2017-06-01'}, {'setValue': 'quitdate', 'date': '1990-01-01'}, {'setValue': 'org', 'value': null}]}");
        assertTrue(out.contains("job: qfilters [jobscm = 2 and (enable = 1)]"), out);
        // Job 5 spans levels 31 to 33, whose sequences are 1 and 3. The level filter is therefore
        // sequence 1 to 3, which leaves out level 34.
        assertTrue(out.contains("joblevel: qfilters [1 = 1 and (sequence <= 3) and (sequence >= 1)]"), out);
        assertTrue(out.contains("tip: 转正日期不能早于入职日期"), out);
        assertTrue(out.contains("离职/退休日期不能早于出生日期"), out);
        // After org is set to null, jobscm, job, joblevel and jobgrade are disabled.
        assertTrue(out.contains("enable jobscm,job,joblevel,jobgrade=false"), out);
    }
}
