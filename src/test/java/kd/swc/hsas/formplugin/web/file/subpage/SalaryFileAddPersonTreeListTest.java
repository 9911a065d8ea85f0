/*
 * Checks the person picker tree of an admin-org hierarchy for employee type A. The scenario
 * provides the same five assignments both as entity data and as rows of a SQL table. Each run
 * clicks a tree node, optionally after turning on show-all. The listing that follows the click is
 * cut from the log.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SalaryFileAddPersonTreeListTest {
    /**
     * The data rows and the T_HSAS_EMPPOSINFO rows share ids, persons, start dates, orgs and
     * primary flags. Steps fill the %s through String.format.
     */
    private static final String SCENARIO = "{'user': {'id': 1001, 'superUser': true},"
        + " 'data': {'hsas_empposinfo': ["
        + " {'id': 801, 'person': {'id': 501, 'name': 'Li Lei'}, 'adminorg': {'id': 61}, 'isprimary': '1', 'status': 'C', 'enable': '1', 'posstartdate': '2023-01-01', 'longnumber': 'HQ!S'},"
        + " {'id': 802, 'person': {'id': 501, 'name': 'Li Lei'}, 'adminorg': {'id': 61}, 'isprimary': '1', 'status': 'C', 'enable': '1', 'posstartdate': '2024-01-01', 'longnumber': 'HQ!S'},"
        + " {'id': 803, 'person': {'id': 502, 'name': 'Han Mei'}, 'adminorg': {'id': 61}, 'isprimary': '1', 'status': 'C', 'enable': '1', 'posstartdate': '2022-05-01', 'longnumber': 'HQ!S'},"
        + " {'id': 804, 'person': {'id': 503, 'name': 'Wei Hua'}, 'adminorg': {'id': 62}, 'isprimary': '1', 'status': 'C', 'enable': '1', 'posstartdate': '2022-05-01', 'longnumber': 'HQ!R'},"
        + " {'id': 805, 'person': {'id': 504, 'name': 'Zhao'}, 'adminorg': {'id': 61}, 'isprimary': '0', 'status': 'C', 'enable': '1', 'posstartdate': '2022-05-01', 'longnumber': 'HQ!S'}]},"
        + " 'sql': ['create table T_HSAS_EMPPOSINFO (FID bigint, FPERSONID bigint, FPOSSTARTDATE date, FADMINORGID bigint, FISPRIMARY int)',"
        + " \"insert into T_HSAS_EMPPOSINFO values (801, 501, DATE '2023-01-01', 61, 1), (802, 501, DATE '2024-01-01', 61, 1),"
        + " (803, 502, DATE '2022-05-01', 61, 1), (804, 503, DATE '2022-05-01', 62, 1), (805, 504, DATE '2022-05-01', 61, 0)\"],"
        + " 'open': {'formId': 'hsas_addfilepersonempf7', "
        + "'customParams': {'emptype': 'A'}},"
        + " 'steps': [%s]}";

    /** J9: a node of the admin-org tree lists the latest main assignment of each person there. */
    @Test
    void nodeListsLatestAssignmentPerPerson() {
        String out = run(String.format(SCENARIO, "{'treeNodeClick': 61}"));
        // Taking the last listing skips the one shown on open and keeps the one that follows the
        // node click.
        String afterClick = out.substring(out.lastIndexOf("list hsas_empposinfo"));
        // In org 61, person 501 has primary 801 and the later 802, person 502 has 803, and 805 is
        // not primary; 804 is in org 62. This leaves 802 and 803.
        assertTrue(afterClick.startsWith("list hsas_empposinfo: 2 rows"), out);
        assertTrue(afterClick.contains("id=802") && afterClick.contains("id=803"), out);
        assertFalse(afterClick.contains("id=801") || afterClick.contains("id=805") || afterClick.contains("id=804"), out);

        // With isshowallemp on, the same node lists 3 rows.
        String all = run(String.format(SCENARIO, "{'setValue': 'isshowallemp', 'value': true}, {'treeNodeClick': 61}"));
        assertTrue(all.substring(all.lastIndexOf("list hsas_empposinfo")).startsWith("list hsas_empposinfo: 3 rows"), all);
    }
}
