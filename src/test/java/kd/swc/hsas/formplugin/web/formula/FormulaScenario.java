/*
 * Holds the shared data and script builders of the formula tests. DATA is a text block of
 * entities; baseList and setting wrap it with a user, a forms map and a page to open into one
 * script. run hands the script to Host.run and joins the log lines, and row reads a saved row back
 * from Store. Tests that need more data replace the opening text of a key in DATA before wrapping
 * it.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.List;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Shared data of the formula tests: formula bases and formulas, salary, business and dynamic items, item definitions, functions. */
final class FormulaScenario {
    /**
     * This package's name with a trailing dot, so that a simple class name can be appended to it.
     */
    static final String PKG = "kd.swc.hsas.formplugin.web.formula.";

    /**
     * Written as a bare member without braces, so it can be placed first inside a script object.
     */
    static final String SUPER = "\"user\": {\"id\": 1001, \"name\": \"Ann\", \"superUser\": true}";

    /**
     * Bases 11 and 13 are audited with area '1'; base 4000000000012 is a draft of area '2' in
     * country 86 with useorg 100. Base 13's item 1010 has no hsbs_salaryitem row. Item 503 is the
     * only area '2' item (country 65), and 504 is the only disabled item. Formula 21 belongs to
     * base 11.
     */
    static final String DATA = """
"data": {
  "hsas_formulabase": [
   {"id": 11, "number": "FB001", "name": "加班费公式", "status": "C", "areatype": "1", "salaryitem": {"id": 505, "name": "加班费"}, "createorg": {"id": 100, "name": "总部"}},
   {"id": 4000000000012, "number": "FB002", "name": "绩效公式", "status": "A", "useorg": {"id": 100}, "areatype": "2", "country": {"id": 86}, "salaryitem": {"id": 502, "name": "岗位工资"}, "createorg": {"id": 100, "name": "总部"}}
   ,{"id": 13, "number": "FB003", "name": "出勤天数分子", "status": "C", "areatype": "1", "salaryitem": {"id": 1010, "name": "出勤天数"}, "createorg": {"id": 100, "name": "总部"}}],
  "hsas_formula": [
   {"id": 21, "number": "F001", "status": "A", "formulabase": {"id": 11, "name": "加班费公式", "areatype": "1", "salaryitem": {"id": 505}}, "originalexp": "SL[基本工资] / 21.75 * BS[加班时数]"}],
  "hsbs_salaryitem": [
   {"id": 501, "number": "SI001", "name": "基本工资", "uniquecode": "SI_JBGZ", "status": "C", "enable": "1", "areatype": "1", "salaryitemtype": {"id": 1, "number": "FIX", "name": "固定项目"}},
   {"id": 502, "number": "SI002", "name": "岗位工资", "uniquecode": "SI_GWGZ", "status": "C", "enable": "1", "areatype": "1", "salaryitemtype": {"id": 1, "number": "FIX", "name": "固定项目"}},
   {"id": 503, "number": "SI003", "name": "海外津贴", "uniquecode": "SI_HWJT", "status": "C", "enable": "1", "areatype": "2", "country": {"id": 65}},
   {"id": 505, "number": "SI005", "name": "加班费", "uniquecode": "SI_JBF", "status": "C", "enable": "1", "areatype": "1", "salaryitemtype": {"id": 2, "number": "CAL", "name": "计算项目"}},
   {"id": 504, "number": "SI004", "name": "旧津贴", "uniquecode": "SI_JJT", "status": "C", "enable": "0", "areatype": "1"}],
  "hsbs_itemdefine": [
   {"id": 31, "number": "EMP", "name": "员工信息", "status": "C", "enable": "1", "entryentity": [
     {"id": 311, "uniquecode": "BC_DEPT", "name": "部门", "field": "adminorg", "srctype": "1", "srcentity": {"number": "hbss_adminorg"}, "srcfield": "name", "fielddesc": {"zh_CN": "员工所在部门/n按<任职>记录取"}},
     {"id": 312, "uniquecode": "BC_SEX", "name": "性别", "field": "gender", "srctype": "2", "srcenum": {"id": 3000000000001}, "srcfield": "", "fielddesc": {"zh_CN": "性别"}},
     {"id": 313, "uniquecode": "BC_HRBU", "name": "业务单元", "field": "hrbu", "srctype": "1", "srcentity": {"number": "hbss_hrbuquery"}, "srcfield": "name", "fielddesc": {"zh_CN": "业务单元"}}]}],
  "hbss_hrbuquery": [{"id": 100, "number": "BU01", "name": "总部", "status": "C", "enable": "1"}],
  "hsbs_enumconfig": [
   {"id": 3000000000001, "number": "SEX", "name": "性别", "entryentity": [{"enumname": "男", "enumvalue": "1"}, {"enumname": "女", "enumvalue": "2"}]}],
  "hbss_adminorg": [
   {"id": 201, "number": "D01", "name": "财务部", "status": "C", "enable": "1", "adminorgtype": {"adminorgtypest": {"number": "1040_S"}}},
   {"id": 202, "number": "D02", "name": "人事部", "status": "C", "enable": "1", "adminorgtype": {"adminorgtypest": {"number": "1040_S"}}},
   {"id": 203, "number": "C01", "name": "华东公司", "status": "C", "enable": "1", "adminorgtype": {"adminorgtypest": {"number": "1020_S"}}},
   {"id": 204, "number": "D03", "name": "撤销部", "status": "C", "enable": "0", "adminorgtype": {"adminorgtypest": {"number": "1040_S"}}}],
  "hsbs_bizitem": [
   {"id": 41, "number": "BI001", "name": "加班时数", "uniquecode": "BI_JBSS", "status": "C", "enable": "1", "bizitemcategory": {"id": 1, "number": "ATT", "name": "考勤"}}],
  "hsbs_supportitem": [
   {"id": 51, "number": "SP001", "name": "计薪天数", "uniquecode": "SD_JXTS", "status": "C", "enable": "1"}],
  "hsbs_funcdefine": [
   {"id": 61, "number": "ROUND", "name": "四舍五入", "uniquecode": "FC_ROUND", "status": "C", "enable": "1", "functype": {"id": 1, "number": "MATH", "name": "数学函数"},
    "description": "按位数四舍五入", "example": "FC[四舍五入](3.14159, 2) = 3.14；FC[四舍五入](2.5, 0) = 3",
    "entryentity": [{"paramname": "数值", "paramdesc": "要舍入的数"}, {"paramname": "位数", "paramdesc": "保留的小数位数"}]},
   {"id": 62, "number": "ABS", "name": "绝对值", "uniquecode": "FC_ABS", "status": "C", "enable": "1", "functype": {"id": 1, "number": "MATH", "name": "数学函数"},
    "description": "取绝对值", "entryentity": [{"paramname": "数值", "paramdesc": "任意数"}]}],
  "hsbs_formulaexample": [
   {"id": 71, "number": "EX1", "status": "C", "enable": "1", "formulacontent": "如果 SL[基本工资] > 5000 那么 结果 = 1 否则 结果 = 0"}]
 }
        """;

    /** The formula base list (hsas_formulabase) of create org 100, with FormulaBaseList; formId bos_listf7 shows it as a picker. */
    static String baseList(String user, String formId, String customParams, String steps) {
        // The pageCache text must stay spelled exactly as it is, because one test removes it with
        // replace to run without a create org.
        return "{" + user + ", " + DATA + ", \"forms\": {\"hsas_formula\": \"none\"}, \"open\": {\"formId\": \"" + formId + "\", \"type\": \"list\", \"entity\": \"hsas_formulabase\","
            + " \"pageCache\": {\"createOrg\": \"100\"}, \"customParams\": " + customParams + "},"
            + " \"steps\": " + steps + "}";
    }

    /** The formula page (hsas_formula) opened on formula 21 of base 11, with its three plug-ins. */
    static String setting(String user, String customParams, String steps) {
        // Opens formula 21 in EDIT state, with hsas_formula mapped to "none" as in baseList.
        return "{" + user + ", " + DATA + ", \"forms\": {\"hsas_formula\": \"none\"}, \"open\": {\"formId\": \"hsas_formula\", "
            + "\"status\": \"EDIT\", \"pkId\": 21, \"customParams\": " + customParams + "}, \"steps\": " + steps + "}";
    }

    static String run(String json) {
        List<String> lines = Host.run(json);
        // Lines are joined with \n, so tests can match an error and the following cancel line as
        // one string.
        return String.join("\n", lines);
    }

    static DynamicObject row(String entity, Object id) {
        // Looks the row up in the store, so after a run it shows what the run saved.
        return Store.byId(entity, id);
    }

    /**
     * The private constructor keeps this holder of static members from being instantiated.
     */
    private FormulaScenario() {
    }
}
