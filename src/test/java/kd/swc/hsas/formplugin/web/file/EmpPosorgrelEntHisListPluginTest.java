package kd.swc.hsas.formplugin.web.file;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.abandonWorkExperienceVersions;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class EmpPosorgrelEntHisListPluginTest {
    /** J24: the selected change records are abandoned through the entity's abandon operation and the list refreshes. */
    @Test
    void selectedEntriesAreAbandoned() {
        String out = abandonWorkExperienceVersions("C", "0", "[[51, 51], [53, 53]]");
        assertTrue(out.contains("success: 废弃成功") && !out.contains("error:"), out);
        assertEquals("-1", Store.byId("hsas_empposorgrelentryhis", 51L).getString("datastatus"), out);
        assertEquals("-1", Store.byId("hsas_empposorgrelentryhis", 53L).getString("datastatus"), out);
        assertEquals("1", Store.byId("hsas_empposorgrelentryhis", 52L).getString("datastatus"), out);
    }

    /** J24: date cells reach packageData as the platform packs them; an open-ended version shows the position's end date. */
    @Test
    void anOpenEndedVersionShowsThePositionsEndDate() {
        String out = run("{'user': {'id': 1001, 'superUser': true},"
            + " 'data': {'hsas_empposorgrelentryhis': [{'id': 51, 'posenddate': '2023-06-30 00:00:00', 'bsed': '2023-01-01', 'bsled': '2199-12-31'},"
            + " {'id': 52, 'bsed': '2023-07-01', 'bsled': '2024-12-31'}]},"
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_empposorgrelentryhis'"
            + "}, 'steps': []}");
        assertTrue(out.contains("cell bsled[0] = 2023/06/30"), out);
    }
}
