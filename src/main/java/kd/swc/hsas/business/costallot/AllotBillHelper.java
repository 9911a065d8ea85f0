/*
 * Reads and updates allocation bills and their vouchers by id through the data service helper, and
 * opens the detail list of chosen bills. Bill ids arrive as strings or other objects and are
 * normalized to Long by ids() before each query. Voucher lookups match the bill id in sourcebill.
 * Two application caches keyed by user id hold a bill build's locks and summary, and each clear
 * method drops one user's entry.
 */
package kd.swc.hsas.business.costallot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Allocation bills (hsas_allotbill): their finance state, their vouchers (gl_voucher, linked by
 * sourcebill) and the caches of a bill build.
 */
public class AllotBillHelper {

    public static final String BILL = "hsas_allotbill";
    public static final String VOUCHER = "gl_voucher";
    public static final String LOCK_CACHE = "createallotbill_lock_appcache";
    public static final String SUMMARY_CACHE = "createallotbill_summary_appcache";

    private AllotBillHelper() {
    }

    /**
     * Converts each id to Long through its string form, skipping null and the literal text "null".
     * For example, ["12", null, "null", 7L] gives [12, 7]. A non-numeric string throws
     * NumberFormatException.
     */
    private static List<Long> ids(List<?> ids) {
        List<Long> out = new ArrayList<>();
        for (Object id : ids) {
            if (id != null && !"null".equals(String.valueOf(id))) {
                out.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return out;
    }

    /** Opens the allocation-detail list of these bills. */
    public static void showAllotDetailList(List<String> billNoList, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("hsas_allotdetail");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Copies of the list are passed, so later changes to the caller's list do not reach the
        // form parameters. The same values also filter the allotbill field of the detail list.
        parameter.setCustomParam("allotBillNo", new ArrayList<>(billNoList));
        parameter.setCustomParam("allotbillStatus", "allotbill");
        parameter.getListFilterParameter().setFilter(new QFilter("allotbill", "in", new ArrayList<>(billNoList)));
        view.showForm(parameter);
    }

    /** Finance submission revoked: the bills are back to not submitted (A). */
    public static void updateFinancingStatus(List<?> billIds) {
        List<Long> ids = ids(billIds);
        // With no usable id, no query or update is run.
        if (ids.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(BILL);
        DynamicObject[] bills = helper.query(null, new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject bill : bills) {
            // Every matched bill is reset to A, whatever its current state.
            bill.set("financingstatus", "A");
        }
        helper.update(bills);
    }

    public static void updateFinancingStatus(String billId) {
        List<String> ids = new ArrayList<>();
        // Wraps the one id and reuses the list overload, so a null id or "null" does nothing.
        ids.add(billId);
        updateFinancingStatus(ids);
    }

    /** The bills among these not submitted to finance (financingstatus A). */
    public static List<String> getUnSubmitFinancePkIds(List<String> billIds) {
        List<String> out = new ArrayList<>();
        // The ids are normalized for the query. The result holds ids read back from the store as
        // strings, not the caller's strings.
        QFilter filter = new QFilter("id", "in", ids(billIds)).and(new QFilter("financingstatus", "=", "A"));
        for (DynamicObject bill : new SWCDataServiceHelper(BILL).query("id", new QFilter[] {filter})) {
            out.add(bill.getString("id"));
        }
        return out;
    }

    public static DynamicObject[] getBillListByPkIds(List<String> billIds) {
        return new SWCDataServiceHelper(BILL).query(null, new QFilter[] {new QFilter("id", "in", ids(billIds))}, "id");
    }

    public static DynamicObject getAllotBillByBillNo(String billNo) {
        // A null number returns null without any query.
        return billNo == null ? null : new SWCDataServiceHelper(BILL).queryOne("id,billno", new QFilter[] {new QFilter("billno", "=", billNo)});
    }

    /** The amounts by currency key, largest first. */
    public static Map<String, BigDecimal> sortMapByValue(Map<String, BigDecimal> map) {
        Map<String, BigDecimal> sorted = new LinkedHashMap<>();
        // Sorts in descending order of amount and keeps that order in a LinkedHashMap. For
        // example, {CNY=5, USD=20, EUR=10} becomes USD, EUR, CNY. A null amount throws during the
        // compare.
        map.entrySet().stream().sorted((a, b) -> b.getValue().compareTo(a.getValue()))
            .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    /** The state (billstatus) of each bill's voucher; "" for a bill without one. */
    public static Map<String, String> getVouncherStatus(List<String> billIds) {
        Map<String, String> map = new LinkedHashMap<>();
        // Every requested id starts as "", so bills without a voucher still appear, in request
        // order.
        for (String billId : billIds) {
            map.put(billId, "");
        }
        QFilter filter = new QFilter("sourcebill", "in", ids(billIds));
        for (DynamicObject voucher : new SWCDataServiceHelper(VOUCHER).query(null, new QFilter[] {filter})) {
            // Keyed by the voucher's sourcebill as text, which replaces the "" only when the
            // caller's id has that same text, e.g. "12" but not "012". If a bill has several
            // vouchers, the last one read wins. A null billstatus is stored as "".
            map.put(String.valueOf(voucher.getLong("sourcebill")), Objects.toString(voucher.getString("billstatus"), ""));
        }
        return map;
    }

    public static int queryVouncherCount(String billId) {
        // Counts this bill's vouchers by fetching their ids and taking the array length.
        return new SWCDataServiceHelper(VOUCHER).query("id", new QFilter[] {new QFilter("sourcebill", "in", ids(List.of(billId)))}).length;
    }

    /** Frees the details the user had locked for a bill build. */
    @SuppressWarnings("unchecked")
    public static synchronized void clearLockedCache(String userId) {
        // Synchronized so that two clears in this JVM don't interleave their read-modify-write.
        // The whole map is read, the user's entry is removed, and the map is stored back.
        ISWCAppCache cache = SWCAppCache.get(LOCK_CACHE);
        LinkedHashMap<String, Object> locked = cache.get(LOCK_CACHE, LinkedHashMap.class);
        // With nothing cached, there is nothing to clear or write back.
        if (locked != null) {
            locked.remove(userId);
            cache.put(LOCK_CACHE, locked);
        }
    }

    /** Drops the summary of the user's last bill build. */
    public static void clearSummaryCache(String userId) {
        // Removes only this user's key, so other users' summaries stay.
        SWCAppCache.get(SUMMARY_CACHE).remove(userId);
    }
}
