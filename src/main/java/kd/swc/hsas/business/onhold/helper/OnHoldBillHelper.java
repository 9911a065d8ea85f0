/*
 * Keeps the state of an on-hold page as one JSON object in the personinfo_appcache application
 * cache, stored under the page id, and turns it into hsas_onholdbill records. Each all-digit key
 * of that object is a person id whose node holds parallel row and id arrays for picked calculation
 * records (caltableList, caltableIdList) and salary files (salaryfileList, salaryfileIdList), plus
 * node fields such as phoneno, releasedate and remark. saveCaltableCache, saveSalaryCache and
 * saveCaltableData fill the nodes. confirmOperate then checks them and calls saveOnHoldInfo or
 * submitOnHoldInfo, whose writeBills saves one bill per held row and writes each bill id and
 * status back into the cache, which updateEditStatus later reads to lock grid rows. The remaining
 * methods look up bills, calculation records, salary files, persons and net-salary items through
 * SWCDataServiceHelper.
 */
package kd.swc.hsas.business.onhold.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * OnHoldBillHelper
 */
public class OnHoldBillHelper {
    /**
     * Resource project passed to every ResManager.loadKDString call of this class.
     */
    private static final String APP = "swc-hsas-business";

    /**
     * Name of the SWCAppCache region whose entry, keyed by the page id, is the page's JSON state
     * described above.
     */
    private static final String CACHE = "personinfo_appcache";

    /**
     * Loads every field of the bill with this primary key.
     */
    public static DynamicObject queryOnHoldByPkId(Long pkId) {
        return new SWCDataServiceHelper("hsas_onholdbill").queryOne("*", pkId);
    }

    public static DynamicObject queryOnHoldById(Object onHoldId) {
        // A null id gives null without a query; any other id goes through its string form, so a
        // Long 12 and a String "12" both load bill 12, while a non-numeric value throws
        // NumberFormatException.
        return onHoldId == null ? null : new SWCDataServiceHelper("hsas_onholdbill").queryOne("*", Long.valueOf(String.valueOf(onHoldId)));
    }

    /** Asks before releasing the selected bills; Yes re-runs donothing_release. */
    public static void confirmRelPerson(IFormView view, List<String> billIds) {
        // Only the size of billIds is used, as the count in the question.
        view.showConfirm(String.format(ResManager.loadKDString("确认对选中的%s条停缓发记录解薪？", "OnHoldBillHelper_1", APP), billIds.size()),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener("donothing_release"));
    }

    /** Asks before stopping the pay of the selected bills; Yes re-runs donothing_stoppay. */
    public static void confirmStopPerson(IFormView view, List<String> billIds) {
        view.showConfirm(String.format(ResManager.loadKDString("确认对选中的%s条停缓发记录终止发放？", "OnHoldBillHelper_2", APP), billIds.size()),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener("donothing_stoppay"));
    }

    /** The bills already holding these calculation records, by record id. */
    public static Map<String, DynamicObject> queryOnholdedCaltableMap(List<String> caltableIds) {
        Map<String, DynamicObject> map = new HashMap<>();
        // Each id must be a decimal string; Long::valueOf throws on anything else.
        List<Long> ids = caltableIds.stream().map(Long::valueOf).collect(Collectors.toList());
        for (DynamicObject bill : new SWCDataServiceHelper("hsas_onholdbill").query("*", new QFilter[] {new QFilter("caltableid", "in", ids)})) {
            // Keyed by the bill's caltableid as a string; if several bills name the same record,
            // the last one returned replaces the others.
            map.put(bill.getString("caltableid"), bill);
        }
        return map;
    }

    /** The calculation records of the person already on hold (any bill naming them). */
    public static List<Object> queryOnHoldCaltableIdListByPersonId(Long personId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : new SWCDataServiceHelper("hsas_onholdbill").query("id,caltableid", new QFilter[] {new QFilter("person.id", "=", personId)})) {
            // Bills whose caltableid reads as 0 carry no calculation record, so they are not
            // added.
            if (bill.getLong("caltableid") != 0) {
                ids.add(bill.getLong("caltableid"));
            }
        }
        return ids;
    }

    /** The net-salary item id of each pay-rule version (hsas_calrule.netsalary). */
    public static Map<String, String> queryCalruleNetSalaryIdMap(Collection<String> calrulevIds) {
        Map<String, String> map = new HashMap<>();
        // A rule version whose net-salary item is null maps to null; versions the query does not
        // return are absent from the map.
        queryCalruleNetSalaryObjectMap(calrulevIds).forEach((k, v) -> map.put(k, v == null ? null : v.getString("id")));
        return map;
    }

    /** The net-salary item of each pay-rule version. */
    public static Map<String, DynamicObject> queryCalruleNetSalaryObjectMap(Collection<String> calrulevIds) {
        Map<String, DynamicObject> map = new HashMap<>();
        // Null ids are dropped before parsing, so a null in the input does not throw here.
        List<Long> ids = calrulevIds.stream().filter(id -> id != null).map(Long::valueOf).collect(Collectors.toList());
        for (DynamicObject rule : new SWCDataServiceHelper("hsas_calrule").query("id,netsalary", new QFilter[] {new QFilter("id", "in", ids)})) {
            map.put(rule.getString("id"), rule.getDynamicObject("netsalary"));
        }
        return map;
    }

    public static Map<String, String> getNetSalaryId(Map<String, String> caltableRuleMap, Map<String, String> ruleNetSalaryIdMap, DynamicObject caltable) {
        // Follows two lookups: the record id gives its rule version id, and that gives the
        // net-salary item id. A miss at either step passes null, and netSalaryInfo then returns an
        // empty map.
        return netSalaryInfo(caltable, ruleNetSalaryIdMap.get(caltableRuleMap.get(caltable.getString("id"))));
    }

    public static Map<String, String> getNetSalaryInfoMap(Map<String, String> caltableRuleMap, Map<String, DynamicObject> ruleNetSalaryMap,
        DynamicObject caltable) {
        // Unlike getNetSalaryId, a null caltable is accepted and ends in the same empty map.
        DynamicObject item = caltable == null ? null : ruleNetSalaryMap.get(caltableRuleMap.get(caltable.getString("id")));
        return netSalaryInfo(caltable, item == null ? null : item.getString("id"));
    }

    /** calAmount, calcurrency (sign), oriAmount, oriCurrency (sign) of the net-salary item's result row of the record. */
    static Map<String, String> netSalaryInfo(DynamicObject caltable, String netSalaryId) {
        Map<String, String> info = new HashMap<>();
        // Callers get an empty map, never null, so info.get(...) simply yields null for every key.
        if (caltable == null || netSalaryId == null) {
            return info;
        }
        // If several result rows carry the same salary item, each overwrites the map, so the last
        // one wins.
        for (DynamicObject entry : caltable.getDynamicObjectCollection("hsas_caltableentry")) {
            if (netSalaryId.equals(entry.getString("salaryitem.id"))) {
                BigDecimal cal = entry.getBigDecimal("calamountvalue");
                BigDecimal ori = entry.getBigDecimal("oriamountvalue");
                // toPlainString avoids exponent form (1E+3 becomes "1000"), so writeBills and
                // getCaltableAmount can parse the text back with new BigDecimal.
                info.put("calAmount", cal == null ? null : cal.toPlainString());
                info.put("oriAmount", ori == null ? null : ori.toPlainString());
                String calSign = caltable.getString("calcurrency.sign");
                // The result row's own original currency is preferred; the record's original
                // currency is used only when the row has none.
                String oriSign = entry.get("oricurrency") != null ? entry.getString("oricurrency.sign") : caltable.getString("oricurrency.sign");
                // Null signs become "" so callers can prefix them directly; null amounts stay
                // null.
                info.put("calcurrency", calSign == null ? "" : calSign);
                info.put("oriCurrency", oriSign == null ? "" : oriSign);
            }
        }
        return info;
    }

    /** The calculation records by id, with their result rows. */
    public static Map<String, DynamicObject> queryCaltableObjList(List<String> caltableIds) {
        Map<String, DynamicObject> map = new HashMap<>();
        // The ids are converted through toLongs, so each element must have a numeric string form.
        for (DynamicObject row : queryCaltableArrByIds(caltableIds.toArray())) {
            map.put(row.getString("id"), row);
        }
        return map;
    }

    public static DynamicObject[] queryCaltableArrByIds(Object[] ids) {
        return new SWCDataServiceHelper("hsas_caltable").query("*", new QFilter[] {new QFilter("id", "in", toLongs(ids))});
    }

    public static DynamicObject[] querySalaryArrByIds(Object[] ids) {
        return new SWCDataServiceHelper("hsas_salaryfile").query("*", new QFilter[] {new QFilter("id", "in", toLongs(ids))});
    }

    public static Map<String, DynamicObject> queryPersonListByIds(Object[] ids) {
        // LinkedHashMap keeps the order the query returns the persons in.
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject person : new SWCDataServiceHelper("hsas_person").query("*", new QFilter[] {new QFilter("id", "in", toLongs(ids))})) {
            map.put(person.getString("id"), person);
        }
        return map;
    }

    /** The enabled, audited salary files of each person; persons without one are left out. */
    public static Map<String, List<DynamicObject>> queryPersonRefSalaryListAssembleData(Collection<String> personIds) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>();
        // Ids are converted with toLongs; the map is keyed by person.id as a string, matching the
        // keys the page cache uses.
        QFilter filter = new QFilter("person.id", "in", toLongs(personIds.toArray())).and("enable", "=", "1").and("status", "=", "C");
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").query("*", new QFilter[] {filter})) {
            // Groups several files of one person into a single list, keeping the query order.
            map.computeIfAbsent(file.getString("person.id"), k -> new ArrayList<>()).add(file);
        }
        return map;
    }

    /** A node per new person with empty calculation lists. */
    public static void saveCaltableCache(Object[] personIds, JSONObject cache) {
        // personNode attaches a node for an unknown person; putIfAbsent keeps existing lists, so
        // adding a person again does not clear the rows already picked for them.
        for (Object personId : personIds) {
            JSONObject node = personNode(cache, String.valueOf(personId));
            node.putIfAbsent("caltableList", new JSONArray());
            node.putIfAbsent("caltableIdList", new JSONArray());
        }
    }

    /**
     * The persons' salary files as (not yet held) salary rows of their nodes, and the phone numbers the page took for
     * them in their nodes (the page's personIdRefPhoneNo holds only the persons of the last add).
     */
    public static void saveSalaryCache(Object[] personIds, JSONObject cache, Map<String, List<DynamicObject>> personSalaryMap) {
        // When the page stored no phone map, every person's phoneno is set to null.
        JSONObject phoneNos = cache.getJSONObject("personIdRefPhoneNo");
        for (Object personId : personIds) {
            List<DynamicObject> files = personSalaryMap.get(String.valueOf(personId));
            // Persons with no enabled, audited file get neither salary rows nor a phoneno entry.
            if (files != null) {
                saveSalaryDataToCache(cache, String.valueOf(personId), files);
                personNode(cache, String.valueOf(personId)).put("phoneno", phoneNos == null ? null : phoneNos.getString(String.valueOf(personId)));
            }
        }
    }

    /** Picked calculation records become held rows of the person's node (caltableList parallel to caltableIdList). */
    public static void saveCaltableData(String personId, JSONObject cache, List<DynamicObject> caltables) {
        JSONObject node = personNode(cache, personId);
        // Missing arrays start empty, and both are put back on the node at the end, so new rows
        // are appended after earlier picks.
        JSONArray list = node.getJSONArray("caltableList") == null ? new JSONArray() : node.getJSONArray("caltableList");
        JSONArray ids = node.getJSONArray("caltableIdList") == null ? new JSONArray() : node.getJSONArray("caltableIdList");
        // One query resolves the net-salary item of every rule version among the records, instead
        // of one query per record.
        Map<String, String> netSalary = queryCalruleNetSalaryIdMap(caltables.stream().map(c -> c.getString("caltask.calrulev.id")).collect(Collectors.toList()));
        for (DynamicObject caltable : caltables) {
            // LinkedHashMap keeps the key order of the row when it is serialized into the cache.
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("caltable", caltable.getString("id"));
            row.put("caltask", caltable.getString("caltask.id"));
            row.put("payoutitem", netSalary.get(caltable.getString("caltask.calrulev.id")));
            // Picked records start out held, unlike salary rows, so confirmOperate does not list
            // them unless the flag is cleared.
            row.put("caltableonholdstatus", Boolean.TRUE);
            // Stays empty until writeBills stores the bill's status; lock skips empty statuses, so
            // an unsaved row is never locked.
            row.put("caltableStatus", "");
            row.put("caltablePayrollDate", day(caltable.getDate("caltask.payrolldate")));
            row.put("caltableStartdate", day(caltable.getDate("caltask.startdate")));
            row.put("caltableEnddate", day(caltable.getDate("caltask.enddate")));
            row.put("caltableCalCount", caltable.getInt("caltask.calcount"));
            row.put("caltableEmpgroup", caltable.getString("salaryfile.empgroup.id"));
            row.put("caltableonholdreason", null);
            row.put("caltableSalaryfileNumber", caltable.getString("salaryfile.number"));
            row.put("caltableCaltaskNumber", caltable.getString("caltask.number"));
            // Null until the first save; writeBills then stores the bill id here so that later
            // saves update the same bill.
            row.put("caltableOnHoldId", null);
            list.add(row);
            ids.add(caltable.getString("id"));
        }
        node.put("caltableList", list);
        node.put("caltableIdList", ids);
    }

    /** Salary files become (not held) salary rows of the person's node (salaryfileList parallel to salaryfileIdList). */
    public static void saveSalaryDataToCache(JSONObject cache, String personId, List<DynamicObject> files) {
        JSONObject node = personNode(cache, personId);
        JSONArray list = node.getJSONArray("salaryfileList") == null ? new JSONArray() : node.getJSONArray("salaryfileList");
        JSONArray ids = node.getJSONArray("salaryfileIdList") == null ? new JSONArray() : node.getJSONArray("salaryfileIdList");
        for (DynamicObject file : files) {
            // Files already in salaryfileIdList are skipped, so adding the same person twice does
            // not duplicate rows.
            if (ids.contains(file.getString("id"))) {
                continue;
            }
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("salaryfile", file.getString("id"));
            row.put("salaryonholdstatus", Boolean.FALSE);
            row.put("salaryfileStatus", "");
            // 1-based position that continues after the existing rows: with two rows present, the
            // next file gets 3. A skipped duplicate does not use up a number.
            row.put("salaryIndex", list.size() + 1);
            row.put("salaryNumber", file.getString("number"));
            row.put("salaryBred", day(file.getDate("startdate")));
            row.put("salaryBrled", day(file.getDate("enddate")));
            row.put("salaryonholdrange_startdate", null);
            row.put("salaryonholdrange_enddate", null);
            row.put("salaryonholdreason", null);
            row.put("salaryfileOnHoldId", null);
            list.add(row);
            ids.add(file.getString("id"));
        }
        node.put("salaryfileList", list);
        node.put("salaryfileIdList", ids);
    }

    public static Map<String, List<String>> getKeySortedMap(Map<String, List<String>> map) {
        // TreeMap orders the keys as strings, so "10" sorts before "9".
        return new TreeMap<>(map);
    }

    public static List<String> mergeMapValues(Map<String, List<String>> map) {
        List<String> all = new ArrayList<>();
        // Values are concatenated in the map's iteration order, and duplicates are kept.
        map.values().forEach(all::addAll);
        return all;
    }

    public static String serialize(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        // Collects each row's fbasedataid_id value in row order and returns them as a JSON array
        // string.
        rows.forEach(r -> ids.add(r.get("fbasedataid_id")));
        return JSON.toJSONString(ids);
    }

    /** Save (or submit) of the page: with no person, a message; with rows not put on hold, a confirm first. */
    public static void confirmOperate(IDataModel model, IFormView view, boolean isSave, List<String> personIds) {
        // The cache may be missing; personIds then returns an empty list and the tip below is
        // shown.
        JSONObject cache = SWCAppCache.get(CACHE).get(view.getPageId(), JSONObject.class);
        // An explicit, non-empty personIds wins; otherwise every person node in the cache is
        // checked.
        List<String> persons = personIds(cache, personIds);
        if (persons.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先添加人员。", "OnHoldBillHelper_3", APP));
            return;
        }
        List<String> notHeld = new ArrayList<>();
        for (String personId : persons) {
            JSONObject node = cache.getJSONObject(personId);
            // A row counts as not held unless its flag is exactly Boolean.TRUE, so a missing flag
            // is also listed, by its task number.
            rows(node, "caltableList").stream().filter(r -> !Boolean.TRUE.equals(r.get("caltableonholdstatus")))
                .forEach(r -> notHeld.add(String.valueOf(r.get("caltableCaltaskNumber"))));
            rows(node, "salaryfileList").stream().filter(r -> !Boolean.TRUE.equals(r.get("salaryonholdstatus")))
                .forEach(r -> notHeld.add(String.valueOf(r.get("salaryNumber"))));
        }
        // With every row held, the page saves or submits at once without asking.
        if (notHeld.isEmpty()) {
            if (isSave) {
                saveOnHoldInfo(view, personIds);
            } else {
                submitOnHoldInfo(view, personIds);
            }
            return;
        }
        // The names of the rows not held are appended to the question; answering Yes fires
        // save_confirm_callback or submit_confirm_callback, depending on isSave.
        view.showConfirm(ResManager.loadKDString("存在未停缓发的核算任务/发薪档案，确认是否继续？", "OnHoldBillHelper_4", APP) + " " + String.join(", ", notHeld),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener(isSave ? "save_confirm_callback" : "submit_confirm_callback"));
    }

    public static void saveOnHoldInfo(IFormView view, List<String> personIds) {
        // Passes "A" as the billstatus of every bill written.
        int count = writeBills(view, personIds, "A");
        view.showSuccessNotification(String.format(ResManager.loadKDString("保存成功%s条停缓发记录。", "OnHoldBillHelper_5", APP), count));
    }

    public static void submitOnHoldInfo(IFormView view, List<String> personIds) {
        int count = writeBills(view, personIds, "C");
        // Same as saveOnHoldInfo, but with billstatus "C" and a different message.
        view.showSuccessNotification(String.format(ResManager.loadKDString("生效成功%s条停缓发记录。", "OnHoldBillHelper_6", APP), count));
    }

    /** The held rows of the persons become hsas_onholdbill records (new or updated), the cache keeps their ids and status. */
    private static int writeBills(IFormView view, List<String> personIds, String billStatus) {
        ISWCAppCache appCache = SWCAppCache.get(CACHE);
        // Read and written back under the same page id, so the ids and statuses written below are
        // visible to later calls.
        JSONObject cache = appCache.get(view.getPageId(), JSONObject.class);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        int count = 0;
        // Rows come from the node's arrays as live Map objects, so the row.put calls below change
        // the cache object itself.
        for (String personId : personIds(cache, personIds)) {
            JSONObject node = cache.getJSONObject(personId);
            for (Map<String, Object> row : rows(node, "caltableList")) {
                // Rows not held are left out, so they create no bill and their stored ids are not
                // touched.
                if (!Boolean.TRUE.equals(row.get("caltableonholdstatus"))) {
                    continue;
                }
                // The record is loaded again for each row to copy its task, file, currencies and
                // amounts; index 0 expects the record to exist.
                DynamicObject caltable = queryCaltableArrByIds(new Object[] {row.get("caltable")})[0];
                // Reuses the bill named by caltableOnHoldId when it still exists, so saving twice
                // updates one bill rather than creating another.
                DynamicObject bill = bill(helper, row.get("caltableOnHoldId"), personId, node, billStatus);
                bill.set("caltableid", Long.valueOf((String) row.get("caltable")));
                bill.set("caltask", caltable.get("caltask"));
                bill.set("salaryfile", caltable.get("salaryfile"));
                bill.set("payoutitem", row.get("payoutitem") == null ? null : Long.valueOf((String) row.get("payoutitem")));
                bill.set("cause", row.get("caltableonholdreason"));
                // The amounts come from the result row of the chosen payout item; a null
                // payoutitem gives an empty map and therefore null amounts.
                Map<String, String> info = netSalaryInfo(caltable, (String) row.get("payoutitem"));
                bill.set("calamount", info.get("calAmount") == null ? null : new BigDecimal(info.get("calAmount")));
                bill.set("oriamount", info.get("oriAmount") == null ? null : new BigDecimal(info.get("oriAmount")));
                bill.set("calcurrency", caltable.get("calcurrency"));
                bill.set("oricurrency", caltable.get("oricurrency"));
                // The value saveOne returns is kept as the row's bill id for the next save and for
                // updateEditStatus.
                row.put("caltableOnHoldId", String.valueOf(helper.saveOne(bill)));
                // New bills carry the STATUS_ONHOLD code set in bill(); existing bills keep the
                // status they already had.
                row.put("caltableStatus", bill.getString("status"));
                count++;
            }
            for (Map<String, Object> row : rows(node, "salaryfileList")) {
                if (!Boolean.TRUE.equals(row.get("salaryonholdstatus"))) {
                    continue;
                }
                DynamicObject bill = bill(helper, row.get("salaryfileOnHoldId"), personId, node, billStatus);
                bill.set("salaryfile", Long.valueOf((String) row.get("salaryfile")));
                bill.set("cause", row.get("salaryonholdreason"));
                // The range dates are copied from the row as stored.
                bill.set("startdate", row.get("salaryonholdrange_startdate"));
                bill.set("enddate", row.get("salaryonholdrange_enddate"));
                row.put("salaryfileOnHoldId", String.valueOf(helper.saveOne(bill)));
                row.put("salaryfileStatus", bill.getString("status"));
                count++;
            }
        }
        // Without this put, the ids and statuses stored in the rows would be lost, and the next
        // save would create new bills.
        appCache.put(view.getPageId(), cache);
        return count;
    }

    private static DynamicObject bill(SWCDataServiceHelper helper, Object billId, String personId, JSONObject node, String billStatus) {
        // A missing id, or an id whose bill no longer exists, leads to a new empty bill.
        DynamicObject bill = billId == null ? null : helper.queryOne("*", Long.valueOf(String.valueOf(billId)));
        if (bill == null) {
            bill = helper.generateEmptyDynamicObject();
            // The status is set only on new bills, so re-saving an existing bill does not reset
            // its status.
            bill.set("status", String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
        }
        // These header fields are overwritten from the person's node on every save, for new and
        // existing bills alike.
        bill.set("person", Long.valueOf(personId));
        bill.set("billstatus", billStatus);
        bill.set("releasedate", node.get("releasedate"));
        bill.set("remark", node.get("remark"));
        bill.set("phoneno", node.get("phoneno"));
        return bill;
    }

    /** Rows already submitted on hold (status up to release) are locked in the detail grids of the person. */
    public static void updateEditStatus(IDataModel model, IFormView view, Long personId) {
        JSONObject cache = SWCAppCache.get(CACHE).get(view.getPageId(), JSONObject.class);
        // Without a cache, a person id or a node for that person, no row is locked.
        JSONObject node = cache == null || personId == null ? null : cache.getJSONObject(String.valueOf(personId));
        if (node == null) {
            return;
        }
        // Row i of each grid is locked from row i of the matching cache list, so both must keep
        // the same order.
        lock(view, "caltableentry", rows(node, "caltableList"), "caltableStatus");
        lock(view, "salaryentry", rows(node, "salaryfileList"), "salaryfileStatus");
    }

    private static void lock(IFormView view, String entry, List<Map<String, Object>> rows, String statusKey) {
        List<Integer> locked = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object status = rows.get(i).get(statusKey);
            // Empty statuses are skipped; any other status must parse as an int, and rows whose
            // code is below the STATUS_RELEASE code are locked.
            if (status != null && !"".equals(status) && Integer.parseInt(String.valueOf(status)) < OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                locked.add(i);
            }
        }
        EntryGrid grid = view.getControl(entry);
        // Nothing happens when the grid control is missing or no row qualifies; rows are only ever
        // locked here, never unlocked.
        if (grid != null && !locked.isEmpty()) {
            grid.setRowLock(true, locked.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** Shows the person's card (PersonFilePreviewPlugin) in the page's preview panel. */
    public static void showOnholdPreviewPage(Long personId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_onholdpersonpreview");
        parameter.setCustomParam("personid", personId);
        // The form opens inside the page's previewflex container rather than as a separate window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("previewflex");
        view.showForm(parameter);
    }

    /**
     * Returns the existing node or creates an empty one and attaches it to the cache, so later
     * puts on it are stored.
     */
    private static JSONObject personNode(JSONObject cache, String personId) {
        JSONObject node = cache.getJSONObject(personId);
        if (node == null) {
            node = new JSONObject();
            cache.put(personId, node);
        }
        return node;
    }

    private static List<String> personIds(JSONObject cache, List<String> personIds) {
        if (cache == null) {
            return new ArrayList<>();
        }
        // A non-empty list is returned as the same instance, without checking it against the
        // cache's keys.
        if (personIds != null && !personIds.isEmpty()) {
            return personIds;
        }
        // Only all-digit keys are person nodes; other entries such as personIdRefPhoneNo are
        // skipped.
        return cache.keySet().stream().filter(k -> k.matches("\\d+")).collect(Collectors.toList());
    }

    /**
     * Each array element is cast to Map: rows added in this class are LinkedHashMaps, and
     * fastjson's JSONObject also implements Map, so the cast fits either form.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(JSONObject node, String key) {
        List<Map<String, Object>> rows = new ArrayList<>();
        JSONArray array = node == null ? null : node.getJSONArray(key);
        if (array != null) {
            array.forEach(r -> rows.add((Map<String, Object>) r));
        }
        return rows;
    }

    /**
     * The conversion goes through each element's string form, so 12L and "12" both give 12, while
     * null (read as "null") throws NumberFormatException.
     */
    private static List<Long> toLongs(Object[] ids) {
        List<Long> list = new ArrayList<>();
        for (Object id : ids) {
            list.add(Long.valueOf(String.valueOf(id)));
        }
        return list;
    }

    private static String day(Date date) {
        // A new formatter is made on every call, giving zero-padded yyyy-MM-dd text in the default
        // time zone, or null for a null date.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The cell style of an on-hold status: stop-pay red, on-hold orange, released green, else none. */
    public static java.util.Map<String, Object> getOnHoldStatusStyle(String onHoldStatus) {
        // The map holds only the key "fc" when a status matches, and stays empty for null or
        // unknown input.
        java.util.Map<String, Object> style = new java.util.HashMap<>(2);
        String color = null;
        // The argument is compared with the decimal string of each enum code, so it must be given
        // in that form.
        if (String.valueOf(kd.swc.hsas.common.enums.OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            color = "#FB2323";
        } else if (String.valueOf(kd.swc.hsas.common.enums.OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHoldStatus)) {
            color = "#FF991C";
        } else if (String.valueOf(kd.swc.hsas.common.enums.OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus)) {
            color = "#1BA854";
        }
        if (color != null) {
            style.put("fc", color);
        }
        return style;
    }
}
