/*
 * Two separate jobs share this class. The first finds, per form view, which vouchers came from
 * which allocation bills, and keeps that map in the page cache. The second turns the allocation
 * details a user has locked into bills: it reads the lock cache, loads and checks the details,
 * groups the accepted ones by company and calc task, and builds one bill per group with buildBill.
 * It then writes the counts to the summary cache under the user's id. buildBill saves the bill,
 * then one listing row per bill entry, and only then marks the details as billed.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.costallot.AllotBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCNumberGenerater;

/**
 * Allocation bills: building them from allocation details (hsas_allotdetail) and the vouchers made from them.
 */
public class HSASAllotBillService {

    private static final Log logger = LogFactory.getLog(HSASAllotBillService.class);
    private static final String PROJECT = "swc-hsas-business";
    /**
     * Page-cache key of the voucher map, spelled as the methods below use it.
     */
    private static final String VOUCHER_MAP = "vouncherIdMap";
    private static final String DETAIL = "hsas_allotdetail";
    private static final String DETAIL_ENTRY = "hsas_allotdetailentry";

    /** Forgets the voucher map kept for the view. */
    public void clearVouncherIdMap(IFormView view) {
        new SWCPageCache(view).remove(VOUCHER_MAP);
    }

    /**
     * voucher id -> allocation bill id of the bills' vouchers. The map is kept in the view's page cache
     * until clearVouncherIdMap, so the vouchers found before they are deleted are still known after.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getVoucherIdRefAllotIdMap(List<String> billIds, IFormView view) {
        // Once a map is cached, it is returned without looking at billIds, so later calls with
        // other bill ids get the first map until clearVouncherIdMap runs.
        String cached = new SWCPageCache(view).get(VOUCHER_MAP, String.class);
        if (cached != null) {
            // The cached JSON is parsed into a new LinkedHashMap on each call, so changing the
            // returned map does not change the cache.
            return new LinkedHashMap<>(JSON.parseObject(cached, LinkedHashMap.class));
        }
        Map<String, String> map = new LinkedHashMap<>();
        List<Long> ids = new ArrayList<>();
        // Each bill id must be a decimal number string; any other value throws
        // NumberFormatException.
        billIds.forEach(id -> ids.add(Long.valueOf(id)));
        QFilter filter = new QFilter("sourcebill", "in", ids);
        for (DynamicObject voucher : new SWCDataServiceHelper(AllotBillHelper.VOUCHER).query(null, new QFilter[] {filter})) {
            map.put(voucher.getString("id"), String.valueOf(voucher.getLong("sourcebill")));
        }
        // An empty result is cached too (as "{}"), and later calls then return an empty map.
        new SWCPageCache(view).put(VOUCHER_MAP, JSON.toJSONString(map));
        return map;
    }

    /**
     * Builds allocation bills from the details the user locked (app cache createallotbill_lock_appcache,
     * one map of user id -> detail ids): one bill per company and calc task of the details without a bill.
     * Result keys: errorMsg (nothing to build), errorMsgSet (details refused, only when some were),
     * successAllotBillCount, successAllotDetailCount.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> dealAllotBillAppcheInfo(String userId) {
        Map<String, Object> result = new LinkedHashMap<>();
        // The lock cache region and its single key have the same name; the value maps each user id
        // to that user's locked detail ids.
        LinkedHashMap<String, Object> locked = SWCAppCache.get(AllotBillHelper.LOCK_CACHE).get(AllotBillHelper.LOCK_CACHE, LinkedHashMap.class);
        Object mine = locked == null ? null : locked.get(userId);
        List<Long> detailIds = new ArrayList<>();
        // A user with no entry, or with a value that is not Iterable, ends up with no ids and gets
        // the error below.
        if (mine instanceof Iterable) {
            for (Object id : (Iterable<Object>) mine) {
                // Each id goes through its string form, so Integer, Long and String ids from the
                // JSON cache all become Long.
                detailIds.add(Long.valueOf(String.valueOf(id)));
            }
        }
        if (detailIds.isEmpty()) {
            result.put("errorMsg", ResManager.loadKDString("请选择要生成分配单的费用分配明细", "HSASAllotBillService_0", PROJECT));
            return result;
        }
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper(DETAIL);
        // Details are loaded in id order, so the groups and the messages below follow ascending
        // detail id.
        DynamicObject[] details = detailHelper.query(null, new QFilter[] {new QFilter("id", "in", detailIds)}, "id");
        Set<String> errors = new LinkedHashSet<>();
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject detail : details) {
            // The label put in each refusal message is the person's name followed by the task
            // number in full-width brackets.
            String who = detail.getString("person.name") + "（" + detail.getString("caltask.number") + "）";
            // Status "B" is the mark that buildBill sets, so a detail already billed is refused
            // rather than billed twice.
            if ("B".equals(detail.getString("allotbillstatus"))) {
                errors.add(String.format(ResManager.loadKDString("%s：已生成分配单%s，不能重复生成", "HSASAllotBillService_1", PROJECT),
                    who, detail.getString("allotbill")));
            } else if (detail.getDynamicObjectCollection(DETAIL_ENTRY).isEmpty()) {
                errors.add(String.format(ResManager.loadKDString("%s：没有分配金额", "HSASAllotBillService_2", PROJECT), who));
            } else {
                // The group key is "<company id>-<task id>", and LinkedHashMap keeps first-seen
                // order. For example, details of (company 1, task 7), (company 2, task 7) and
                // (company 1, task 7) make two bills, and the first holds two details.
                groups.computeIfAbsent(detail.getLong("company.id") + "-" + detail.getLong("caltask.id"), k -> new ArrayList<>()).add(detail);
            }
        }
        int detailCount = 0;
        for (List<DynamicObject> group : groups.values()) {
            buildBill(group, detailHelper);
            detailCount += group.size();
        }
        if (!errors.isEmpty()) {
            result.put("errorMsgSet", errors);
        }
        // The counts cover only built bills and their details; refused details appear only in
        // errorMsgSet.
        result.put("successAllotBillCount", groups.size());
        result.put("successAllotDetailCount", detailCount);
        // The summary is cached only on this path. The early return for an empty lock leaves the
        // summary cache as it was.
        SWCAppCache.get(AllotBillHelper.SUMMARY_CACHE).put(userId, JSON.toJSONString(result));
        logger.info("allot bills built for user " + userId + ": " + groups.size());
        return result;
    }

    private void buildBill(List<DynamicObject> details, SWCDataServiceHelper detailHelper) {
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper(AllotBillHelper.BILL);
        DynamicObject first = details.get(0);
        DynamicObject bill = billHelper.generateEmptyDynamicObject();
        // One number per bill, with prefix "FTFP", used as both the bill number and the barcode.
        String billNo = SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "FTFP");
        bill.set("billno", billNo);
        bill.set("barcode", billNo);
        // Company and task come from the first detail; every detail of the group shares them
        // because they form the group key.
        bill.set("headcompany", first.get("company"));
        bill.set("caltask", first.get("caltask"));
        bill.set("billstatus", "A");
        bill.set("financingstatus", "A");
        bill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        bill.set("createtime", new Date());
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject detail : details) {
            DynamicObject row = billHelper.generateEmptyEntryDynamicObject("entryentity");
            row.set("allotdetail", detail.getPkValue());
            row.set("person", detail.get("person"));
            row.set("salaryfile", detail.get("salaryfile"));
            DynamicObjectCollection sub = row.getDynamicObjectCollection("subentryentity");
            for (DynamicObject amount : detail.getDynamicObjectCollection(DETAIL_ENTRY)) {
                // Sub rows are created from the sub collection's own type before they are added to
                // it.
                DynamicObject subRow = new DynamicObject(sub.getDynamicObjectType());
                subRow.set("salaryitem", amount.get("salaryitem"));
                subRow.set("caltablecurrency", amount.get("calcurrency"));
                subRow.set("calamount", amount.getBigDecimal("calamount"));
                subRow.set("assucurrency", amount.get("assucurrency"));
                // A missing assured amount stays null on the bill instead of being read through
                // getBigDecimal.
                subRow.set("assuamount", amount.get("assuamount") == null ? null : amount.getBigDecimal("assuamount"));
                sub.add(subRow);
            }
            entry.add(row);
        }
        // The bill is saved before the listing rows are built, because each listing row takes its
        // id from a saved entry row.
        billHelper.saveOne(bill);
        // the bill's entry rows, as listed on the bill card (hsas_allotbillentry)
        SWCDataServiceHelper entryHelper = new SWCDataServiceHelper("hsas_allotbillentry");
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            DynamicObject listed = entryHelper.generateEmptyDynamicObject();
            // The listing row has the same id as the bill entry row it mirrors, and it copies the
            // five amount fields of each sub row.
            listed.set("id", row.getPkValue());
            listed.set("billno", billNo);
            listed.set("person", row.get("person"));
            DynamicObjectCollection amounts = listed.getDynamicObjectCollection("entryentity");
            for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
                DynamicObject amount = new DynamicObject(amounts.getDynamicObjectType());
                for (String key : new String[] {"salaryitem", "caltablecurrency", "calamount", "assucurrency", "assuamount"}) {
                    amount.set(key, subRow.get(key));
                }
                amounts.add(amount);
            }
            entryHelper.saveOne(listed);
        }
        // Details are marked "B" with the bill number only after the bill and its listings are
        // saved; this is the mark dealAllotBillAppcheInfo checks next time.
        for (DynamicObject detail : details) {
            detail.set("allotbillstatus", "B");
            detail.set("allotbill", billNo);
        }
        detailHelper.update(details.toArray(new DynamicObject[0]));
        // The total of the calculation amounts is only written to the log.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
                total = total.add(subRow.getBigDecimal("calamount"));
            }
        }
        logger.info("allot bill " + billNo + ": " + details.size() + " details, " + total);
    }
}
