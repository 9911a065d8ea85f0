/*
 * Reads a calculation task's calculation records, the period-segment records filed under them, the
 * item-proration details of flagged salary items and the per-item rows of those records, and turns
 * stored values into display text. getItemProrationMap fills lists and a map that the caller owns
 * with the flagged item ids and the matching detail ids, which getProrarionDetail then loads in
 * full. getRsList flattens a parent-child tree of ItemProrationEntryInfo rows, and getItemValue
 * formats numbers with the rounding mode from getRoundingMode. Every method is static and the
 * class holds no state.
 */
package kd.swc.hsas.business.proration.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.proration.vo.ItemProrationEntryInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算项目分段：计算记录、期间分段与项目分段明细的读取
 */
public class ItemProrationHelper {
    /**
     * Fields read by getCalTableInfo; caltask.id is also the field its task filter tests.
     */
    private static final String CALTABLE_FIELDS = "id,calmainid,calstate,isproration,index,caltask.id";

    /**
     * Fields read by getCalTableItemProration; the hsas_caltableentry fields carry one entry's
     * item and its values in each row.
     */
    private static final String PRORATION_FIELDS = "id,calmainid,index,calstate,isproration,belongstartdate,belongenddate,"
        + "person.id,person.name,person.empnumber,department.id,position.id,salaryfile.id,"
        + "hsas_caltableentry.salaryitem,hsas_caltableentry.salaryitem.id,hsas_caltableentry.salaryitem.number,"
        + "hsas_caltableentry.numvalue,hsas_caltableentry.calamountvalue,hsas_caltableentry.oriamountvalue,"
        + "hsas_caltableentry.textvalue,hsas_caltableentry.datevalue";

    /** 计算记录及其期间分段记录（calmainid 指向它的） */
    public static DynamicObject[] getCalTableInfo(SWCDataServiceHelper helper, Long calTableId, Long calTaskId) {
        // Wraps the single id so both overloads run the same query.
        List<Long> ids = new ArrayList<>(1);
        ids.add(calTableId);
        return getCalTableInfo(helper, ids, calTaskId);
    }

    /** 所选计算记录及其期间分段记录 */
    public static DynamicObject[] getCalTableInfo(SWCDataServiceHelper helper, List<Long> calTableIds, Long calTaskId) {
        // The OR takes the given records and every record whose calmainid is one of them; the task
        // filter, as a second array element, must also hold, so records of other tasks drop out.
        // Sorting by calmainid then index keeps each main id's segments together in index order.
        QFilter filter = new QFilter("id", "in", calTableIds).or(new QFilter("calmainid", "in", calTableIds));
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        return helper.queryOriginalArray(CALTABLE_FIELDS, new QFilter[] {filter, taskFilter}, "calmainid asc,index asc");
    }

    /**
     * 计算明细中做了项目分段的项目：填入项目id、项目分段明细id以及每条计算记录的分段项目；
     * 只取列表展示的项目（gridItemInfo 为空时不限）。
     */
    public static void getItemProrationMap(SWCDataServiceHelper helper, List<Long> calTableIds, List<Long> salaryItemIds,
        List<Long> itemProrationIds, Map<Long, List<Long>> calIdItemMap, Map<String, Map<String, Object>> gridItemInfo) {
        // Each returned row is read as one entry flagged for item proration.
        QFilter filter = new QFilter("id", "in", calTableIds);
        filter.and("hsas_caltableentry.isitemproration", "=", true);
        DynamicObjectCollection entries = helper.queryOriginalCollection(
            "id,hsas_caltableentry.salaryitem.id,hsas_caltableentry.salaryitem.number", new QFilter[] {filter});
        for (DynamicObject entry : entries) {
            String number = entry.getString("hsas_caltableentry.salaryitem.number");
            // gridItemInfo is keyed by item number; when it is null or empty every item is kept,
            // otherwise an item missing from it is left out of all three outputs.
            if (gridItemInfo != null && !gridItemInfo.isEmpty() && !gridItemInfo.containsKey(number)) {
                continue;
            }
            Long itemId = entry.getLong("hsas_caltableentry.salaryitem.id");
            // The contains check keeps salaryItemIds free of duplicates, since the same item can
            // be flagged on several records.
            if (!salaryItemIds.contains(itemId)) {
                salaryItemIds.add(itemId);
            }
            // Items are grouped under their record id; lists already in the caller's map are
            // appended to, not replaced.
            calIdItemMap.computeIfAbsent(entry.getLong("id"), k -> new ArrayList<>(10)).add(itemId);
        }
        // With no flagged items, itemProrationIds stays unchanged and the detail query is skipped.
        if (salaryItemIds.isEmpty()) {
            return;
        }
        // The record and item conditions are applied separately, so a detail matches if its record
        // and its item are each in the lists.
        QFilter detailFilter = new QFilter("caltableid", "in", calTableIds);
        detailFilter.and("salaryitem.id", "in", salaryItemIds);
        DynamicObjectCollection details = new SWCDataServiceHelper("hsas_itemproratedetail")
            .queryOriginalCollection("id", new QFilter[] {detailFilter});
        itemProrationIds.addAll(details.stream().map(d -> d.getLong("id")).collect(Collectors.toList()));
    }

    /** 项目分段明细，按分段序号 */
    public static DynamicObject[] getProrarionDetail(List<Long> itemProrationIds, List<Long> salaryItemIds) {
        // Full objects ("*") are loaded, ordered so that each record's details come together by
        // segment index.
        QFilter filter = new QFilter("id", "in", itemProrationIds);
        filter.and("salaryitem.id", "in", salaryItemIds);
        return BusinessDataServiceHelper.load("hsas_itemproratedetail", "*", new QFilter[] {filter}, "caltableid asc,index asc");
    }

    /** 计算记录按明细项目展开的行（期间分段数据） */
    public static DynamicObjectCollection getCalTableItemProration(SWCDataServiceHelper helper, QFilter filter, String orderBy) {
        return helper.queryOriginalCollection(PRORATION_FIELDS, new QFilter[] {filter}, orderBy);
    }

    /** 树行的新id */
    public static long getProrationId() {
        // A fresh id from the id sequence of hsas_itemproratedetail.
        return ORM.create().genLongId("hsas_itemproratedetail");
    }

    /**
     * 行的值：num 取 numvalue，amount 按币别取 calamountvalue（计算币别）或 oriamountvalue，
     * text/date 取原值；数值按精度与舍入方式格式化为文本，空值为 null。
     */
    public static Object getItemValue(int currencyType, String fieldType, int scale, DynamicObject obj, long dataroundId, String prefix) {
        // prefix lets the same code read entry fields ("hsas_caltableentry.") or the plain fields
        // of a row; "int" is read like "num", and any unknown type falls through to textvalue.
        Object value;
        if ("num".equals(fieldType) || "int".equals(fieldType)) {
            value = obj.get(prefix + "numvalue");
        } else if ("amount".equals(fieldType)) {
            // Any currency type other than the calculation-currency code reads oriamountvalue.
            value = obj.get(prefix + (currencyType == kd.swc.hsbp.common.enums.SWCCurrencyType.CALCURRENCY.getCode() ? "calamountvalue" : "oriamountvalue"));
        } else if ("date".equals(fieldType)) {
            return obj.get(prefix + "datevalue");
        } else {
            return obj.get(prefix + "textvalue");
        }
        // Date and text values are returned raw, null included; only num, int and amount are
        // formatted.
        if (value == null) {
            return null;
        }
        // Example: amount 12.345 at scale 2 gives "12.35" with HALF_UP and "12.34" with DOWN;
        // toPlainString keeps the text out of exponent form.
        return new BigDecimal(value.toString()).setScale(scale, getRoundingMode(dataroundId)).toPlainString();
    }

    /** 从汇总行起，按父子顺序（深度优先）排出全部行 */
    public static void getRsList(List<Long> rootIds, Map<Long, ItemProrationEntryInfo> dataMap, Map<Long, List<Long>> childIdsMap,
        List<ItemProrationEntryInfo> rsList) {
        // Null when a node has no entry in childIdsMap, which ends the recursion at a leaf.
        if (rootIds == null) {
            return;
        }
        for (Long id : rootIds) {
            // An id missing from dataMap adds no row, but its children are still visited. Example:
            // roots [1], children {1:[2,3], 2:[4]} gives 1, 2, 4, 3.
            ItemProrationEntryInfo info = dataMap.get(id);
            if (info != null) {
                rsList.add(info);
            }
            getRsList(childIdsMap.get(id), dataMap, childIdsMap, rsList);
        }
    }

    /** 项目的舍入方式（hsbs_dataround.roundtype：up/down/halfup），未配置时四舍五入 */
    public static RoundingMode getRoundingMode(long dataroundId) {
        // Zero means no rounding record is set, so no query is run.
        if (dataroundId == 0L) {
            return RoundingMode.HALF_UP;
        }
        // A missing record or any roundtype other than up or down falls to HALF_UP; at scale 2,
        // 1.231 becomes 1.24 under UP (away from zero) and 1.23 under DOWN.
        DynamicObject dataround = new SWCDataServiceHelper("hsbs_dataround").queryOriginalOne("roundtype", dataroundId);
        String type = dataround == null ? null : dataround.getString("roundtype");
        if ("up".equals(type)) {
            return RoundingMode.UP;
        }
        if ("down".equals(type)) {
            return RoundingMode.DOWN;
        }
        return RoundingMode.HALF_UP;
    }
}
