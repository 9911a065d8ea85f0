package kd.swc.hsas.formplugin.web.file.subpage;

import static kd.swc.hsas.formplugin.web.file.FileScenarios.DATA;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.USER;
import static kd.swc.hsas.formplugin.web.file.FileScenarios.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;

class SalaryFileListTest {
    private static String list(String user, String extraData, String steps) {
        return run("{" + user + " 'data': {" + DATA + extraData + "},"
            + " "
            + "'open': {'formId': 'bos_list', 'entity': 'hsas_salaryfile'"
            + "},"
            + " 'steps': [" + steps + "]}");
    }

    /** J1: the list shows the files of the app's enabled employee groups; a number opens the card. */
    @Test
    void numberLinkOpensTheCardOfTheFile() {
        String out = list(USER, ", 'hsas_salaryfile_x': []", "{'hyperLink': 'number', 'row': 1}");
        assertTrue(out.contains("list hsas_salaryfile: 3 rows"), out);
        assertTrue(out.contains("showForm hsas_addpersonfile MainNewTabPage {salaryfileid=12, personid=502, status=A}"), out);

        // the view right held on another entity does not open a file; held on the file entity of the app it does
        String denied = list("'user': {'id': 1002, 'perms': ['hsas_person:47150e89000000ac'], 'empGroups': [71]},", "", "{'hyperLink': 'number', 'row': 0}");
        assertTrue(denied.contains("无“档案查看”的权限"), denied);
        assertFalse(denied.contains("showForm hsas_addpersonfile"), denied);
        String granted = list("'user': {'id': 1002, 'perms': ['/UHMBBGZQ65X:hsas_salaryfile:47150e89000000ac'], 'empGroups': [71]},", "", "{'hyperLink': 'number', 'row': 0}");
        assertTrue(granted.contains("showForm hsas_addpersonfile"), granted);
    }

    /** J2: a new main-job file from an assignment: the file and its pay setting are saved, the card opens. */
    @Test
    void newMainJobFileSavesFileAndPaySetting() {
        String out = list(USER, ", 'hsas_payaccountcfg': [{'id': 91, 'useorg': {'id': 1}, 'status': 'C', 'enable': '1',"
                + " 'entryentity': [{'paytype': '1', 'paycurrency': '0', 'salaryitem': '0', 'payscale': 100}]}],"
                + " 'hsas_perbankcard': [{'id': 95, 'person': {'id': 502}, 'status': 'A', 'ismain': true, 'username': 'Han Mei',"
                + " 'bankcardnum': '6222000011112222', 'bankdeposit': {'id': 7, 'name': 'ICBC'}}]",
            "{'operate': 'donothing_newmainjobfile'}, {'closedRows': 'empPerson', 'rows': [801]},"
                + " {'setValue': 'payrollregion', 'value': 86}, {'setValue': 'payrollgroup', 'value': 31}, {'operate': 'savesalaryfile'}");
        assertTrue(out.contains("showForm hsas_addsalaryfile Modal {emptype=A} callback addnew"), out);
        assertTrue(out.contains("close hsas_addsalaryfile"), out);
        assertTrue(Store.rows("hsas_salaryfile").size() == 4, out);
        String paySetting = Store.rows("hsas_paysetting").toString();
        assertTrue(paySetting.contains("bankaccount=6222000011112222") && paySetting.contains("salaryitemshow=实发工资"), paySetting);
        assertTrue(out.matches("(?s).*showForm hsas_addpersonfile MainNewTabPage \\{salaryfileid=\\d+, personid=502, status=A\\}.*"), out);
    }

    /**
     * J2 error paths: a second main-job file with the same person, org, group and region is refused; a file whose payroll
     * group was cleared is refused for the required field.
     */
    @Test
    void duplicateOrIncompleteMainJobFileIsRefused() {
        String out = list(USER, "", "{'operate': 'donothing_newmainjobfile'}, {'closedRows': 'empPerson', 'rows': [802]},"
            + " {'setValue': 'payrollregion', 'value': 86}, {'setValue': 'payrollgroup', 'value': 31}, {'operate': 'savesalaryfile'}");
        assertTrue(out.contains("已存在相同“计薪人员”、“薪资核算组”、“薪资业务单元”、“发薪管理属地”的主任职档案"), out);
        assertTrue(Store.rows("hsas_salaryfile").size() == 3, out);
        out = list(USER, "", "{'operate': 'donothing_newmainjobfile'}, {'closedRows': 'empPerson', 'rows': [801]},"
            + " {'setValue': 'payrollregion', 'value': 86}, {'setValue': 'payrollgroup', 'value': 31}, {'setValue': 'payrollgroup', 'value': null},"
            + " {'operate': 'savesalaryfile'}");
        assertTrue(out.contains("error: 请填写“薪资核算组”。"), out);
        assertTrue(Store.rows("hsas_salaryfile").size() == 3, out);
    }

    /** J3: a tax file for one effective file: saved, linked, and its preview opens; wrong selections are told. */
    @Test
    void newTaxFileForAnEffectiveFile() {
        String out = list(USER, ", 'bd_taxunit': [{'id': 5, 'name': 'Agent'}]",
            "{'select': [11]}, {'operate': 'donothing_newtaxfile'}, {'setValue': 'taxunit', 'value': 5}, {'operate': 'savetaxfile'}");
        assertTrue(out.contains("showForm hsas_addsalaryfile Modal {salaryFileId=11} callback"), out);
        assertTrue(Store.rows("itc_taxfile").size() == 1, out);
        assertTrue(Store.rows("hsas_salarytaxfilerel").toString().contains("salaryfile=hsas_salaryfile{id=11"), out);
        assertTrue(out.contains("showForm itc_taxfile Modal"), out);

        assertTrue(list(USER, "", "{'operate': 'donothing_newtaxfile'}").contains("请选择要执行的数据。"));
        assertTrue(list(USER, "", "{'select': [11, 12]}, {'operate': 'donothing_newtaxfile'}").contains("不支持批量创建个税业务档案"));
        assertTrue(list(USER, "", "{'select': [12]}, {'operate': 'donothing_newtaxfile'}").contains("发薪档案状态为待生效"));
    }

    /** J4: audit makes drafts effective; a draft whose end date is past asks first and then lapses. */
    @Test
    void auditMakesFilesEffective() {
        String out = list(USER, "", "{'select': [12]}, {'operate': 'audit'}");
        assertTrue(Store.byId("hsas_salaryfile", 12L).getString("status").equals("C"), out);

        String lapsed = run("{" + USER + " 'data': {'hbss_empgroup': [{'id': 71}], 'hsas_salaryfile': [{'id': 21, 'number': 'L1', 'status': 'A',"
            + " 'bsled': '2020-01-31', 'empgroup': {'id': 71}}, {'id': 22, 'number': 'L2', 'status': 'A', 'empgroup': {'id': 71}}]}, 'open': {'formId': 'bos_list', 'entity': 'hsas_salaryfile'"
            + "},"
            + " 'steps': [{'select': [21, 22]}, {'operate': 'audit'}, {'confirm': 'audit_callbakc', 'result': 'Yes'}]}");
        assertTrue(lapsed.contains("档案失效日期不晚于今日的，档案状态将更新为已失效"), lapsed);
        assertTrue(Store.byId("hsas_salaryfile", 21L).getString("status").equals("D"), lapsed);
        assertTrue(Store.byId("hsas_salaryfile", 22L).getString("status").equals("C"), lapsed);
    }

    /** J5: invalidating asks for the end date, then sets it; files that cannot lapse are told. */
    @Test
    void unableSetsTheChosenEndDate() {
        String out = list(USER, "", "{'select': [11]}, {'operate': 'unable'}, {'closedDate': 'callback_unable', 'date': '2020-06-30'}");
        assertTrue(out.contains("showForm hsbp_bsledconfirm Modal"), out);
        assertTrue(Store.byId("hsas_salaryfile", 11L).getString("status").equals("D"), out);
        assertTrue(String.valueOf(Store.byId("hsas_salaryfile", 11L).get("bsled")).startsWith("Tue Jun 30"), out);

        String refused = list(USER, "", "{'select': [13]}, {'operate': 'unable'}");
        assertTrue(refused.contains("SF-003: 已废弃的档案不能失效。"), refused);
    }

    /** J4/J5: an abandoned file is refused by audit and, in a mixed selection, by invalidate. */
    @Test
    void abandonedFileIsRefusedByAuditAndUnable() {
        String out = list(USER, "", "{'select': [13]}, {'operate': 'audit'}, {'select': [11, 13]}, {'operate': 'unable'},"
            + " {'closedDate': 'callback_unable', 'date': '2020-06-30'}");
        assertTrue(out.contains("error: SF-003: 只有待生效的档案才能生效。") && out.contains("error: SF-003: 已废弃的档案不能失效。"), out);
        assertTrue(Store.byId("hsas_salaryfile", 13L).getString("status").equals("E"), out);
        assertTrue(Store.byId("hsas_salaryfile", 11L).getString("status").equals("D"), out);
    }

    /** J6: batch delete removes draft files and says so; J8: toolbar items open sub-entity lists in tabs. */
    @Test
    void deleteDraftsAndOpenSubLists() {
        String out = list(USER, "", "{'select': [12]}, {'operate': 'donothing_delete'}, {'itemClick': 'toolbarap', 'item': 'paysettinghis'}");
        assertTrue(out.contains("success: 删除成功"), out);
        assertTrue(Store.byId("hsas_salaryfile", 12L) == null, out);
        assertTrue(out.contains("showForm bos_list MainNewTabPage"), out);

        String kept = list(USER, "", "{'select': [11]}, {'operate': 'donothing_delete'}");
        assertFalse(kept.contains("删除成功"), kept);
        assertTrue(Store.byId("hsas_salaryfile", 11L) != null, kept);
    }
}
