// Stand-in for the shared library's formula cache: each stored formula and the salary items (by unique code) it depends on; a parsed formula puts its own there.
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

    /**
     * Puts parsed formulas (hsas_formula rows) into the formula cache: type 1 is a formula setting, whose
     * salary-item dependencies (dependonsitem, then dependonsitemforfunc) become the "dependitems" of its
     * formula base, which getFormulaCacheMap reads.
     */
    public static void putFormulaDataToCacheMap(kd.bos.dataentity.entity.DynamicObject[] formulas, int type) {
        for (kd.bos.dataentity.entity.DynamicObject formula : formulas) {
            kd.bos.dataentity.entity.DynamicObject base = formula.getDynamicObject("formulabase");
            kd.bos.dataentity.entity.DynamicObject stored = base == null ? null : host.Store.byId("hsas_formulabase", base.getPkValue());
            if (type != 1 || stored == null) {
                continue;
            }
            java.util.Set<String> codes = new java.util.LinkedHashSet<>();
            for (String field : new String[] {"dependonsitem", "dependonsitemforfunc"}) {
                String items = formula.getString(field);
                for (String code : items == null ? new String[0] : items.split(",")) {
                    if (!code.trim().isEmpty()) {
                        codes.add(code.trim());
                    }
                }
            }
            kd.bos.dataentity.entity.DynamicObject copy = host.Store.copy(stored);
            copy.set("dependitems", String.join(",", codes));
            host.Store.save(copy);
        }
    }
}
