// Stand-in for the shared library's formula cache: each stored formula and the salary items (by unique code) it depends on.
package kd.swc.hsbp.business.formula.utils;

public class FormulaCacheUtils {

    /**
     * The parsed formulas: formula id -> (salary-item unique code it depends on -> "SI"), from the
     * stored formulas' "dependitems" (comma-separated unique codes).
     */
    public static java.util.Map<String, java.util.Map<String, String>> getFormulaCacheMap() {
        java.util.Map<String, java.util.Map<String, String>> map = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject formula : host.Store.rows("hsas_formulabase")) {
            java.util.Map<String, String> depends = new java.util.LinkedHashMap<>();
            String items = formula.getString("dependitems");
            for (String code : items == null ? new String[0] : items.split(",")) {
                if (!code.trim().isEmpty()) {
                    depends.put(code.trim(), "SI");
                }
            }
            map.put(String.valueOf(formula.getPkValue()), depends);
        }
        return map;
    }
}
