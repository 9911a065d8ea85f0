package kd.swc.hsas.formplugin.web.file.sidebar;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RelatePanelLabelsTest {
    /** J25: a label of the related panel beyond its first six (here the structure history) opens its page. */
    @Test
    void theStructureHistoryLabelOpensItsPage() {
        String out = run("{'user': {'id': 1001, 'superUser': true}, 'data': {'hsas_salaryfile': [{'id': 11}]},"
            + " 'open': {'formId': 'hsas_filerelatepanel', 'customParams': {'relatepages': 'hsas_salarystruhis', 'salaryfileid': '11'},"
            + " 'values': {'salaryfile': 11}}, 'steps': [{'click': 'hsas_salarystruhis'}]}");
        assertTrue(out.contains("showForm hsas_salarystruhis InContainer {currentRelatePage=hsas_salarystruhis"), out);
    }
}
