/*
 * This class serves the calculation list screens. Display settings are looked up in the page cache
 * first, then in the user's saved setting. Permission and confirmation helpers build filters or
 * check record states before an unaudit. Building the grid takes these steps: getProrationRowsData
 * loads a page of records; the caller splits the page into summary records and detail lists by
 * summary id; getPackageData then packs the grid rows through packRow, fixValue and itemValue and
 * writes the page maps. The getters and clear methods read or drop those maps by page id, which
 * lets later actions turn a grid row back into a record id. saveCalData writes edited cells back
 * to the records, and the two getExportData methods build export lines with the same column keys.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.common.dto.HSASPager;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCCurrencyType;

/**
 * HSASCalListService: reads the calculation records (hsas_caltable, entry hsas_caltableentry) of a payroll
 * task for the calculation list screens, packs them into grid rows and keeps, per page, which grid row holds
 * which record.
 * <p>
 * Page cache of the list page (by page id): calIdMap (row index -> record id), calIdAndIndexMap (record id
 * -> row index), calIdAndPidMap (record id -> summary id, "0" for a summary row), pidAndCalIdsMap (summary
 * id -> detail ids; "0" -> the summary ids), calInfoMap (record id -> {number}), rowDataMap (record id ->
 * column key -> value).
 */
public class HSASCalListService {

    /** Page-cache key (on the list page) of the display setting applied for a task. */
    public static final String DISPLAY_SETTING_CACHE = "displaySetting_";

    /** Keeps the applied display setting of a task on the list page, for its next grid build. */
    public void updateDisplaySettingCache(long calTaskId, kd.bos.form.IFormView view, boolean isShowCurrency, int currencyType, int rowHeight) {
        // The setting is stored as JSON under the prefix plus the task id and is replaced each
        // time it is applied.
        java.util.Map<String, Object> setting = new java.util.HashMap<>(4);
        setting.put("isshowcurrency", isShowCurrency);
        setting.put("currencytype", currencyType);
        setting.put("rowheight", rowHeight);
        view.getPageCache().put(DISPLAY_SETTING_CACHE + calTaskId, com.alibaba.fastjson.JSON.toJSONString(setting));
    }

    /**
     * The display setting applied on this list page for the task, or on the list page that opened this page
     * (its "sourcePageId", as the result cover dialog has); empty when none was applied.
     */
    @SuppressWarnings("unchecked")
    public java.util.Map<String, Object> getDisplaySettingCache(Long calTaskId, kd.bos.form.IFormView view) {
        // Without a view there is nothing to look up, and the result is an empty map.
        String json = view == null ? null : view.getPageCache().get(DISPLAY_SETTING_CACHE + calTaskId);
        String sourcePageId = view == null ? null : (String) view.getFormShowParameter().getCustomParam("sourcePageId");
        // The opener's page cache is read only when this page has no setting of its own for the
        // task.
        if (json == null && sourcePageId != null) {
            json = new kd.bos.mvc.cache.PageCache(sourcePageId).get(DISPLAY_SETTING_CACHE + calTaskId);
        }
        // fastjson reads small numbers back as Integer, which getCurrencyType relies on when it
        // casts currencytype.
        return json == null ? new java.util.HashMap<>(4) : com.alibaba.fastjson.JSON.parseObject(json, java.util.HashMap.class);
    }

    /** The orgs the user may work on in the calculation list, as a filter on org (super user: no limit). */
    public kd.bos.orm.query.QFilter getUserPermOrgsFilter() {
        // The app, list form and permission item are given as fixed ids.
        kd.bos.permission.api.HasPermOrgResult result = kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getPermOrgs(
            "/UHMBBGZQ65X", "hsas_caltablelist", "47150e89000000ac");
        // A null filter means no org limit, so callers must leave it out rather than add it.
        if (result.hasAllOrgPerm()) {
            return null;
        }
        return new kd.bos.orm.query.QFilter("org", "in", result.getHasPermOrgs());
    }

    /** The admin orgs the user may work on, as a filter on adminorg (super user: no limit). */
    public kd.bos.orm.query.QFilter getUserAdminPermFilter() {
        java.util.Set<Long> adminOrgs = kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.getAdminOrgSetByPermItem(
            "/UHMBBGZQ65X", "hsas_caltablelist", "47150e89000000ac", Boolean.TRUE);
        // Only a null set removes the limit; an empty set still yields an "in" filter over no ids.
        return adminOrgs == null ? null : new kd.bos.orm.query.QFilter("adminorg", "in", adminOrgs);
    }

    /** The records behind a detail list: id, employee number, pay, allot and on-hold states. */
    public kd.bos.dataentity.entity.DynamicObject[] queryCalTableForShowDetail(kd.bos.orm.query.QFilter[] filters) {
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable").queryOriginalArray(
            "id,personv.empnumber,paystate,allotstatus,onholdstatus,calstate", filters);
    }

    /**
     * Whether unauditing the records (all of the task's, or the given ones) deletes allot details: some
     * record that is not released from on-hold has them (allotstatus B).
     */
    public boolean isDeleteAllotDetailConfirm(boolean isAll, java.util.List<Long> calTableIds, Long calTaskId) {
        // "All" scopes the check to the task; otherwise only the given record ids are checked.
        kd.bos.orm.query.QFilter filter = isAll ? new kd.bos.orm.query.QFilter("caltask.id", "=", calTaskId)
            : new kd.bos.orm.query.QFilter("id", "in", calTableIds);
        filter.and("allotstatus", "=", "B");
        // The records are narrowed to allot status "B" and to those whose on-hold status is not
        // the release code.
        filter.and("onholdstatus", "!=", String.valueOf(kd.swc.hsas.common.enums.OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable").isExists(
            new kd.bos.orm.query.QFilter[] {filter});
    }

    /**
     * Whether unauditing discards data of records released from on-hold: "releaseAndAllotDetail" when one
     * has allot details, "releaseAndPayDetail" when one has pay details. "All" takes the list's filters.
     */
    public java.util.Map<String, Boolean> releaseAndRelevantStateConfirm(boolean isAll, java.util.List<Long> calTableIds, Long calTaskId,
        kd.bos.orm.query.QFilter[] queryFilters) {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        if (isAll) {
            // In the "all" case, the list's own filters decide the records and calTaskId is not
            // used.
            filters.addAll(java.util.Arrays.asList(queryFilters));
        } else {
            filters.add(new kd.bos.orm.query.QFilter("id", "in", calTableIds));
        }
        filters.add(new kd.bos.orm.query.QFilter("onholdstatus", "=",
            String.valueOf(kd.swc.hsas.common.enums.OnHoldStatusEnum.STATUS_RELEASE.getCode())));
        boolean allot = false;
        boolean pay = false;
        for (kd.bos.dataentity.entity.DynamicObject row : new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_caltable")
            .queryOriginalArray("id,allotstatus,paystate", filters.toArray(new kd.bos.orm.query.QFilter[0]))) {
            // The two flags are ORed across every released record, so one match is enough to set
            // each.
            allot |= "B".equals(row.getString("allotstatus"));
            String payState = row.getString("paystate");
            // A pay state counts as pay details only when it is non-empty and differs from the
            // UNCREATE code.
            pay |= payState != null && !payState.isEmpty() && !kd.swc.hsas.common.enums.PayStateEnum.UNCREATE.getCode().equals(payState);
        }
        java.util.Map<String, Boolean> result = new java.util.HashMap<>(2);
        result.put("releaseAndAllotDetail", allot);
        result.put("releaseAndPayDetail", pay);
        return result;
    }

    private static final Log logger = LogFactory.getLog(HSASCalListService.class);
    /**
     * getPackageData writes the first six keys; clearCalIdMap removes those six except calInfoMap,
     * which has its own clear method.
     */
    private static final String CAL_ID_MAP = "calIdMap";
    private static final String CAL_ID_AND_INDEX_MAP = "calIdAndIndexMap";
    private static final String CAL_ID_AND_PID_MAP = "calIdAndPidMap";
    private static final String PID_AND_CAL_IDS_MAP = "pidAndCalIdsMap";
    private static final String CAL_INFO_MAP = "calInfoMap";
    private static final String ROW_DATA_MAP = "rowDataMap";
    private static final String ITEM_PROR_MAP = "itemProrMap";
    private static final String CURRENCY_LIST = "currencyList";

    /** The list's entity type: its fixed columns and the task's item columns, with their captions. */
    public MainEntityType getNewEntityType(long calTaskId, String pageId) {
        // Fixed columns are added first, then the task's item columns, in the helper's order; the
        // grid packing uses the same order.
        MainEntityType type = new MainEntityType("hsas_caltablevirtual");
        HSASCalListHelper helper = new HSASCalListHelper();
        helper.getFixColumnMap().forEach((key, name) -> {
            type.addProperty(key, null);
            type.getProperty(key).setDisplayName(new LocaleString(name));
        });
        helper.getGridItemInfo(calTaskId, pageId).forEach((number, item) -> {
            // Item numbers become property keys with dots turned into underscores, for example
            // "A.01" becomes "A_01". packRow builds the same key.
            String key = number.replace('.', '_');
            type.addProperty(key, null);
            DynamicProperty property = type.getProperty(key);
            property.setDisplayName(new LocaleString((String) item.get("name")));
        });
        return type;
    }

    /** The user's display setting of the task (isshowcurrency, currencytype, rowheight); empty when none is saved. */
    public Map<String, Object> getDisplaySetting(Long calTaskId, IFormView view) {
        // A setting applied on the page, or on the page that opened it, wins over the saved one.
        Map<String, Object> applied = getDisplaySettingCache(calTaskId, view);
        if (!applied.isEmpty()) {
            return applied;
        }
        Map<String, Object> setting = new HashMap<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_displaysetting");
        List<QFilter> filters = new ArrayList<>();
        // Only the task is filtered in the query; the user is matched in the loop because
        // operateuser may come back as an object or as a bare id.
        filters.add(new QFilter("caltask", "=", calTaskId));
        String userId = RequestContext.get().getUserId();
        DynamicObject[] rows = helper.query("id,caltask,operateuser,isshowcurrency,currencytype,rowheight", filters.toArray(new QFilter[0]));
        DynamicObject found = null;
        for (DynamicObject row : rows) {
            Object user = row.get("operateuser");
            String rowUser = user instanceof DynamicObject ? String.valueOf(((DynamicObject) user).getPkValue()) : String.valueOf(user);
            // If several saved rows match the user, the last one read wins.
            if (rowUser.equals(userId)) {
                found = row;
            }
        }
        if (found != null) {
            setting.put("isshowcurrency", found.getBoolean("isshowcurrency"));
            setting.put("currencytype", found.getInt("currencytype"));
            setting.put("rowheight", found.getInt("rowheight"));
        }
        return setting;
    }

    /** The currency the amounts are shown in: the display setting's, else the calculation currency. */
    public int getCurrencyType(Long calTaskId, IFormView view) {
        Map<String, Object> setting = getDisplaySetting(calTaskId, view);
        Object type = setting.get("currencytype");
        // A missing currencytype, or 0, means the calculation currency; any other value is
        // returned as it is.
        return type == null || ((Integer) type) == 0 ? SWCCurrencyType.CALCURRENCY.getCode() : (Integer) type;
    }

    public Boolean isShowCurrency(Long calTaskId, IFormView view) {
        Object show = getDisplaySetting(calTaskId, view).get("isshowcurrency");
        // Without a saved choice, currencies are shown.
        return show == null ? Boolean.TRUE : (Boolean) show;
    }

    /**
     * The calculation records matching the filters, in the scheme view's order, with their entries. With a
     * pager only that page's records are returned; without one (null) all of them.
     */
    public DynamicObject[] getProrationRowsData(HSASPager pager, QFilter[] filters, Map<String, Map<String, Object>> gridItemInfo, String pageId,
        int currencyType, IClientViewProxy clientViewProxy, Map<String, DynamicObject> calSchemeViewMap) {
        String orderBy = new HSASCalListHelper().getQueryOrderBySql(calSchemeViewMap, currencyType, gridItemInfo);
        // Every matching record is loaded, and the page is cut from the array in memory.
        DynamicObject[] rows = BusinessDataServiceHelper.load("hsas_caltable", null, filters, orderBy);
        if (pager == null) {
            return rows;
        }
        int start = pager.getStartIndex();
        // For example, 45 records with startIndex 40 and 20 page rows give records 40 to 44; a
        // startIndex of 45 or more gives an empty page.
        if (start >= rows.length) {
            return new DynamicObject[0];
        }
        return Arrays.copyOfRange(rows, start, Math.min(start + pager.getPageRows(), rows.length));
    }

    /**
     * The grid rows of a page: each summary record followed by its proration detail records, laid out by the
     * list's data index (rk, seq, the fixed columns, then per item "key_c" for amounts and "key"). Row indexes
     * start at the pager's first row; the page maps are written to the page cache.
     */
    public List<List<Object>> getPackageData(HSASPager pager, Map<String, Map<String, Object>> gridItemInfo, String pageId, int currencyType,
        IClientViewProxy clientViewProxy, Map<Long, Map<String, Object>> map, DynamicObject[] summaryColl, Map<String, List<DynamicObject>> detailMap) {
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Integer> dataIndex = new HashMap<>();
        // itemStart is where the item columns begin. Each amount item takes two slots (currency,
        // then amount) and every other item takes one, so two amount items and one text item add
        // 5.
        int itemStart = helper.buildFixDataIndex(dataIndex);
        int width = itemStart;
        for (Map<String, Object> item : gridItemInfo.values()) {
            width += "amount".equals(item.get("dataType")) ? 2 : 1;
        }
        Map<String, String> calIdMap = new LinkedHashMap<>();
        Map<String, String> calIdAndIndexMap = new LinkedHashMap<>();
        Map<String, String> calIdAndPidMap = new LinkedHashMap<>();
        Map<String, List<String>> pidAndCalIdsMap = new LinkedHashMap<>();
        Map<String, Map<String, Object>> calInfoMap = new LinkedHashMap<>();
        Map<String, Map<String, Object>> rowDataMap = new LinkedHashMap<>();
        List<String> summaryIds = new ArrayList<>();
        // The "0" entry is the same list that the loop fills with summary ids, so it ends up
        // holding every summary on the page.
        pidAndCalIdsMap.put("0", summaryIds);
        List<List<Object>> rows = new ArrayList<>();
        int rowIndex = pager == null ? 0 : pager.getStartIndex();
        // Sequence numbers count summaries only and start at the pager's start plus one. With
        // start 0, summary A is row 0 with "1", its details are rows 1 and 2 with " 1.1" and "
        // 1.2", and summary B is row 3 with "2".
        int mainIndex = rowIndex + 1;
        for (DynamicObject summary : summaryColl == null ? new DynamicObject[0] : summaryColl) {
            String id = String.valueOf(summary.getLong("id"));
            summaryIds.add(id);
            // Details are looked up by the summary id in string form; a summary without details
            // gets no entry in pidAndCalIdsMap.
            List<DynamicObject> details = detailMap == null ? null : detailMap.get(id);
            rows.add(packRow(summary, rowIndex, String.valueOf(mainIndex), itemStart, width, gridItemInfo, currencyType, rowDataMap));
            // Summaries are registered with parent "0", and details with their summary's id.
            register(id, "0", rowIndex++, summary, calIdMap, calIdAndIndexMap, calIdAndPidMap, calInfoMap);
            if (details != null) {
                List<String> childIds = new ArrayList<>();
                int prorationIndex = 1;
                for (DynamicObject detail : details) {
                    String childId = String.valueOf(detail.getLong("id"));
                    childIds.add(childId);
                    rows.add(packRow(detail, rowIndex, " " + mainIndex + "." + prorationIndex++, itemStart, width, gridItemInfo, currencyType, rowDataMap));
                    register(childId, id, rowIndex++, detail, calIdMap, calIdAndIndexMap, calIdAndPidMap, calInfoMap);
                }
                pidAndCalIdsMap.put(id, childIds);
            }
            mainIndex++;
        }
        // Each build replaces the maps, so they only ever describe the page last packed.
        SWCPageCache cache = new SWCPageCache(pageId);
        cache.put(CAL_ID_MAP, calIdMap);
        cache.put(CAL_ID_AND_INDEX_MAP, calIdAndIndexMap);
        cache.put(CAL_ID_AND_PID_MAP, calIdAndPidMap);
        cache.put(PID_AND_CAL_IDS_MAP, pidAndCalIdsMap);
        cache.put(CAL_INFO_MAP, calInfoMap);
        cache.put(ROW_DATA_MAP, rowDataMap);
        return rows;
    }

    private void register(String id, String pid, int rowIndex, DynamicObject row, Map<String, String> calIdMap, Map<String, String> calIdAndIndexMap,
        Map<String, String> calIdAndPidMap, Map<String, Map<String, Object>> calInfoMap) {
        // The row index and the record id are stored in both directions as strings, because the
        // grid reports rows by index.
        calIdMap.put(String.valueOf(rowIndex), id);
        calIdAndIndexMap.put(id, String.valueOf(rowIndex));
        calIdAndPidMap.put(id, pid);
        Map<String, Object> info = new HashMap<>();
        // Besides the number, the state code is kept so that actions on a row can check it without
        // a query.
        info.put("number", row.getString("salaryfilev.number"));
        info.put("calstate", row.getString("calstate"));
        calInfoMap.put(id, info);
    }

    private List<Object> packRow(DynamicObject calTable, int rowIndex, String rowSeq, int itemStart, int width,
        Map<String, Map<String, Object>> gridItemInfo, int currencyType, Map<String, Map<String, Object>> rowDataMap) {
        // The row is a full-size list of nulls; wrapping it in ArrayList lets set fill any slot.
        // It fits exactly only when itemStart counts the two leading slots and the fixed columns.
        List<Object> row = new ArrayList<>(Arrays.asList(new Object[width + 2]));
        // Slot 0 is the row index and slot 1 is that index plus one.
        row.set(0, rowIndex);
        row.set(1, rowIndex + 1);
        int i = 2;
        Map<String, Object> rowData = new LinkedHashMap<>();
        for (String key : new HSASCalListHelper().getFixColumnMap().keySet()) {
            Object value = fixValue(calTable, key, rowSeq);
            row.set(i++, value);
            rowData.put(key, value);
        }
        Map<String, DynamicObject> entries = HSASCalListHelper.getEntryByItemNumber(calTable);
        boolean calCurrency = SWCCurrencyType.CALCURRENCY.getCode() == currencyType;
        for (Map<String, Object> item : gridItemInfo.values()) {
            String number = (String) item.get("number");
            String key = number.replace('.', '_');
            DynamicObject entry = entries.get(number);
            // A missing entry, or one flagged isnull 1, shows no value; an amount still shows its
            // currency when the entry exists.
            boolean empty = entry == null || entry.getInt("isnull") == 1;
            String dataType = (String) item.get("dataType");
            if ("amount".equals(dataType)) {
                // With the calculation currency chosen, the record's currency is shown; otherwise
                // the entry's original currency.
                String currency = entry == null ? null
                    : calCurrency ? calTable.getString("calcurrency.number") : entry.getString("oricurrency.number");
                row.set(i++, currency);
                rowData.put(key + "_c", currency);
                BigDecimal amount = empty ? null : entry.getBigDecimal(calCurrency ? "calamountvalue" : "oriamountvalue");
                // Amounts are rounded to the item's scale, half up, so 12.345 at scale 2 shows
                // 12.35.
                Object value = amount == null ? null : amount.setScale((Integer) item.get("scale"), RoundingMode.HALF_UP);
                row.set(i++, value);
                rowData.put(key, value);
            } else {
                Object value = empty ? null : itemValue(entry, dataType);
                row.set(i++, value);
                rowData.put(key, value);
            }
        }
        // The last two slots always hold fresh empty maps.
        row.set(i++, new HashMap<>());
        row.set(i, new HashMap<>());
        // rowData is keyed by record id and holds every column key, including the "_c" currency
        // keys, with the value shown.
        rowDataMap.put(String.valueOf(calTable.getLong("id")), rowData);
        return row;
    }

    private static Object itemValue(DynamicObject entry, String dataType) {
        switch (dataType) {
            case "num":
                return entry.getBigDecimal("numvalue");
            case "int":
                // "int" items drop the fraction, so 3.7 shows 3.
                return entry.getBigDecimal("numvalue") == null ? null : entry.getBigDecimal("numvalue").intValue();
            case "date":
                Date date = entry.getDate("datevalue");
                // Date items are shown as text in yyyy-MM-dd form.
                return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
            default:
                return entry.getString("textvalue");
        }
    }

    private static Object fixValue(DynamicObject calTable, String key, String rowSeq) {
        switch (key) {
            case "id":
                return String.valueOf(calTable.getLong("id"));
            case "pid":
                // Summaries have calmainid 0 and so show pid "0".
                return String.valueOf(calTable.getLong("calmainid"));
            case "rowseq":
                return rowSeq;
            case "calstate":
                String calState = calTable.getString("calstate");
                // The label comes from the enum by code; code "5" falls back to the loaded
                // "calculating" label, and any other unknown code is shown raw.
                for (CalStateEnum state : CalStateEnum.values()) {
                    if (String.valueOf(state.getCode()).equals(calState)) {
                        return state.getDesc();
                    }
                }
                return "5".equals(calState) ? ResManager.loadKDString("核算中", "HSASCalListService_0", "swc-hsas-business") : calState;
            case "belongstartdate":
                Date date = calTable.getDate("belongstartdate");
                return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
            default:
                // Any other fixed column is read from the record field that the helper maps the
                // key to.
                return calTable.getString(HSASCalListHelper.getFixField(key));
        }
    }

    /** Sends the display formats (sign, precision) of the currencies in the task's records to the grid. */
    public void setCurrencyFormat(IClientViewProxy clientViewProxy, Long calTaskId, String entryKey, IFormView view) {
        Map<String, Object> formats = new LinkedHashMap<>();
        // Every record of the task is loaded with its entries, so each calculation and original
        // currency in use is found.
        DynamicObject[] rows = BusinessDataServiceHelper.load("hsas_caltable", null, new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        for (DynamicObject row : rows) {
            // Formats are keyed by currency number, so a currency seen again just overwrites the
            // same entry.
            addCurrency(formats, row.get("calcurrency"));
            for (DynamicObject entry : row.getDynamicObjectCollection("hsas_caltableentry")) {
                addCurrency(formats, entry.get("oricurrency"));
            }
        }
        // Nothing is sent when no currency was found or when there is no client proxy.
        if (!formats.isEmpty() && clientViewProxy != null) {
            clientViewProxy.invokeControlMethod(entryKey, "setCurrencyFmtInfo", formats);
        }
    }

    private static void addCurrency(Map<String, Object> formats, Object currency) {
        if (currency instanceof DynamicObject) {
            DynamicObject cur = (DynamicObject) currency;
            Map<String, Object> fmt = new HashMap<>();
            fmt.put("sign", cur.getString("sign"));
            fmt.put("amtprecision", cur.getInt("amtprecision"));
            formats.put(cur.getString("number"), fmt);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cached(String pageId, String key, T empty) {
        // The cache is read with the runtime class of the default; when nothing is cached, the
        // default is returned and is not stored.
        T value = (T) new SWCPageCache(pageId).get(key, empty.getClass());
        return value == null ? empty : value;
    }

    /** Grid row index -> record id of the rows on the page. */
    public Map<String, String> getCalIdMap(String pageId) {
        return cached(pageId, CAL_ID_MAP, new LinkedHashMap<String, String>());
    }

    public void putCalIdMap(String pageId, Map<String, String> calIdMap) {
        new SWCPageCache(pageId).put(CAL_ID_MAP, calIdMap);
    }

    public Map<String, String> getCalIdAndIndexMap(String pageId) {
        return cached(pageId, CAL_ID_AND_INDEX_MAP, new LinkedHashMap<String, String>());
    }

    public void putCalIdAndIndexMap(String pageId, Map<String, String> calIdAndIndexMap) {
        new SWCPageCache(pageId).put(CAL_ID_AND_INDEX_MAP, calIdAndIndexMap);
    }

    public Map<String, String> getCalIdAndPidMap(String pageId) {
        return cached(pageId, CAL_ID_AND_PID_MAP, new LinkedHashMap<String, String>());
    }

    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getPidAndCalIdsMap(String pageId) {
        // The cached ids may come back as numbers after a JSON round trip, so each one is turned
        // back into a string.
        Map<String, Object> raw = cached(pageId, PID_AND_CAL_IDS_MAP, new LinkedHashMap<String, Object>());
        Map<String, List<String>> map = new LinkedHashMap<>();
        raw.forEach((k, v) -> {
            List<String> ids = new ArrayList<>();
            ((List<Object>) v).forEach(x -> ids.add(String.valueOf(x)));
            map.put(k, ids);
        });
        return map;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCalInfoMap(String pageId) {
        return cached(pageId, CAL_INFO_MAP, new LinkedHashMap<String, Map<String, Object>>());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getRowDataMap(String pageId) {
        return cached(pageId, ROW_DATA_MAP, new LinkedHashMap<String, Map<String, Object>>());
    }

    public void clearCalIdMap(String pageId) {
        SWCPageCache cache = new SWCPageCache(pageId);
        cache.remove(CAL_ID_MAP);
        cache.remove(CAL_ID_AND_INDEX_MAP);
        cache.remove(CAL_ID_AND_PID_MAP);
        cache.remove(PID_AND_CAL_IDS_MAP);
        cache.remove(ROW_DATA_MAP);
    }

    public void clearCurrencyList(String pageId) {
        new SWCPageCache(pageId).remove(CURRENCY_LIST);
    }

    public void clearCalInfoMap(String pageId) {
        new SWCPageCache(pageId).remove(CAL_INFO_MAP);
    }

    public void clearItemProrMap(String pageId) {
        new SWCPageCache(pageId).remove(ITEM_PROR_MAP);
    }

    /** Record id -> proration status (isproration; "0" = none) of the records on the page. */
    public Map<String, String> getProrationStatusMap(String pageId) {
        Map<String, String> result = new LinkedHashMap<>();
        List<Long> ids = new ArrayList<>();
        // The ids are those of the page last packed; with no page, nothing is queried and the map
        // is empty.
        getCalIdMap(pageId).values().forEach(id -> ids.add(Long.valueOf(id)));
        if (ids.isEmpty()) {
            return result;
        }
        for (DynamicObject row : new SWCDataServiceHelper("hsas_caltable").queryOriginalArray("id,isproration",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            String status = row.getString("isproration");
            // A null or empty status is reported as "0".
            result.put(String.valueOf(row.getLong("id")), status == null || status.isEmpty() ? "0" : status);
        }
        return result;
    }

    /** 单元格样式：字段 → 样式值 → 行号；记录在页面上 */
    public void setCellStyle(IClientViewProxy proxy, String entryKey, String styleKey, Map<String, Map<String, List<Integer>>> cellStyleMap) {
        // Nothing is sent without a proxy or when no cell has a style.
        if (proxy != null && !cellStyleMap.isEmpty()) {
            proxy.setEntryProperty(entryKey, styleKey, cellStyleMap);
        }
    }

    /** 导出表头：固定列，然后列表展示的薪酬项目（编码 → 名称） */
    public Map<String, String> getExportHeaders(Long calTaskId, String pageId, boolean isImport) {
        HSASCalListHelper helper = new HSASCalListHelper();
        // Item headers use the item number with its dots, not the grid's underscore key.
        Map<String, String> headers = new LinkedHashMap<>(helper.getFixColumnMap());
        helper.getGridItemInfo(calTaskId, pageId).forEach((number, info) -> headers.put(number, String.valueOf(info.get("name"))));
        return headers;
    }

    /** 导出数据：每条计算记录一行，固定列取记录字段，项目列取明细值（金额按币别） */
    public List<Map<String, Object>> getExportData(Long calTaskId, String pageId, int currencyType, List<Long> calTableIds) {
        Map<String, Map<String, Object>> itemInfo = new HSASCalListHelper().getGridItemInfo(calTaskId, pageId);
        Map<String, String> fixColumns = new HSASCalListHelper().getFixColumnMap();
        // Only the given records are exported, in ascending id order.
        DynamicObject[] rows = BusinessDataServiceHelper.load("hsas_caltable", "*", new QFilter[] {new QFilter("id", "in", calTableIds)}, "id asc");
        List<Map<String, Object>> data = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Map<String, Object> line = new LinkedHashMap<>(16);
            line.put("id", row.getPkValue());
            for (String key : fixColumns.keySet()) {
                String field = HSASCalListHelper.getFixField(key);
                // Fixed columns with no mapped field stay null, and referenced objects are
                // exported by their name.
                Object value = field == null ? null : row.get(field);
                line.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value);
            }
            // Entries of items not shown in the list are skipped. Amounts follow the chosen
            // currency; any type other than amount, text or date reads numvalue.
            for (DynamicObject entry : row.getDynamicObjectCollection("hsas_caltableentry")) {
                String number = entry.getString("salaryitem.number");
                Map<String, Object> info = itemInfo.get(number);
                if (info == null) {
                    continue;
                }
                String type = String.valueOf(info.get("dataType"));
                Object value = "amount".equals(type) ? entry.get(currencyType == SWCCurrencyType.CALCURRENCY.getCode() ? "calamountvalue" : "oriamountvalue")
                    : "text".equals(type) ? entry.get("textvalue") : "date".equals(type) ? entry.get("datevalue") : entry.get("numvalue");
                line.put(number, value);
            }
            data.add(line);
        }
        return data;
    }

    /**
     * Saves edited cells (record id -> column key -> value) into hsas_caltable: "description" on the record,
     * an item column into its entry value (the amount of the shown currency for amounts), marked as a
     * covered result. A blank value clears the item. Records that are not uncalculated/calculated, unknown
     * items and values that are not numbers where numbers are due are refused cell by cell.
     */
    public kd.swc.hsas.business.cal.vo.CalTableSaveResultInfo saveCalData(Map<String, Map<String, Object>> changeData, int currencyType, Long calTaskId,
        IFormView view) {
        kd.swc.hsas.business.cal.vo.CalTableSaveResultInfo result = new kd.swc.hsas.business.cal.vo.CalTableSaveResultInfo();
        // Editable items are the columns of this page's grid.
        Map<String, Map<String, Object>> gridItemInfo = new HSASCalListHelper().getGridItemInfo(calTaskId, view.getPageId());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        boolean calCurrency = SWCCurrencyType.CALCURRENCY.getCode() == currencyType;
        List<DynamicObject> toSave = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> change : changeData.entrySet()) {
            Long calId = Long.valueOf(change.getKey());
            // Records are read one at a time; a record that is gone fails every cell sent for it.
            DynamicObject calTable = helper.queryOne(calId);
            if (calTable == null) {
                for (String key : change.getValue().keySet()) {
                    result.addError(calId, key, ResManager.loadKDString("核算记录不存在。", "HSASCalListService_1", "swc-hsas-business"));
                }
                continue;
            }
            String state = calTable.getString("calstate");
            // Only uncalculated or calculated records may change; for any other state, each cell
            // is refused on its own.
            boolean editable = String.valueOf(CalStateEnum.UNCAL.getCode()).equals(state) || String.valueOf(CalStateEnum.CALED.getCode()).equals(state);
            boolean saved = false;
            for (Map.Entry<String, Object> cell : change.getValue().entrySet()) {
                String key = cell.getKey();
                Object value = cell.getValue();
                if (!editable) {
                    result.addError(calId, key, ResManager.loadKDString("的核算状态不允许修改。", "HSASCalListService_2", "swc-hsas-business"));
                    continue;
                }
                if ("description".equals(key)) {
                    calTable.set("description", value == null ? null : String.valueOf(value));
                    saved = true;
                    continue;
                }
                Map<String, Object> item = HSASCalListHelper.findGridItem(gridItemInfo, key);
                if (item == null) {
                    result.addError(calId, key, ResManager.loadKDString("不存在。", "HSASCalListService_3", "swc-hsas-business"));
                    continue;
                }
                String dataType = (String) item.get("dataType");
                boolean blank = value == null || "".equals(value);
                Object stored = value;
                // Numbers are parsed with BigDecimal, so "12.5" is accepted while "1,000" or "abc"
                // is refused for that cell only.
                if (!blank && ("amount".equals(dataType) || "num".equals(dataType) || "int".equals(dataType))) {
                    try {
                        stored = new BigDecimal(String.valueOf(value));
                    } catch (NumberFormatException e) {
                        result.addError(calId, key, ResManager.loadKDString("的值不是数字。", "HSASCalListService_4", "swc-hsas-business"));
                        continue;
                    }
                }
                // An item without an entry on the record gets a new entry row, tied to its salary
                // item loaded by the item's id.
                DynamicObject entry = HSASCalListHelper.getEntryByItemNumber(calTable).get((String) item.get("number"));
                if (entry == null) {
                    entry = calTable.getDynamicObjectCollection("hsas_caltableentry").addNew();
                    DynamicObject salaryItem = new SWCDataServiceHelper("hsbs_salaryitem").queryOne(item.get("id"));
                    entry.set("salaryitem", salaryItem);
                }
                // Amounts go to the field of the currency shown, num and int items to numvalue,
                // dates to datevalue, and everything else to textvalue.
                String field = "amount".equals(dataType) ? (calCurrency ? "calamountvalue" : "oriamountvalue")
                    : "num".equals(dataType) || "int".equals(dataType) ? "numvalue" : "date".equals(dataType) ? "datevalue" : "textvalue";
                // A blank cell clears the value and sets isnull 1 and resultcover false; a filled
                // cell sets isnull 0 and resultcover true.
                entry.set(field, blank ? null : stored);
                entry.set("isnull", blank ? 1 : 0);
                entry.set("resultcover", !blank);
                saved = true;
            }
            // A record is written only when at least one of its cells was accepted.
            if (saved) {
                toSave.add(calTable);
            }
        }
        if (!toSave.isEmpty()) {
            // Accepted records are written in one update; success can be true while some cells
            // were still refused.
            helper.update(toSave.toArray(new DynamicObject[0]));
            result.setSuccess(true);
        }
        logger.info(String.format("saveCalData: %s records saved, %s cells refused", toSave.size(), result.getErrorMsgList().size()));
        return result;
    }

    /**
     * One page of the list export: with grid rows given, those rows (by the page's row index -> id map) and
     * the proration details of the summary rows among them; without, page currentPage (0-based) of every
     * record under the filters, summary and detail rows alike. Each line maps the export headers' keys
     * (fixed columns, item numbers) to the shown values.
     */
    public List<Map<String, Object>> getExportData(int[] selectRows, QFilter[] filters, int currencyType, Map<String, Map<String, Object>> gridItemInfo,
        Map<String, String> calIdMap, int currentPage, int pageSize) {
        DynamicObject[] rows;
        // Within one salary file, the summary (calmainid 0) sorts before its details, which the
        // numbering below relies on.
        String orderBy = "salaryfilev.number asc,calmainid asc,id asc";
        // 序号 as in the grid: a summary row n, its proration details " n.1", " n.2"...; a batch of chosen rows
        // goes on after the pageSize rows of the batches before it
        int from = 0;
        int to;
        int mainIndex = 0;
        if (selectRows != null && selectRows.length > 0) {
            List<Long> ids = new ArrayList<>();
            for (int row : selectRows) {
                String id = calIdMap.get(String.valueOf(row));
                if (id != null) {
                    ids.add(Long.valueOf(id));
                }
            }
            // The chosen rows are exported together with every proration detail of the chosen
            // summaries.
            QFilter chosen = new QFilter("id", "in", ids);
            chosen.or("calmainid", "in", ids);
            rows = BusinessDataServiceHelper.load("hsas_caltable", null, new QFilter[] {chosen}, orderBy);
            to = rows.length;
            // Chosen rows are exported in full, and the numbering starts after the earlier
            // batches. For example, with pageSize 1000 and currentPage 2, the first summary gets
            // "2001".
            mainIndex = currentPage * pageSize;
        } else {
            rows = BusinessDataServiceHelper.load("hsas_caltable", null, filters, orderBy);
            // Every filtered record is loaded and only [from, to) is exported; from and to are
            // clamped to the row count.
            from = Math.min(currentPage * pageSize, rows.length);
            to = Math.min(from + pageSize, rows.length);
        }
        boolean calCurrency = SWCCurrencyType.CALCURRENCY.getCode() == currencyType;
        List<Map<String, Object>> data = new ArrayList<>(to - from);
        Map<String, String> fixColumns = new HSASCalListHelper().getFixColumnMap();
        int prorationIndex = 1;
        // The loop starts at 0 so that rows before the page still move the counters. With pageSize
        // 3 and records S1, D, D, S2, page 1 starts at S2 and numbers it "2".
        for (int i = 0; i < to; i++) {
            DynamicObject row = rows[i];
            boolean summary = row.getLong("calmainid") == 0L;
            mainIndex += summary ? 1 : 0;
            // The detail counter restarts at 1 on each summary, so details read " n.1", " n.2" and
            // so on.
            prorationIndex = summary ? 1 : prorationIndex;
            String rowSeq = summary ? String.valueOf(mainIndex) : " " + mainIndex + "." + prorationIndex++;
            if (i < from) {
                continue;
            }
            Map<String, Object> line = new LinkedHashMap<>();
            for (String key : fixColumns.keySet()) {
                line.put(key, fixValue(row, key, rowSeq));
            }
            Map<String, DynamicObject> entries = HSASCalListHelper.getEntryByItemNumber(row);
            for (Map<String, Object> item : gridItemInfo.values()) {
                String number = (String) item.get("number");
                DynamicObject entry = entries.get(number);
                // Missing or empty items are left out of the line instead of being written as
                // null.
                if (entry == null || entry.getInt("isnull") == 1) {
                    continue;
                }
                String dataType = (String) item.get("dataType");
                // Amounts are exported unrounded, in the chosen currency.
                line.put(number, "amount".equals(dataType) ? entry.getBigDecimal(calCurrency ? "calamountvalue" : "oriamountvalue") : itemValue(entry, dataType));
            }
            data.add(line);
        }
        return data;
    }
}
