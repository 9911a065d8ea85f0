/*
 * Supplies the shared pieces the on-hold pages use to build their content. getCaltableAmount joins
 * OnHoldBillHelper.netSalaryInfo with the maps from getDisplayInfoMap and
 * getSalaryItemDataPrecisionInfoMap to render a record's net salary, honouring the user's currency
 * type, the sign setting and the item's scale. The two showDetailResultMsg overloads and
 * getTipMsgBeforeSave turn results or rows into notification text. uploadFiles matches the upload
 * event's URLs against the page cache entry and saves one attachment row per file, and getFileUrls
 * reads the URLs of those rows back.
 */
package kd.swc.hsas.business.onhold.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCCurrencyType;

/**
 * The on-hold pages' read helpers: display settings of tasks, held records, amounts at the item's scale,
 * attachments of a bill (hsas_onholdattachment rows: bill, name, url) and the result messages.
 */
public class OnHoldDetailHelper {

    /**
     * Resource project passed to every ResManager.loadKDString call here.
     */
    private static final String APP = "swc-hsas-business";

    /** The current user's display settings (hsas_displaysetting) of the tasks, keyed "userId-caltaskId". */
    public static Map<String, DynamicObject> getDisplayInfoMap(Collection<Long> calTaskIds) {
        Map<String, DynamicObject> map = new HashMap<>();
        if (calTaskIds == null || calTaskIds.isEmpty()) {
            return map;
        }
        // The current user's id is used both to filter the rows and as the key prefix, so every
        // entry starts with "userId-".
        String userId = RequestContext.get().getUserId();
        DynamicObject[] rows = new SWCDataServiceHelper("hsas_displaysetting").query("id,caltask,operateuser,isshowcurrency,currencytype",
            new QFilter[] {new QFilter("caltask.id", "in", calTaskIds)});
        for (DynamicObject row : rows) {
            Object user = row.get("operateuser");
            // operateuser may come back as a loaded object, which is compared by its primary key,
            // or as a raw value, which is compared by its string form.
            String rowUser = user instanceof DynamicObject ? String.valueOf(((DynamicObject) user).getPkValue()) : String.valueOf(user);
            // Rows with no user count as the current user's. If a task has both such a row and a
            // row of the user, the one returned last wins.
            if (user == null || rowUser.equals(userId)) {
                map.put(userId + "-" + row.getLong("caltask.id"), row);
            }
        }
        return map;
    }

    public static DynamicObject getDisplayInfo(Long calTaskId) {
        // Returns null when the task has no setting for this user.
        return getDisplayInfoMap(java.util.Collections.singleton(calTaskId)).get(RequestContext.get().getUserId() + "-" + calTaskId);
    }

    /** The on-hold records by id. */
    public static Map<String, DynamicObject> queryOnHoldInfoMapByPkIds(List<Long> pkIds) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_onholdbill").query("*", new QFilter[] {new QFilter("id", "in", pkIds)})) {
            map.put(row.getString("id"), row);
        }
        return map;
    }

    public static BigDecimal getScaleFormatValue(BigDecimal value, int scale) {
        // A null value becomes zero at the scale (scale 2 gives 0.00); others round HALF_UP, so
        // 1.005 at scale 2 gives 1.01.
        return value == null ? BigDecimal.ZERO.setScale(scale) : value.setScale(scale, RoundingMode.HALF_UP);
    }

    /** The salary items by id, each with its "scale" (the item's data precision). */
    public static Map<String, DynamicObject> getSalaryItemDataPrecisionInfoMap(Collection<?> itemIds) {
        Map<String, DynamicObject> map = new HashMap<>();
        if (itemIds == null || itemIds.isEmpty()) {
            return map;
        }
        List<Long> ids = itemIds.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query("*", new QFilter[] {new QFilter("id", "in", ids)})) {
            // Items without their own scale take it from their data precision, so
            // getCaltableAmount can always read "scale".
            if (item.get("scale") == null && item.get("dataprecision") != null) {
                item.set("scale", item.getInt("dataprecision.scale"));
            }
            map.put(item.getString("id"), item);
        }
        return map;
    }

    public static Set<String> getCaltableSalaryIdSet(Map<String, DynamicObject> calruleNetSalaryMap) {
        // Net-salary item ids of the rule versions; null items are dropped and repeated ids
        // collapse into one.
        return calruleNetSalaryMap.values().stream().filter(v -> v != null).map(v -> v.getString("id")).collect(Collectors.toSet());
    }

    public static Set<String> getSalaryIdSet(Map<String, String> calruleNetSalaryIdMap) {
        return calruleNetSalaryIdMap.values().stream().filter(v -> v != null).collect(Collectors.toSet());
    }

    /** The net-salary amount of a calculation record as shown: scaled, in the displayed currency, with its sign if set. */
    public static String getCaltableAmount(Map<String, String> netSalaryInfo, Map<String, DynamicObject> precisionMap,
        Map<String, DynamicObject> displayInfoMap, DynamicObject caltable, String userId, String netSalaryId) {
        String ori = netSalaryInfo.get("oriAmount");
        // No item, a blank amount or a zero amount (for example "0.00") shows as an empty cell.
        if (netSalaryId == null || ori == null || ori.isEmpty() || new BigDecimal(ori).signum() == 0) {
            return "";
        }
        DynamicObject display = displayInfoMap.get(userId + "-" + caltable.getString("caltask.id"));
        if (display == null) {
            // Without a display setting the raw original amount is returned: no scaling and no
            // currency sign.
            return ori;
        }
        DynamicObject item = precisionMap.get(netSalaryId);
        // Scale 2 is used when the item's precision was not loaded.
        int scale = item == null ? 2 : item.getInt("scale");
        boolean cal = display.getInt("currencytype") == SWCCurrencyType.CALCURRENCY.getCode();
        // Example: with currency type CALCURRENCY, calAmount "1234.5", scale 2 and isshowcurrency
        // on, the result is the calculation currency sign followed by "1234.50".
        BigDecimal amount = getScaleFormatValue(new BigDecimal(cal ? netSalaryInfo.get("calAmount") : ori), scale);
        String sign = display.getBoolean("isshowcurrency") ? netSalaryInfo.get(cal ? "calcurrency" : "oriCurrency") : "";
        return (sign == null ? "" : sign) + amount.toPlainString();
    }

    /** The amount of a cached calculation row (its caltable, caltask and payoutitem ids). */
    public static String getCaltableAmount(Map<String, DynamicObject> displayInfoMap, Map<String, DynamicObject> precisionMap,
        Map<?, ?> caltableJson, String userId) {
        Object payoutItem = caltableJson.get("payoutitem");
        Object caltableId = caltableJson.get("caltable");
        if (payoutItem == null || caltableId == null) {
            return "";
        }
        // Loads the record for each call, so rendering many rows costs one query per row.
        DynamicObject caltable = OnHoldBillHelper.queryCaltableArrByIds(new Object[] {caltableId})[0];
        Map<String, String> info = OnHoldBillHelper.netSalaryInfo(caltable, String.valueOf(payoutItem));
        // Uses the payout item stored in the row rather than the rule's current net-salary item.
        return getCaltableAmount(info, precisionMap, displayInfoMap, caltable, userId, String.valueOf(payoutItem));
    }

    public static int[] integerListToArray(List<Integer> list) {
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    public static List<String> changeToList(Object[] values) {
        List<String> list = new ArrayList<>(values.length);
        for (Object v : values) {
            list.add(String.valueOf(v));
        }
        return list;
    }

    /** Rows deleted from a detail grid: all gone, the one message, or a summary of several. */
    public static void showDetailResultMsg(int total, List<String> errorMsgList, String opKey, IFormView view) {
        // No messages means every selected row succeeded.
        if (errorMsgList == null || errorMsgList.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("删除成功", "OnHoldDetailHelper_1", APP));
        } else if (total == 1) {
            view.showErrorNotification(errorMsgList.get(0));
        } else {
            // Example: total 5 with two messages shows 5 selected, 3 succeeded and 2 failed,
            // followed by the messages joined by spaces.
            view.showErrorNotification(String.format(ResManager.loadKDString("共选择%1$s条记录，%2$s条成功，%3$s条失败。", "OnHoldDetailHelper_2", APP),
                total, total - errorMsgList.size(), errorMsgList.size()) + " " + String.join(" ", errorMsgList));
        }
    }

    /** The result of a save or submit of the service: counts and messages. */
    @SuppressWarnings("unchecked")
    public static void showDetailResultMsg(Map<String, Object> resultMap, String opKey, IFormView view) {
        // Missing keys default to 0 and to an empty list; successCount must be an Integer for the
        // cast.
        int success = (Integer) resultMap.getOrDefault("successCount", 0);
        List<String> errors = (List<String>) resultMap.getOrDefault("errorMsgList", new ArrayList<String>());
        // Any opKey other than donothing_save is labelled as the submit (take effect) operation.
        String op = "donothing_save".equals(opKey) ? ResManager.loadKDString("保存", "OnHoldDetailHelper_3", APP)
            : ResManager.loadKDString("生效", "OnHoldDetailHelper_4", APP);
        if (errors.isEmpty()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("%s成功", "OnHoldDetailHelper_5", APP), op));
        } else {
            view.showErrorNotification(String.format(ResManager.loadKDString("%1$s成功%2$s条，失败%3$s条：", "OnHoldDetailHelper_6", APP), op,
                success, errors.size()) + String.join(" ", errors));
        }
    }

    /** The names of the rows that are not put on hold (flag off), one a line; empty when all are held. */
    public static String getTipMsgBeforeSave(DynamicObjectCollection rows) {
        StringBuilder tips = new StringBuilder();
        for (DynamicObject row : rows) {
            // A row is treated as a calculation row when its type has the caltableonholdstatus
            // property or its caltableinfo is set; every other row is read as a salary-file row.
            boolean caltable = row.getDynamicObjectType().getProperties().containsKey("caltableonholdstatus") || row.get("caltableinfo") != null;
            boolean held = caltable ? row.getBoolean("caltableonholdstatus") : row.getBoolean("salaryonholdstatus");
            if (!held) {
                Object info = caltable ? row.get("caltableinfo") : row.get("salaryfileinfo");
                // Uses the referenced object's number, or the value's string form ("null" when
                // there is none).
                String name = info instanceof DynamicObject ? ((DynamicObject) info).getString("number") : String.valueOf(info);
                tips.append(name).append('\n');
            }
        }
        // trim drops the final newline, so a result with no names is the empty string.
        return tips.toString().trim();
    }

    /** The URLs of the attachments of the bills. */
    public static List<String> getFileUrls(List<String> billIds) {
        // Bill ids must be decimal strings; the URLs follow the order the query returns the rows
        // in.
        List<Long> ids = billIds.stream().map(Long::valueOf).collect(Collectors.toList());
        List<String> urls = new ArrayList<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_onholdattachment").query("id,bill,name,url",
            new QFilter[] {new QFilter("bill", "in", ids)})) {
            urls.add(row.getString("url"));
        }
        return urls;
    }

    public static String getEncodedUrl(String url) {
        // Encodes in UTF-8 form style, so a space becomes "+" and "/" becomes "%2F".
        return java.net.URLEncoder.encode(url, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Stores the uploaded files (names from the page cache "attacheInfoMap") as attachments of the selected bill. */
    @SuppressWarnings("unchecked")
    public static void uploadFiles(UploadEvent evt, IListView view) {
        // The files attach to the bill of the first selected list row.
        Object billId = view.getSelectedRows().get(0).getPrimaryKeyValue();
        // Each value of the cached map carries a file's name and url.
        Map<String, Map<String, Object>> infos = new SWCPageCache(view).get("attacheInfoMap", Map.class);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdattachment");
        // Only cached entries whose url is among this event's URLs are saved, so entries from
        // other uploads are skipped.
        Set<Object> urls = new HashSet<>(java.util.Arrays.asList(evt.getUrls()));
        for (Map<String, Object> info : infos == null ? new ArrayList<Map<String, Object>>() : infos.values()) {
            if (!urls.contains(info.get("url"))) {
                continue;
            }
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("bill", billId);
            row.set("name", info.get("name"));
            row.set("url", info.get("url"));
            // Each file is saved separately, as its own attachment row.
            helper.saveOne(row);
        }
    }
}
