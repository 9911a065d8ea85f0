/*
 * Exercises the approval bill template wizard and edit form through scenarios joined from shared
 * JSON fragments. SETUP gives a super user, SCHEMES the report display schemes that views copy,
 * NEW_TEMPLATE an empty form, TEMPLATE_1 a stored template, and ADD_DETAIL_VIEW the steps that add
 * a Detail view. Fragments end in commas or sit inside arrays, so they must be joined in the order
 * the tests use. Each test runs its steps and usually checks only the journal after the store
 * dump, where the saved rows are.
 */
package kd.swc.hsas.formplugin.web.approve;

import static kd.swc.hsas.formplugin.web.approve.ApproveScenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CalApproveBillTplEditTest {
    /** Two report display schemes of the user, the form's controls and child forms. */
    private static final String SETUP = """
        "user": {"id": 1001, "superUser": true},
        """;

    /**
     * Scheme 51 targets the detail report and has one item row, and scheme 52 targets the summary
     * report; both belong to user 1001, the scenario user.
     */
    private static final String SCHEMES = """
        "hsas_salaryrptdisplayschm": [
          {"id": 51, "name": "Detail cols", "reportformid": "hsas_salarydetailrpt", "creator": {"id": 1001}, "entryentity": [{"id": 511, "salaryitem": 7}]},
          {"id": 52, "name": "Sum cols", "reportformid": "hsas_salarysumrpt", "creator": {"id": 1001}}]
        """;

    /**
     * Opens the template form as a new record; the trailing comma lets the data key follow.
     */
    private static final String NEW_TEMPLATE = """
        "open": {"formId": "hsas_approvebilltpl", "status": "ADDNEW"},
        """;

    /** A saved template with two views, a default rule and a special rule. */
    private static final String TEMPLATE_1 = """
        {"id": 1, "number": "T01", "name": "Monthly", "iseffect": false, "enable": "2", "copynum": 2,
         "overviewentryentity": [{"id": 11, "datasource": "1", "displayname": "人数", "fieldvalue": "人员编号", "valuetype": "1", "isenable": true, "fieldtype": "text", "selectfield": "personv.empnumber"}],
         "schemeentryentity": [{"id": 21, "schemename": "Detail", "referreport": "1", "reportscheme": {"id": 51, "name": "Detail cols"}, "isdisplayemptyitem": true, "sumtype": "1"},
                               {"id": 22, "schemename": "Summary", "referreport": "2", "reportscheme": {"id": 52, "name": "Sum cols"}}],
         "defaultruleentity": [{"id": 31, "defaultschemename": "Summary", "defaultschemeentry": 22}],
         "specialentryentity": [{"id": 41, "conditiontext": "x", "issame": true,
            "condition": "{\\"filterRow\\":[{\\"compareType\\":\\"67\\",\\"fieldName\\":\\"org.name\\",\\"value\\":[{\\"value\\":\\"HQ\\"}]}]}",
            "approvespecialruleentity": [{"id": 42, "apvspecialschename": "Detail", "apvspecialschentry": 21}]}]}
        """;

    /**
     * The first saveinput has no report scheme and must fail with a field tip; the view saves only
     * after scheme 51 is set.
     */
    private static final String ADD_DETAIL_VIEW = """
        {"click": "addcard"}, {"setValue": "schemename", "value": "Detail"}, {"setValue": "referreport", "value": "1"},
        {"operate": "saveinput"}, {"setValue": "reportscheme", "value": 51}, {"operate": "saveinput"}
        """;

    @Test
    void wizardBuildsTemplateWithViewsAndRulesThenSavesItEffective() {
        // T01 is first rejected as a duplicate of the stored template, then T02 is used. Views are
        // added and the default rules are picked from the view tree, with the second row moved to
        // top. A special rule then gets a condition and approver view Summary, and after switching
        // to separate agent views it gets agent view Detail.
        String out = run("{" + SETUP + NEW_TEMPLATE + """
            "data": {"hsas_approvebilltpl": [{"id": 1, "number": "T01", "name": "Monthly", "iseffect": true}],""" + SCHEMES + """
            },
            "steps": [{"setValue": "number", "value": "T01"}, {"setValue": "name", "value": "New"}, {"operate": "donothing_nextpage"},
              {"setValue": "number", "value": "T02"}, {"operate": "donothing_nextpage"}, {"operate": "donothing_nextpage"},
              {"operate": "donothing_nextpage"},""" + ADD_DETAIL_VIEW + """
              , {"click": "addcard"}, {"setValue": "schemename", "value": "Summary"}, {"setValue": "referreport", "value": "2"},
              {"setValue": "reportscheme", "value": 52}, {"operate": "saveinput"},
              {"operate": "donothing_nextpage"}, {"click": "btn_add"},
              {"checkNodes": "schemetreeviewap", "nodes": ["10000000008", "10000000010"]}, {"click": "btn_add"},
              {"entryRows": "defaultruleentity", "rows": [1]}, {"operate": "totop"},
              {"operate": "addspecialentry"}, {"operate": "donothing_nextpage"},
              {"filterGrid": "filtergridap", "condition": {"filterRow": [{"fieldName": "org.name", "compareType": "67", "value": [{"value": "HQ"}]}]}},
              {"operate": "donothing_nextpage"}, {"operate": "saveselect"},
              {"checkNodes": "apvtreeviewap", "nodes": ["10000000010"]}, {"click": "btn_apv_add"},
              {"setValue": "radiogroupfield", "value": "2"}, {"operate": "saveselect"},
              {"checkNodes": "agetreeviewap", "nodes": ["10000000008"]}, {"click": "btn_age_add"}, {"operate": "saveselect"},
              {"operate": "saveandview"}, {"operate": "saveview"}],
            "dump": ["hsas_approvebilltpl", "hsas_salaryrptdisplayschm"]}""");
        // The number is already taken by stored template 1.
        assertTrue(out.contains("error: “编码”已存在，请修改。"), out);
        assertTrue(out.contains("activeTab tabap secondpage") && out.contains("activeTab tabap fourthpage"), out);
        // Going past the view page with no view must be refused.
        assertTrue(out.contains("error: 请设置至少一个审批视图。"), out);
        assertTrue(out.contains("fieldTip reportscheme: 值不能为空") && !out.contains("status VIEW"), out); // a new template is enable "2": views editable
        // The default rule tree lists the views in the order they were added.
        assertTrue(out.contains("schemetreeviewap: nodes [Detail, Summary]"), out);
        // The condition grid offers exactly these three fields, each with its caption.
        assertTrue(out.contains("filtergridap: columns [org.name(算发薪管理组织), user.id(审批人ID), payrollgroup.name(薪资核算组)]"), out);
        // The three refusals: moving on without a condition, saving with no approver view, and
        // saving with separate agent views chosen but none added.
        assertTrue(out.contains("error: 请先进行条件设置。") && out.contains("error: 请选择审批人审批需要显示的视图。")
            && out.contains("error: 请选择代办人审批时需要显示的视图。"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // Node ids 10000000008 and 10000000010 are the entry ids of the new Detail and Summary
        // views, as the saved default rules show.
        String saved = out.substring(out.indexOf("store hsas_approvebilltpl:"));
        assertTrue(saved.contains("number=T02, name=New") && saved.contains("iseffect=true"), saved);
        // Moving row 1 to top reorders the rules, so Summary gets seq 1 and Detail seq 2.
        assertTrue(saved.contains("seq=1, defaultschemename=Summary, defaultschemeentry=10000000010")
            && saved.contains("seq=2, defaultschemename=Detail, defaultschemeentry=10000000008"), saved);
        // radiogroupfield 2 turns issame off, so approver and agent views are stored apart; the
        // condition text renders the filter row in words.
        assertTrue(saved.contains("conditiontext=算发薪管理组织 等于 HQ") && saved.contains("approveschemes=Summary, agentschemes=Detail, issame=false")
            && saved.contains("executeseq=1"), saved);
        // Saving copies scheme 51 into a new scheme bound to the bill detail form, which records
        // copyfrom=51.
        assertTrue(saved.contains("{name=Detail cols, reportformid=hsas_calapprovebilldetail") && saved.contains("copyfrom=51"), saved);
    }

    @Test
    void overviewFieldIsPickedFromTheItemTreeAndSumNeedsAnAmount() {
        // Row 3 uses data source 2 and has an empty field value, type and select field. The steps
        // pick its field from the item tree, try a sum on an amount item and on a text item, and
        // preview.
        String out = run("{" + SETUP + """
            "data": {"hsbs_salaryitem": [
              {"id": 7, "name": "Base pay", "enable": "1", "salaryitemtype": {"id": 1, "name": "Fixed"}, "datatype": {"id": 1, "storagetype": "amount"}},
              {"id": 9, "name": "Bonus", "enable": "1", "salaryitemtype": {"id": 1, "name": "Fixed"}, "datatype": {"id": 1, "storagetype": "amount"}},
              {"id": 8, "name": "Remark", "enable": "1", "salaryitemtype": {"id": 2, "name": "Info"}, "datatype": {"id": 2, "storagetype": "text"}},
              {"id": 6, "name": "Old item", "enable": "0", "salaryitemtype": {"id": 2, "name": "Info"}, "datatype": {"id": 2, "storagetype": "text"}}],
             "hsas_approvebilltpl": [{"id": 5, "number": "T05", "name": "Edit me", "enable": "2", "iseffect": true, "overviewentryentity": [
              {"id": 51, "datasource": "1", "displayname": "人数", "fieldvalue": "人员编号", "valuetype": "1", "isenable": true, "fieldtype": "text", "selectfield": "personv.empnumber"},
              {"id": 52, "datasource": "1", "displayname": "档案数", "fieldvalue": "档案编号", "valuetype": "1", "isenable": false, "fieldtype": "text", "selectfield": "salaryfilev.number"},
              {"id": 53, "datasource": "2", "displayname": "Pay", "fieldvalue": "", "valuetype": "1", "isenable": true, "fieldtype": "", "selectfield": ""}]}]},
            "open": {"formId": "hsas_approvebilltpl", "status": "EDIT", "pkId": 5},
            "steps": [{"click": "show_preview"}, {"entryRows": "overviewentryentity", "rows": [2]}, {"click": "fieldvalue"},
              {"searchEnter": "treesearchap", "text": "Bo"}, {"clickNode": "treeviewap", "node": "A7"}, {"operate": "saveselect"},
              {"setValue": "valuetype", "value": "2", "row": 2},
              {"click": "fieldvalue"}, {"clickNode": "treeviewap", "node": "A9"}, {"operate": "saveselect"},
              {"operate": "save"},
              {"click": "fieldvalue"}, {"clickNode": "treeviewap", "node": "A8"}, {"operate": "saveselect"},
              {"click": "show_preview"}, {"setValue": "valuetype", "value": "1", "row": 2}, {"click": "show_preview"}],
            "dump": ["hsas_approvebilltpl"]}""");
        // The first preview finds row 3's field value empty.
        assertTrue(out.contains("error: 请填写“审批概览字段设置.取值字段”第3行。"), out);
        // Disabled 档案数 is left out, and each shown item reads -- in the preview.
        assertTrue(out.contains("previewtext: text 人数：--    Pay：--"), out);
        // The tree has three roots, and node A7 returns item 7, Base pay, just as A9 later returns
        // item 9.
        assertTrue(out.contains("treeviewap: nodes [薪酬项目, 计薪人员, 个人发薪档案]") && out.contains("returnDataToParent Base pay"), out);
        // Item 6 has enable 0 and must not be offered.
        assertFalse(out.contains("Old item"), out);
        // Searching Bo finds only Bonus, because Base pay has no Bo in its name.
        assertTrue(out.contains("tip: 找到：Bonus"), out);
        assertTrue(out.contains("returnDataToParent Bonus"), out);
        // the amount item keeps its sum (saved), the text item loses it with a tip
        assertTrue(out.contains("fieldvalue=Bonus, valuetype=2, isenable=true, fieldtype=amount, selectfield=item_9"), out);
        // Picking text item 8 on a row with value type 2 clears the sum and gives this tip.
        assertTrue(out.contains("tip: 只有金额或数值类型的字段才能选择取合计值或取平均值。"), out);
        // With the value type cleared, the next preview reports row 3 as missing it.
        assertTrue(out.contains("error: 请填写“审批概览字段设置.取值方式”第3行。"), out);
    }

    @Test
    void unfinishedTemplateIsDiscardedWithItsCopiedScheme() {
        // Adds a Detail view to a new template, which copies scheme 51, then closes without saving
        // and confirms.
        String out = run("{" + SETUP + NEW_TEMPLATE + """
            "data": {""" + SCHEMES + """
            },
            "steps": [{"setValue": "number", "value": "T02"}, {"setValue": "name", "value": "New"}, {"operate": "donothing_nextpage"},
              {"operate": "donothing_nextpage"},""" + ADD_DETAIL_VIEW + """
              , {"close": true}, {"confirm": "continue_close", "result": "Yes"}],
            "dump": ["hsas_approvebilltpl", "hsas_salaryrptdisplayschm"]}""");
        // Closing a template that is not yet effective asks whether to drop this session's
        // settings.
        assertTrue(out.contains("confirm continue_close: 当前模板尚未生效，关闭后将不保留本次设置，是否继续？"), out);
        assertTrue(out.contains("close hsas_approvebilltpl"), out);
        String stored = out.substring(out.indexOf("store hsas_approvebilltpl:"));
        // Yes removes both the unsaved template and the scheme copied for its view.
        assertFalse(stored.contains("T02") || stored.contains("hsas_calapprovebilldetail"), stored);
        // The source scheme 51 stays stored.
        assertTrue(stored.contains("{id=51, name=Detail cols"), stored);
    }

    @Test
    void copyGetsNumberSuffixNewViewIdsAndRelinkedRules() {
        // Opens a new form with copy parameters that point at template 1, whose copynum is 2.
        String out = run("{" + SETUP + """
            "data": {"hsas_approvebilltpl": [""" + TEMPLATE_1 + "]," + SCHEMES + """
            },
            "open": {"formId": "hsas_approvebilltpl", "status": "ADDNEW",
                     "customParams": {"copy": "copy", "pkId": 1}},
            "steps": [], "dump": ["hsas_approvebilltpl"]}""");
        // Copying raises the source's copynum from 2 to 3.
        assertTrue(out.contains("hsas_approvebilltpl{id=1, number=T01, name=Monthly, iseffect=false, enable=2, copynum=3"), out);
        // The copy's number and name take the new copynum as a suffix: T01_3 and Monthly_3.
        String copy = out.substring(out.indexOf("number=T01_3"));
        assertTrue(out.contains("number=T01_3, name=Monthly_3"), out);
        // The views get new ids, 10000000003 for Detail and 10000000004 for Summary, and the
        // default rule that pointed at 22 now points at 10000000004.
        assertTrue(copy.contains("defaultschemename=Summary, defaultschemeentry=10000000004") && copy.contains("schemename=Summary, referreport=2")
            && copy.contains("{id=10000000004, seq=2, schemename=Summary"), copy);
        // The special rule that pointed at Detail view 21 now points at its copy, 10000000003.
        assertTrue(copy.contains("apvspecialschename=Detail, apvspecialschentry=10000000003"), copy);
    }

    @Test
    void enableSubmitsAndAuditsThenDisableClearsIt() {
        String out = run("{" + SETUP + """
            "data": {"hsas_approvebilltpl": [""" + TEMPLATE_1 + "]," + SCHEMES + """
            },
            "open": {"formId": "hsas_approvebilltpl", "status": "EDIT", "pkId": 1},
            "steps": [{"operate": "enable"}], "dump": ["hsas_approvebilltpl"]}""");
        // Enable runs the submit and audit operations in turn.
        assertTrue(out.contains("operation submit: success") && out.contains("operation audit: success") && out.contains("success: 启用成功。"), out);
        // The template becomes effective with enable 1 and audited status C, and copynum is left
        // at 2.
        assertTrue(out.contains("hsas_approvebilltpl{id=1, number=T01, name=Monthly, iseffect=true, enable=1, copynum=2"), out);
        assertTrue(out.contains("status=C"), out);

        // Second run: the same template stored as enabled, opened in view status, then disabled.
        out = run("{" + SETUP + """
            "data": {"hsas_approvebilltpl": [""" + TEMPLATE_1.replace("\"enable\": \"2\"", "\"enable\": \"1\"") + "]," + SCHEMES + """
            },
            "open": {"formId": "hsas_approvebilltpl", "status": "VIEW", "pkId": 1},
            "steps": [{"operate": "disable"}], "dump": ["hsas_approvebilltpl"]}""");
        // Disable sets iseffect to false and enable to 0.
        assertTrue(out.contains("hsas_approvebilltpl{id=1, number=T01, name=Monthly, iseffect=false, enable=0"), out);
    }

    @Test
    void editedViewRenamesItsRulesAndDeletedViewTakesItsRulesAlong() {
        // Renames Summary to Totals and deletes the Detail view. It then tries to delete default
        // rules with no row selected, and saves.
        String out = run("{" + SETUP + """
            "data": {"hsas_approvebilltpl": [""" + TEMPLATE_1 + "]," + SCHEMES + """
            },
            "open": {"formId": "hsas_approvebilltpl", "status": "EDIT", "pkId": 1},
            "steps": [{"entryRows": "schemeentryentity", "rows": [1]}, {"click": "editcard"},
              {"setValue": "schemename", "value": "Totals"}, {"operate": "saveinput"},
              {"entryRows": "schemeentryentity", "rows": [0]}, {"click": "deletecard"},
              {"entryRows": "defaultruleentity", "rows": []}, {"operate": "deletedefaultentry"}, {"operate": "save"}],
            "dump": ["hsas_approvebilltpl"]}""");
        // Edit opens the view form filled from the selected row.
        assertTrue(out.contains("showForm hsas_approveaddview Modal {schemename=Summary, referreport=2, reportscheme=52"), out);
        // The empty row selection makes deletedefaultentry only give a tip.
        assertTrue(out.contains("tip: 请选中一行再进行操作。"), out);
        String stored = out.substring(out.indexOf("store hsas_approvebilltpl:"));
        assertTrue(stored.contains("schemename=Totals") && !stored.contains("schemename=Detail"), stored);
        // The default rule follows the rename and keeps its link to entry 22.
        assertTrue(stored.contains("defaultschemename=Totals, defaultschemeentry=22"), stored);
        // Deleting Detail removes the special rule whose only view was Detail, and the remaining
        // view keeps its scheme copied from 52.
        assertTrue(stored.contains("specialentryentity=[]") && stored.contains("copyfrom=52"), stored);
    }

    @Test
    void deleteEntryOperationsRemoveTheSelectedRuleRows() {
        // Deletes the default rule and saves. It then opens the special rule, adds agent view 22,
        // and deletes the selected approver and agent rows.
        String out = run("{" + SETUP + """
            "data": {"hsas_approvebilltpl": [""" + TEMPLATE_1 + "]," + SCHEMES + """
            },
            "open": {"formId": "hsas_approvebilltpl", "status": "EDIT", "pkId": 1},
            "steps": [{"entryRows": "defaultruleentity", "rows": [0]}, {"operate": "deletedefaultentry"}, {"operate": "save"},
              {"entryRows": "specialentryentity", "rows": [0]}, {"operate": "editspecialrule"}, {"operate": "donothing_nextpage"},
              {"setValue": "radiogroupfield", "value": "2"}, {"checkNodes": "agetreeviewap", "nodes": ["22"]}, {"click": "btn_age_add"},
              {"entryRows": "approvespecialruleentity", "rows": [0]}, {"operate": "deletapveentry"},
              {"entryRows": "agentspecialruleentity", "rows": [0]}, {"operate": "deleteageentry"}],
            "dump": ["hsas_approvebilltpl"]}""");
        // Default rule row 0 is gone after the save.
        assertTrue(out.substring(out.indexOf("store hsas_approvebilltpl:")).contains("defaultruleentity=[]"), out);
        // The special rule form's own model is read to count the rows left in both grids.
        kd.bos.entity.datamodel.IDataModel special = host.Session.byFormId("hsas_approvespecial").getModel();
        assertEquals(0, special.getEntryRowCount("approvespecialruleentity"), out);
        assertEquals(0, special.getEntryRowCount("agentspecialruleentity"), out);
    }

    @Test
    void editedSpecialRuleComesBackWithItsConditionAndViews() {
        // Opens special rule 41, switches to separate agent views and adds Summary (22) as the
        // agent view.
        String out = run("{" + SETUP + """
            "data": {"hsas_approvebilltpl": [""" + TEMPLATE_1 + "]," + SCHEMES + """
            },
            "open": {"formId": "hsas_approvebilltpl", "status": "EDIT", "pkId": 1},
            "steps": [{"entryRows": "specialentryentity", "rows": [0]}, {"operate": "editspecialrule"},
              {"operate": "donothing_nextpage"}, {"setValue": "radiogroupfield", "value": "2"},
              {"checkNodes": "agetreeviewap", "nodes": ["22"]}, {"click": "btn_age_add"}, {"operate": "saveselect"}],
            "dump": ["hsas_approvebilltpl"]}""");
        // The special form receives the stored condition and issame=true.
        assertTrue(out.contains("showForm hsas_approvespecial Modal {condition=") && out.contains("issame=true"), out);
        // Approver views are passed as a JSON list of view name and entry id pairs.
        assertTrue(out.contains("approvespecialruleentity={\"apvSpecialDTOList\":[{\"apvspecialschename\":\"Detail\",\"apvspecialschentry\":21}]}"), out);
        // The agent tree offers both views of the template.
        assertTrue(out.contains("agetreeviewap: nodes [Detail, Summary]"), out);
        String stored = out.substring(out.indexOf("store hsas_approvebilltpl:"));
        // issame turns false, and the approver and agent view names are stored apart.
        assertTrue(stored.contains("conditiontext=算发薪管理组织 等于 HQ") && stored.contains("approveschemes=Detail, agentschemes=Summary, issame=false"), stored);
        assertTrue(stored.contains("agespecialschename=Summary, agespecialschentry=22"), stored);
    }
}
