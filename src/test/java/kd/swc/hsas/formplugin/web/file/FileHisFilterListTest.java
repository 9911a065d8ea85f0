package kd.swc.hsas.formplugin.web.file;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.CONTROLS;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.DATA;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.USER;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J30: a history list opened from the salary file list starts from the list's last search. */
class FileHisFilterListTest {
    private static String fileList(String steps) {
        return run("{" + USER + CONTROLS.replace("'controls': {", "'controls': {'filtercontainerap': 'kd.bos.filter.FilterContainer', ")
            + " "
            + "'data': {" + DATA + ", 'hsas_paysettinghis': ["
            + "{'id': 1, 'salaryfile': {'id': 11, 'org': {'id': 1}, 'person': {'id': 501}}},"
            + " {'id': 2, 'salaryfile': {'id': 12, 'org': {'id': 1}, 'person': {'id': 502}}},"
            + " {'id': 3, 'salaryfile': {'id': 13, 'org': {'id': 1}, 'person': {'id': 501}}},"
            + " {'id': 4, 'salaryfile': {'id': 14, 'org': {'id': 2}, 'person': {'id': 501}}}]},"
            + " 'forms': {'bos_list': ['kd.swc.hsas.formplugin.web.file.FileHisFilterList']},"
            + " 'open': {'formId': 'bos_list', 'entity': 'hsas_salaryfile'"
            + "},"
            + " 'steps': [" + steps + "{'itemClick': 'toolbarap', 'item': 'paysettinghis'}]}");
    }

    @Test
    void historyListStartsFromTheFileListSearch() {
        String out = fileList("{'search': 'filtercontainerap', 'values': {'customfilter': ["
            + "{'FieldName': ['org.name'], 'Value': ['1'], 'Compare': ['67']},"
            + " {'FieldName': ['person.name'], 'Value': ['501'], 'Compare': ['67']}]}},");
        assertTrue(out.contains("list hsas_paysettinghis: 2 rows\n  {id=1,") && out.contains("\n  {id=3,"), out);

        String unsearched = fileList("");
        assertTrue(unsearched.contains("list hsas_paysettinghis: 4 rows"), unsearched);
    }
}
