/*
 * Static helpers for calculation-item group forms. They open a modal multi-select lookup list,
 * read from the formula cache which salary item codes the rows' formulas depend on, and open
 * formula and salary item views modally. No state is kept between calls. Each call builds a fresh
 * show parameter, and the display helpers pass it straight to the caller's view.showForm.
 */
package kd.swc.hsas.business.calitem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;

/**
 * CalItemGroupHelper
 */
public class CalItemGroupHelper {

    /** 多选列表 F7：formId 为列表页面，entity 为列出的实体 */
    public static ListShowParameter openF7(String entity, String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(entity);
        // Lookup mode with multi-select lets the user return several rows to the calling form.
        parameter.setLookUp(true);
        parameter.setMultiSelect(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** 分录中各公式所依赖的薪酬项目唯一编码 */
    public static List<String> getFormualDependSItemCodeList(DynamicObjectCollection entry) {
        // The cache is keyed by formula id as a string, and each value's keys are the codes that
        // formula depends on.
        Map<String, Map<String, String>> formulas = FormulaCacheUtils.getFormulaCacheMap();
        // A list keeps codes in first-seen order, and the contains check removes duplicates. For
        // example, formulas depending on {S1,S2} and {S2,S3} give S1, S2, S3 with S2 once. The
        // order within one formula follows its map.
        List<String> codes = new ArrayList<>(10);
        for (DynamicObject row : entry) {
            DynamicObject formula = row.getDynamicObject("formula");
            // Rows without a formula add nothing. Formulas absent from the cache are skipped as
            // well.
            if (formula == null) {
                continue;
            }
            Map<String, String> depends = formulas.get(String.valueOf(formula.getPkValue()));
            if (depends != null) {
                depends.keySet().stream().filter(code -> !codes.contains(code)).forEach(codes::add);
            }
        }
        return codes;
    }

    /** 查看全部公式 */
    public static void showAllFormula(List<Long> formulaIds, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hsas_showallformula");
        parameter.setBillFormId("hsas_formulabase");
        parameter.setCustomParam("formulaBaseIdList", formulaIds);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /** 查看公式 */
    public static void openFormulaSettingPage(IFormView view, long formulaId, String name) {
        // the formula setting page of the formula base, read-only, its base locked (comefromcalruleorgroup)
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hsas_formula");
        // The base id is passed as a string, while the query below filters on the numeric id.
        parameter.setCustomParam("formulabaseId", String.valueOf(formulaId));
        parameter.setCustomParam("comefromcalruleorgroup", Boolean.TRUE);
        // Looks up the formula row by its base. With none found, the page opens without a pkId.
        // With several, the first one returned is used.
        DynamicObject[] formulas = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_formula").query("id",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("formulabase", "=", formulaId)});
        if (formulas.length > 0) {
            parameter.setPkId(formulas[0].getPkValue());
        }
        parameter.setCaption(name);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /** 查看公式的薪酬项目 */
    public static void opeanSalaryItemPage(IFormView view, DynamicObject formula) {
        DynamicObject salaryItem = formula.getDynamicObject("salaryitem");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hsbs_salaryitem");
        // A formula without a salary item still opens the form, only with a null pkId.
        parameter.setPkId(salaryItem == null ? null : salaryItem.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
