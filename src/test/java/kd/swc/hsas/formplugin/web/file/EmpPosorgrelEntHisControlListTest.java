package kd.swc.hsas.formplugin.web.file;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.CONTROLS;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.DATA;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.USER;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J24: the work-experience history list inside a salary file card abandons with the person's data source. */
class EmpPosorgrelEntHisControlListTest {
    private static String abandonInCard(int row, long enthisId) {
        return run("{" + USER + CONTROLS + " 'data': {" + DATA.replace("'number': 'SF-002', 'status': 'A'", "'number': 'SF-002', 'status': 'C'") + ","
            + " 'hsas_salaryparam': [{'id': 1, 'datasource': '1', 'name': 'HR', 'lockedentities': '*'}],"
            + " 'hsas_empposorgrel_enthis': [{'id': 301, 'salaryfile': {'id': 11}, 'person': {'id': 501}, 'entryentity': [{'id': 1, 'datastatus': '1'}]},"
            + " {'id': 302, 'salaryfile': {'id': 12}, 'person': {'id': 502}, 'entryentity': [{'id': 2, 'datastatus': '1'}]}]},"
            + " 'forms': {"
            + " 'hsas_empposorgrel_enthis': [], 'hsbp_nosearch_list': [],"
            + " 'hsbp_noline_list': ['kd.swc.hsas.formplugin.web.file.EmpPosorgrelEntHisControlList', 'kd.swc.hsas.formplugin.web.file.OperationOptionProbe']},"
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_salaryfile'},"
            + " 'steps': [{'hyperLink': 'number', 'row': " + row + "},"
            + " {'in': 'hsas_filerightpage', 'step': {'show': 'hsas_empposorgrel_enthis', 'customParams': {'currentRelatePage': 'hsas_empposorgrel_enthis'}}},"
            + " {'in': 'hsas_empposorgrel_enthis', 'step': {'show': 'hsbp_nosearch_list', 'entity': 'hsas_empposorgrel_enthis'}},"
            + " {'in': 'hsbp_nosearch_list', 'step': {'show': 'hsbp_noline_list', 'entity': 'hsas_empposorgrel_enthis', 'customParams': {'personid': '" + (row == 0 ? 501 : 502) + "'}}},"
            + " {'in': 'hsbp_noline_list', 'step': {'select': [" + enthisId + "]}}, {'in': 'hsbp_noline_list', 'step': {'operate': 'donothing_abandon'}}]}");
    }

    @Test
    void abandonCarriesThePersonsDataSource() {
        String out = abandonInCard(0, 301);
        assertTrue(out.contains("showForm hsas_addpersonfile MainNewTabPage {salaryfileid=11, personid=501"), out);
        assertTrue(out.contains("option donothing_abandon datasource=0"), out);
        assertTrue(out.contains("operation donothing_abandon: "), out);

        String locked = abandonInCard(1, 302);
        assertTrue(locked.contains("option donothing_abandon datasource=1"), locked);
        assertTrue(locked.contains("tip: 该人员数据来源为“HR”，薪酬参数不允许在薪酬系统中维护此信息，请到数据来源处维护,此处不能废弃。"), locked);
        assertTrue(locked.contains("operation donothing_abandon cancelled"), locked);
    }
}
