package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.swc.hsbp.common.cache.SWCPageCache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * HSASCalListHelper: column layout of the calculation-table grid (fixed columns, the task's salary items,
 * the calculation scheme view) and the query order it implies.
 * <p>
 * Data read: hsas_caltable rows of the task and their entry hsas_caltableentry (salaryitem), the salary
 * items hsbs_salaryitem (number, name, datatype.number/name, datalength, scale, ispayoutitem,
 * allowresultcover, istotalsalary, isnetsalary, proratesummarytype), and the scheme view
 * hsas_calschemeview (calrule, entryentity: fieldkey, sort, columnwidth, ishide, isfreeze, color, seq).
 */
public class HSASCalListHelper {
    /** Fixed column key -> the hsas_caltable field it is read from (and sorted by). */
    private static final Map<String, String> FIX_FIELD = new LinkedHashMap<>();

    static {
        FIX_FIELD.put("id", "id");
        FIX_FIELD.put("pid", "calmainid");
        FIX_FIELD.put("rowseq", "id");
        FIX_FIELD.put("onholdstatus", "onholdstatus");
        FIX_FIELD.put("salaryfileNum", "salaryfilev.number");
        FIX_FIELD.put("personNum", "salaryfilev.person.number");
        FIX_FIELD.put("personName", "salaryfilev.person.name");
        FIX_FIELD.put("calstate", "calstate");
        FIX_FIELD.put("paystate", "paystate");
        FIX_FIELD.put("allotstatus", "allotstatus");
        FIX_FIELD.put("isproration", "isproration");
        FIX_FIELD.put("prorationstatus", "prorationstatus");
        FIX_FIELD.put("belongstartdate", "belongstartdate");
        FIX_FIELD.put("prorationtask", "prorationtask.number");
        FIX_FIELD.put("calcurrency", "calcurrency.number");
        FIX_FIELD.put("description", "description");
    }

    /** The hsas_caltable field behind a fixed column key (null for an item column). */
    public static String getFixField(String columnKey) {
        return FIX_FIELD.get(columnKey);
    }

    /**
     * The task's salary items, keyed by item number in number order: every item that appears in the entries
     * of the task's calculation records, described from hsbs_salaryitem.
     */
    public Map<String, Map<String, Object>> getGridItemInfo(Long calTaskId, String pageId) {
        Map<String, Map<String, Object>> info = new LinkedHashMap<>();
        if (calTaskId == null) {
            return info;
        }
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] calTables = calHelper.query("id,hsas_caltableentry.salaryitem", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        Set<Long> itemIds = new LinkedHashSet<>();
        for (DynamicObject calTable : calTables) {
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                long itemId = entry.getLong("salaryitem.id");
                if (itemId != 0L) {
                    itemIds.add(itemId);
                }
            }
        }
        if (itemIds.isEmpty()) {
            return info;
        }
        SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObject[] items = itemHelper.query("id,number,name,datatype,datalength,scale,ispayoutitem,allowresultcover,istotalsalary,isnetsalary,proratesummarytype", new QFilter[] {new QFilter("id", "in", itemIds)}, "number asc");
        for (DynamicObject item : items) {
            Map<String, Object> map = new HashMap<>();
            String dataType = item.getString("datatype.number");
            if (dataType == null || dataType.isEmpty()) {
                dataType = "amount";
            }
            map.put("id", item.getLong("id"));
            map.put("number", item.getString("number"));
            map.put("name", item.getString("name"));
            map.put("dataType", dataType);
            map.put("showType", dataType);
            map.put("dataTypeName", item.getString("datatype.name"));
            map.put("dataLength", item.getInt("datalength") == 0 ? 23 : item.getInt("datalength"));
            map.put("scale", "amount".equals(dataType) || "num".equals(dataType) ? (item.containsProperty("scale") ? item.getInt("scale") : 2) : 0);
            map.put("allowresultcover", item.getBoolean("allowresultcover"));
            map.put("ispayoutitem", item.getBoolean("ispayoutitem"));
            map.put("istotalsalary", item.getBoolean("istotalsalary"));
            map.put("isnetsalary", item.getBoolean("isnetsalary"));
            map.put("proratesummarytype", item.getString("proratesummarytype") == null || item.getString("proratesummarytype").isEmpty() ? "0"
                : item.getString("proratesummarytype"));
            info.put(item.getString("number"), map);
        }
        return info;
    }

    /** The item of a grid column key: the item number itself, or the number with its dots as the grid's underscores. */
    public static Map<String, Object> findGridItem(Map<String, Map<String, Object>> gridItemInfo, String key) {
        Map<String, Object> item = gridItemInfo.get(key);
        if (item != null) {
            return item;
        }
        for (Map.Entry<String, Map<String, Object>> info : gridItemInfo.entrySet()) {
            if (info.getKey() != null && info.getKey().replace('.', '_').equals(key)) {
                return info.getValue();
            }
        }
        return null;
    }

    /** Drops the page's item cache (the items are read afresh on every call here). */
    public void clearPageGridItemCache(Long calTaskId, String pageId) {
        SWCAppCache.get("hsas").remove(pageId + "_griditeminfo_" + calTaskId);
    }

    /** Marks that the page edits the task's calculation list (one editor at a time). */
    public void setListEditFlag(Long calTaskId, String pageId, boolean isEdit) {
        if (isEdit) {
            SWCAppCache.get("hsas").put("caltable_edit_" + calTaskId, pageId);
        }
    }

    public void clearListEditFlag(Long calTaskId, String pageId) {
        String editing = SWCAppCache.get("hsas").get("caltable_edit_" + calTaskId, String.class);
        if (pageId != null && pageId.equals(editing)) {
            SWCAppCache.get("hsas").remove("caltable_edit_" + calTaskId);
        }
    }

    /**
     * The scheme view's column settings keyed by column key: the chosen view, else the calculation rule's
     * first view; empty when there is none.
     */
    public Map<String, DynamicObject> getCalSchemeViewMap(Long calRuleId, Long viewselectId, Long calRuleVId) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calschemeview");
        DynamicObject view = null;
        if (viewselectId != null && viewselectId != 0L) {
            view = helper.queryOne(viewselectId);
        } else if (calRuleId != null && calRuleId != 0L) {
            DynamicObject[] views = helper.query("id", new QFilter[] {new QFilter("calrule.id", "=", calRuleId)}, "id asc");
            view = views.length == 0 ? null : helper.queryOne(views[0].getLong("id"));
        }
        if (view == null) {
            return map;
        }
        List<DynamicObject> entries = new ArrayList<>(view.getDynamicObjectCollection("entryentity"));
        entries.sort(Comparator.comparingInt(e -> e.getInt("seq")));
        for (DynamicObject entry : entries) {
            if (!entry.containsProperty("sort") || entry.getString("sort") == null) {
                entry.set("sort", "0");
            }
            if (entry.getString("columnwidth") == null) {
                entry.set("columnwidth", "");
            }
            map.put(entry.getString("fieldkey"), entry);
        }
        return map;
    }

    /** Fixed columns, key -> caption, in display order. */
    public Map<String, String> getFixColumnMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("id", "ID");
        map.put("pid", "PID");
        map.put("rowseq", ResManager.loadKDString("序号", "HSASCalListHelper_0", "swc-hsas-business"));
        map.put("onholdstatus", ResManager.loadKDString("停缓发状态", "HSASCalListHelper_1", "swc-hsas-business"));
        map.put("salaryfileNum", ResManager.loadKDString("档案编号", "HSASCalListHelper_2", "swc-hsas-business"));
        map.put("personNum", ResManager.loadKDString("工号", "HSASCalListHelper_3", "swc-hsas-business"));
        map.put("personName", ResManager.loadKDString("姓名", "HSASCalListHelper_4", "swc-hsas-business"));
        map.put("calstate", ResManager.loadKDString("核算状态", "HSASCalListHelper_5", "swc-hsas-business"));
        map.put("paystate", ResManager.loadKDString("发放状态", "HSASCalListHelper_6", "swc-hsas-business"));
        map.put("allotstatus", ResManager.loadKDString("分摊状态", "HSASCalListHelper_7", "swc-hsas-business"));
        map.put("isproration", ResManager.loadKDString("分段", "HSASCalListHelper_8", "swc-hsas-business"));
        map.put("prorationstatus", ResManager.loadKDString("分段状态", "HSASCalListHelper_9", "swc-hsas-business"));
        map.put("belongstartdate", ResManager.loadKDString("分段开始日期", "HSASCalListHelper_10", "swc-hsas-business"));
        map.put("prorationtask", ResManager.loadKDString("分段任务", "HSASCalListHelper_13", "swc-hsas-business"));
        map.put("calcurrency", ResManager.loadKDString("核算币别", "HSASCalListHelper_11", "swc-hsas-business"));
        map.put("description", ResManager.loadKDString("说明", "HSASCalListHelper_12", "swc-hsas-business"));
        return map;
    }

    /** Fixed column widths: the scheme view's width in px when set, else 120px (80px for rowseq). */
    public Map<String, LocaleString> getFixColumnWidthMap(Map<String, DynamicObject> calSchemeViewMap) {
        Map<String, LocaleString> map = new HashMap<>();
        for (String key : getFixColumnMap().keySet()) {
            DynamicObject setting = calSchemeViewMap == null ? null : calSchemeViewMap.get(key);
            String width = setting == null ? "" : setting.getString("columnwidth");
            map.put(key, new LocaleString(width != null && !width.isEmpty() ? width + "px" : "rowseq".equals(key) ? "80px" : "120px"));
        }
        return map;
    }

    public Map<String, String> getFixColumnTextAlignMap() {
        Map<String, String> map = new HashMap<>();
        for (String key : getFixColumnMap().keySet()) {
            map.put(key, "rowseq".equals(key) ? "center" : "left");
        }
        return map;
    }

    /** Column key -> font colour set in the scheme view. */
    public Map<String, String> getColumnColorMap(Map<String, DynamicObject> calSchemeViewMap) {
        Map<String, String> map = new HashMap<>();
        if (calSchemeViewMap != null) {
            calSchemeViewMap.forEach((k, v) -> {
                String color = v.getString("color");
                if (color != null && !color.isEmpty()) {
                    map.put(k, color);
                }
            });
        }
        return map;
    }

    public List<String> getNeedHideColumnList(Map<String, DynamicObject> calSchemeViewMap) {
        List<String> list = new ArrayList<>();
        calSchemeViewMap.forEach((k, v) -> {
            if (v.getBoolean("ishide")) {
                list.add(k);
            }
        });
        return list;
    }

    public List<String> getFreezeColumnList(Map<String, DynamicObject> calSchemeViewMap) {
        List<String> list = new ArrayList<>();
        calSchemeViewMap.forEach((k, v) -> {
            if (v.getBoolean("isfreeze")) {
                list.add(k);
            }
        });
        return list;
    }

    /** Column keys in the scheme view's display order (dots of item numbers become underscores). */
    public List<String> getColumnSortList(Map<String, DynamicObject> calSchemeViewMap) {
        List<String> list = new ArrayList<>();
        calSchemeViewMap.keySet().forEach(k -> list.add(k.replace('.', '_')));
        return list;
    }

    /**
     * Slots of the fixed columns in a row array: rk 0, seq 1, then the fixed columns in order. Returns the
     * first free slot, where the item columns start.
     */
    public int buildFixDataIndex(Map<String, Integer> dataIndex) {
        int i = 0;
        dataIndex.put("rk", i++);
        dataIndex.put("seq", i++);
        for (String key : getFixColumnMap().keySet()) {
            dataIndex.put(key, i++);
        }
        return i;
    }

    /**
     * The order of the listed rows: the scheme view's sorted fixed columns (sort "1" ascending, "2"
     * descending), then salary file number and id.
     */
    public String getQueryOrderBySql(Map<String, DynamicObject> calSchemeViewMap, int currencyType, Map<String, Map<String, Object>> gridItemInfo) {
        List<String> parts = new ArrayList<>();
        if (calSchemeViewMap != null) {
            calSchemeViewMap.forEach((k, v) -> {
                String field = FIX_FIELD.get(k);
                String sort = v.getString("sort");
                if (field != null && ("1".equals(sort) || "2".equals(sort))) {
                    parts.add(field + ("1".equals(sort) ? " asc" : " desc"));
                }
            });
        }
        parts.add("salaryfilev.number asc");
        parts.add("id asc");
        return String.join(",", parts);
    }

    /** The payroll task with the fields the list screens show. */
    public DynamicObject getTaskInfo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOne(calTaskId);
    }

    /** Entry rows of a calculation record keyed by salary item number. */
    public static Map<String, DynamicObject> getEntryByItemNumber(DynamicObject calTable) {
        Map<String, DynamicObject> map = new HashMap<>();
        DynamicObjectCollection entries = calTable.getDynamicObjectCollection("hsas_caltableentry");
        for (DynamicObject entry : entries) {
            map.put(entry.getString("salaryitem.number"), entry);
        }
        return map;
    }

    /**
     * The header of a task's calculation list: task name, payroll group, rule and pay subject names with their
     * version ids, the period ("startdate ~ enddate"), the payroll date, the period category and the
     * after-calculation tip. Empty when the task does not exist.
     */
    public Map<String, Object> getCalMessage(Long calTaskId) {
        Map<String, Object> message = new HashMap<>(16);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        if (task == null) {
            return message;
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        message.put("taskName", task.getString("name"));
        message.put("payRollGroupName", task.getString("payrollgroupv.name"));
        message.put("payRollGroupVid", task.getLong("payrollgroupv.id"));
        message.put("calRuleName", task.getString("calrulev.name"));
        message.put("calRuleVid", task.getLong("calrulev.id"));
        message.put("paySubjectName", task.getString("paysubjectv.name"));
        message.put("paySubjectVid", task.getLong("paysubjectv.id"));
        java.util.Date start = task.getDate("startdate");
        java.util.Date end = task.getDate("enddate");
        message.put("periodInfo", (start == null ? "" : format.format(start)) + " ~ " + (end == null ? "" : format.format(end)));
        java.util.Date payrollDate = task.getDate("payrolldate");
        message.put("payRollDateStr", payrollDate == null ? "" : format.format(payrollDate));
        message.put("periodCategory", task.getString("periodcategory"));
        message.put("aftercal", kd.swc.hsas.common.enums.AfterCalEnum.PERSONALPAY.getCode().equals(task.getString("aftercal"))
            ? kd.bos.dataentity.resource.ResManager.loadKDString("核算后处理：个人发放", "HSASCalListHelper_45", "swc-hsas-business")
            : kd.bos.dataentity.resource.ResManager.loadKDString("核算后处理：无", "HSASCalListHelper_46", "swc-hsas-business"));
        return message;
    }

    /** Drops the task's item cache shared by its list pages. */
    public void clearGridItemCache(long calTaskId) {
        SWCAppCache.get("hsas").remove("griditeminfo_" + calTaskId);
    }
}
