package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * The items and functions a formula may use, by kind: BC business data items (the entries of
 * hsbs_itemdefine), SL salary items (hsbs_salaryitem, of the formula base's area), BS business items
 * (hsbs_bizitem), SD dynamic data items (hsbs_supportitem) and FC functions (hsbs_funcdefine). Each kind
 * maps unique code -> item: id, uniquecode, name, number, seq (the load order), group and groupname
 * (the tree node the item sits under); a function also has description, example and entryentity (its
 * parameters: paramname, paramdesc). Only audited (status C) and enabled rows count, where the rows
 * carry those fields. The map is kept in the page cache "allItemAndFuncData" until a refresh drops it.
 */
public class FormulaDataServiceHelper {

    public static final String CACHE_ALLDATA = "allItemAndFuncData";

    /** The items and functions for the formula page, from the page cache or loaded and cached. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Map<String, Object>>> getAllItemAndFuncData(IFormView view, DynamicObject formula) {
        SWCPageCache pageCache = new SWCPageCache(view);
        Map<String, Map<String, Map<String, Object>>> cached = pageCache.get(CACHE_ALLDATA, Map.class);
        if (cached != null) {
            return cached;
        }
        Map<String, Map<String, Map<String, Object>>> dataMap = new LinkedHashMap<>();
        dataMap.put("BC", loadBC());
        dataMap.put("SL", loadSL(formula));
        dataMap.put("BS", loadSimple("hsbs_bizitem", "bizitemcategory", "BS",
            ResManager.loadKDString("业务项目", "FormulaDataServiceHelper_0", "swc-hsas-business")));
        dataMap.put("SD", loadSimple("hsbs_supportitem", null, "SD",
            ResManager.loadKDString("动态数据项", "FormulaDataServiceHelper_1", "swc-hsas-business")));
        dataMap.put("FC", loadFunctions());
        pageCache.put(CACHE_ALLDATA, dataMap);
        return dataMap;
    }

    /** A function of the page's data by its unique code (the function tree's node id). */
    public static Map<String, Object> findFuncById(String id, IFormView view) {
        Map<String, Map<String, Object>> funcs = getAllItemAndFuncData(view, view.getModel().getDataEntity()).get("FC");
        Map<String, Object> func = funcs == null ? null : funcs.get(id);
        return func == null ? new LinkedHashMap<>() : func;
    }

    /**
     * The key the editor on a page works under: the page, and a digest of the item and function codes it
     * was given, so the client reloads its word list when the items change. Without data the page's
     * cached data counts.
     */
    @SuppressWarnings("unchecked")
    public static String getEditorKey(IFormView view, Map<String, Map<String, Map<String, Object>>> dataMap, DynamicObject formula) {
        if (view == null) {
            return "formulaeditor";
        }
        Map<String, Map<String, Map<String, Object>>> data = dataMap != null ? dataMap
            : new SWCPageCache(view).get(CACHE_ALLDATA, Map.class);
        List<String> codes = new ArrayList<>();
        if (data != null) {
            data.forEach((kind, items) -> items.keySet().forEach(code -> codes.add(kind + code)));
        }
        java.util.Collections.sort(codes);
        return "formulaeditor_" + view.getPageId() + "_" + Integer.toHexString(codes.hashCode());
    }

    private static boolean usable(DynamicObject row) {
        String status = row.getString("status");
        String enable = row.getString("enable");
        return (status == null || "C".equals(status)) && (enable == null || "1".equals(enable));
    }

    private static Map<String, Object> item(DynamicObject row, Object id, String name, String number, String group,
        String groupName, int seq) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("uniquecode", row.getString("uniquecode"));
        item.put("name", name);
        item.put("number", number);
        item.put("seq", seq);
        item.put("group", group);
        item.put("groupname", groupName);
        return item;
    }

    private static Map<String, Map<String, Object>> loadBC() {
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        for (DynamicObject define : new SWCDataServiceHelper("hsbs_itemdefine").query("id,number,name,entryentity", new QFilter[0])) {
            if (!usable(define)) {
                continue;
            }
            for (DynamicObject entry : define.getDynamicObjectCollection("entryentity")) {
                String name = entry.getString("name") != null ? entry.getString("name") : entry.getString("field");
                items.put(entry.getString("uniquecode"), item(entry, entry.getPkValue(), name, entry.getString("field"),
                    define.getString("number") + "_@_BC", define.getString("name"), items.size()));
            }
        }
        return items;
    }

    private static Map<String, Map<String, Object>> loadSL(DynamicObject formula) {
        DynamicObject base = formula == null ? null : formula.getDynamicObject("formulabase");
        if (base != null && base.getString("areatype") == null) {
            DynamicObject stored = new SWCDataServiceHelper("hsas_formulabase").queryOne("id,areatype,country", base.getPkValue());
            base = stored == null ? base : stored;
        }
        QFilter area = base == null ? null : AreaHelper.addAreaFilter(base.getLong("country.id"), base.getString("areatype"));
        QFilter[] filters = area == null ? new QFilter[0] : new QFilter[] {area};
        String other = ResManager.loadKDString("薪酬项目", "FormulaDataServiceHelper_2", "swc-hsas-business");
        return loadRows("hsbs_salaryitem", filters, "salaryitemtype", "SL", other);
    }

    private static Map<String, Map<String, Object>> loadSimple(String entity, String groupField, String kind, String groupName) {
        return loadRows(entity, new QFilter[0], groupField, kind, groupName);
    }

    private static Map<String, Map<String, Object>> loadRows(String entity, QFilter[] filters, String groupField, String kind, String otherName) {
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        for (DynamicObject row : new SWCDataServiceHelper(entity).query("id,number,name,uniquecode,status,enable"
            + (groupField == null ? "" : "," + groupField), filters)) {
            if (!usable(row) || row.getString("uniquecode") == null) {
                continue;
            }
            DynamicObject group = groupField == null ? null : row.getDynamicObject(groupField);
            String groupId = group == null ? kind
                : (group.getString("number") != null ? group.getString("number") : String.valueOf(group.getPkValue())) + "_@_" + kind;
            String groupName = group == null ? otherName : group.getString("name");
            items.put(row.getString("uniquecode"), item(row, row.getPkValue(), row.getString("name"), row.getString("number"),
                groupId, groupName, items.size()));
        }
        return items;
    }

    private static Map<String, Map<String, Object>> loadFunctions() {
        Map<String, Map<String, Object>> funcs = new LinkedHashMap<>();
        String other = ResManager.loadKDString("函数", "FormulaDataServiceHelper_3", "swc-hsas-business");
        for (DynamicObject row : new SWCDataServiceHelper("hsbs_funcdefine").query("id,number,name,uniquecode,status,enable,functype,description,example,entryentity",
            new QFilter[0])) {
            if (!usable(row) || row.getString("uniquecode") == null) {
                continue;
            }
            DynamicObject type = row.getDynamicObject("functype");
            String groupId = type == null ? "FC" : (type.getString("number") != null ? type.getString("number") : String.valueOf(type.getPkValue())) + "_@_FC";
            Map<String, Object> func = item(row, row.getPkValue(), row.getString("name"), row.getString("number"), groupId,
                type == null ? other : type.getString("name"), funcs.size());
            func.put("description", row.getString("description"));
            func.put("example", row.getString("example"));
            List<Map<String, String>> params = new ArrayList<>();
            DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                Map<String, String> param = new LinkedHashMap<>();
                param.put("paramname", entry.getString("paramname"));
                param.put("paramdesc", entry.getString("paramdesc"));
                params.add(param);
            }
            func.put("entryentity", params);
            funcs.put(row.getString("uniquecode"), func);
        }
        return funcs;
    }
}
