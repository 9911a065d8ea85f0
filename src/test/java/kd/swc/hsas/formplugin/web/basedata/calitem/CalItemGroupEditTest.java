/*
 * Builds a calculation item group in the add form, driving the group form and the item and formula
 * pickers opened over it. Picking items needs a country once area type 2 is set. Adding a formula
 * brings in the salary items its formula depends on. Deleting rows shows a dialog with counts and
 * keeps an item a formula needs. Switching the country asks first and clears the entry only on OK.
 */
package kd.swc.hsas.formplugin.web.basedata.calitem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;

class CalItemGroupEditTest {
    /**
     * Base and Bonus are area 1; Tax belongs to country 86 and US pay to country 1, both area 2.
     * Formula 10 for Bonus depends on SI1 and SI2, so it needs Base and Tax.
     */
    static final String DATA = "'user': {'id': 1, 'superUser': true},"
        + " 'data': {'hsbs_salaryitem': ["
        + "   {'id': 1, 'name': 'Base', 'uniquecode': 'SI1', 'taxtag': '', 'enable': '1', 'status': 'C', 'areatype': '1', 'ispayoutitem': '1'},"
        + "   {'id': 2, 'name': 'Tax', 'uniquecode': 'SI2', 'taxtag': 'T', 'enable': '1', 'status': 'C', 'areatype': '2', 'country': {'id': 86}},"
        + "   {'id': 3, 'name': 'US pay', 'uniquecode': 'SI3', 'enable': '1', 'status': 'C', 'areatype': '2', 'country': {'id': 1}},"
        + "   {'id': 4, 'name': 'Bonus', 'uniquecode': 'SI4', 'enable': '1', 'status': 'C', 'areatype': '1'}],"
        + "  'hsas_formulabase': [{'id': 10, 'name': 'F-Bonus', 'salaryitem': {'id': 4, 'name': 'Bonus', 'uniquecode': 'SI4'},"
        + "   'dependitems': 'SI1,SI2', 'enable': '1', 'status': 'C', 'areatype': '1'}],"
        + "  'bd_country': [{'id': 86, 'name': 'CN'}, {'id': 1, 'name': 'US'}]}"
        + ",";

    private static final String OPEN = " 'open': {'formId': 'hsas_calitemgroup', 'status': 'ADDNEW'},";
    /** Ends a step on the group form (the item and formula pickers open over it). */
    private static final String G = ", 'form': 'hsas_calitemgroup'}";
    /**
     * The first additem comes before any country is set. Then area 2 and country 86 are set and
     * item 2 is picked, followed by formula 10. Entry rows 1 and 2 are selected and deleted, two
     * boxes are unchecked in the delete dialog, and the group is confirmed and saved.
     */
    private static final String BUILD = "{'itemClick': 'toolbar', 'item': 'additem'}, {'setValue': 'areatype', 'value': '2'}, {'setValue': 'country', 'value': 86},"
        + "  {'itemClick': 'toolbar', 'item': 'additem'}, {'closedList': 'addItemReturn', 'pks': [2]" + G + ","
        + "  {'itemClick': 'toolbar', 'item': 'addformula'" + G + ", {'closedList': 'addFormula', 'pks': [10]" + G + ","
        + "  {'selectRows': 'entryentity', 'rows': [1, 2]" + G + ", {'operate': 'donothing_deleteentry'" + G + ","
        + "  {'setValue': 'checkbox1', 'value': false}, {'setValue': 'checkbox11', 'value': false}, {'click': 'confirm'}, {'operate': 'save'" + G;

    @Test
    void itemsAndFormulasComeWithTheirDependenciesAndDeletingKeepsWhatFormulasNeed() {
        String out = String.join("\n", Host.run("{" + DATA + OPEN + " 'steps': [" + BUILD + "], 'dump': ['hsas_calitemgroup']}"));
        assertTrue(out.contains("error: 请选择国家地区后再选择“薪酬项目构成及计算公式”。"), out);
        // With country 86 the picker offers items 1, 2 and 4, leaving out US pay of country 1.
        assertTrue(out.contains("picker hsbs_salaryitem rows [1, 2, 4]"), out);
        assertTrue(out.contains("picker hsas_formulabase rows [10]"), out);
        assertTrue(out.contains("success: 添加成功，同时带入了计算公式的依赖薪酬项目"), out);
        // The delete dialog is told 2 rows were selected, 1 can go, 1 warns because a formula
        // needs it, and 0 hit group warnings.
        assertTrue(out.contains("showForm hsas_deleteconfirm Modal {totalCount=2, successNum=1, formulaWarningNum=1, groupWarningNum=0,"
            + " pageFlag=hsas_calitemgroup} callback deleteentry_confirmcallback"), out);
        assertTrue(out.contains("labelap6: text 你已选中2条记录，其中："), out);
        // the formula row (row 1) goes; the item the formula depends on (row 2, Base) stays
        assertTrue(out.contains("entryentity=[entryentity{salaryitem=hsbs_salaryitem{id=2, name=Tax"), out);
        assertTrue(out.contains("datasource=3"), out);
        assertTrue(out.contains("salaryitem=hsbs_salaryitem{id=1, name=Base"), out);
        // Bonus (id 4) must be absent from the stored group.
        assertTrue(!out.substring(out.indexOf("store hsas_calitemgroup:")).contains("salaryitem=hsbs_salaryitem{id=4"), out);
    }

    @Test
    void aCountrySwitchAsksAndClearsTheEntryOnlyOnOk() {
        // The country switch is tried twice: Cancel then save, then OK then save.
        String out = String.join("\n", Host.run("{" + DATA + OPEN + " 'steps': [" + BUILD + ","
            + "  {'setValue': 'country', 'value': 1" + G + ", {'confirm': 'country', 'result': 'Cancel'" + G + ", {'operate': 'save'" + G + ","
            + "  {'setValue': 'country', 'value': 1" + G + ", {'confirm': 'country', 'result': 'OK'" + G + ", {'operate': 'save'" + G + "],"
            + " 'dump': ['hsas_calitemgroup']}"));
        assertTrue(out.contains("confirm country: 切换后将清空“薪酬项目构成及计算公式”，请确定是否切换。"), out);
        // Cancel puts the old country back and clears nothing; OK clears the entry
        assertTrue(out.split("area changed").length == 2, out);
        assertTrue(out.contains("visible country=true\nvisible country=true\nshowForm"), out);
        assertTrue(out.contains("area changed: cleared null [ENTRYENTITY]"), out);
        // After OK the saved group has an empty entry and country US.
        assertTrue(out.contains("entryentity=[], country=bd_country{id=1, name=US}"), out);
    }
}
