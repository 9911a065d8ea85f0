/*
 * Gathers salary item unique codes into lists the caller owns, and loads salary items and formulas
 * by filter or by selected rows. The caller's code list is shared state: entry rows fill it,
 * formula dependencies extend it, and getSelectFormulaMap both checks it and grows it, so the
 * order of calls decides which codes count as taken.
 */
package kd.swc.hsas.business.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * CalItemGroupServiceHelper
 */
public class CalItemGroupServiceHelper {

    /** 分录中薪酬项目的唯一编码加入列表 */
    public static void addSalaryItemUniqueCodeToList(DynamicObjectCollection entry, List<String> codes) {
        for (DynamicObject row : entry) {
            DynamicObject item = row.getDynamicObject("salaryitem");
            // Rows without a salary item or a unique code are skipped, and the contains check
            // keeps each code once in the list.
            if (item != null && item.getString("uniquecode") != null && !codes.contains(item.getString("uniquecode"))) {
                codes.add(item.getString("uniquecode"));
            }
        }
    }

    /** 公式依赖的、尚未在列表中的薪酬项目编码加入待添加列表（同时记入已有列表，不重复添加） */
    public static void addDependOnSalaryItemToList(List<String> existing, Map<String, String> formulaDepends, List<String> needAdd) {
        if (formulaDepends == null) {
            return;
        }
        for (String code : formulaDepends.keySet()) {
            // Adding to existing as well means a later call with overlapping keys adds nothing
            // again; e.g. existing [A] and keys {A, B} give needAdd [B] and existing [A, B].
            if (!existing.contains(code) && !needAdd.contains(code)) {
                needAdd.add(code);
                existing.add(code);
            }
        }
    }

    /** 薪酬项目（整行） */
    public static DynamicObject[] getDataByFids(QFilter[] filters) {
        return new SWCDataServiceHelper("hsbs_salaryitem").query("id,name,number,uniquecode,taxtag,ispayoutitem,salaryitemtype,datatype", filters);
    }

    /**
     * 选中的公式：同一薪酬项目只能选一个公式，重复的记入错误信息；返回 公式id -> 公式
     */
    public static Map<String, DynamicObject> getSelectFormulaMap(ListSelectedRowCollection rows, List<String> errorMsgList, List<String> codes) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formulabase");
        for (ListSelectedRow row : rows) {
            // One query per selected row; a row whose formula is not found is skipped without an
            // error message.
            DynamicObject formula = helper.queryOne(row.getPrimaryKeyValue());
            if (formula == null) {
                continue;
            }
            DynamicObject item = formula.getDynamicObject("salaryitem");
            String code = item == null ? null : item.getString("uniquecode");
            // codes holds the caller's codes plus those of formulas accepted earlier in this loop,
            // so of two selected formulas for one item the first is kept and the second only adds
            // an error.
            if (code != null && codes.contains(code)) {
                errorMsgList.add(String.format(ResManager.loadKDString("公式“%s”：薪酬项目“%s”已选择了其他公式。",
                    "CalItemGroupServiceHelper_0", "swc-hsas-business"), formula.getString("name"), item.getString("name")));
                continue;
            }
            // A formula without a salary item is always accepted and reserves no code.
            if (code != null) {
                codes.add(code);
            }
            // Keyed by the primary key as text, in selection order because of the LinkedHashMap.
            map.put(String.valueOf(formula.getPkValue()), formula);
        }
        return map;
    }
}
