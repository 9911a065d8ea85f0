/*
 * Writes the held rows of an on-hold detail page as bills. `saveOnHold` and `submitOnHold` differ
 * only in the bill status they hand to `write`. `write` first walks the calculation rows and then
 * the salary-file rows, skipping any row whose hold flag is off. For each remaining row, `bill`
 * loads the stored bill or builds a new one, and the row's own fields are then copied in. Every
 * bill also gets the shared `publicFields`: release date, remark and attachments. Once both lists
 * are done, the bill ids queued in the app cache under this page id are deleted.
 */
package kd.swc.hsas.business.onhold.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Saves or submits the rows of one on-hold detail page (hsas_onholddetail) into hsas_onholdbill: each held
 * calculation row (caltableinfo) or salary-file row (salaryfileinfo) updates its record (caltableonhold /
 * salaryfileonhold) or makes a new one; the records queued for deletion in app cache "delonholdId_appcache"
 * under the page id are deleted. Result: successCount and errorMsgList.
 */
public class OnHoldDetailService {

    /**
     * Key into the app cache "delonholdId_appcache"; `write` deletes the bill ids queued under it
     * and then removes the entry.
     */
    private final String pageId;

    public OnHoldDetailService(String pageId) {
        this.pageId = pageId;
    }

    /**
     * Bills written through this call get billstatus "A".
     */
    public Map<String, Object> saveOnHold(Map<String, DynamicObjectCollection> rows, Map<String, Object> publicFields) {
        return write(rows, publicFields, "A");
    }

    /**
     * Identical to `saveOnHold` except that bills get billstatus "C".
     */
    public Map<String, Object> submitOnHold(Map<String, DynamicObjectCollection> rows, Map<String, Object> publicFields) {
        return write(rows, publicFields, "C");
    }

    /**
     * `rows` must hold both "caltableList" and "salaryfileList". `successCount` counts only saved
     * rows. Rows with the hold flag off add neither a count nor an error.
     */
    private Map<String, Object> write(Map<String, DynamicObjectCollection> rows, Map<String, Object> publicFields, String billStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        int success = 0;
        List<String> errors = new ArrayList<>();
        for (DynamicObject row : rows.get("caltableList")) {
            // An unchecked row is skipped outright; nothing here deletes its bill, since deletions
            // come only from the cache queue.
            if (!row.getBoolean("caltableonholdstatus")) {
                continue;
            }
            // The bill is fetched or built before the status check, so a row rejected below still
            // runs this lookup, but its bill is not saved.
            DynamicObject bill = bill(helper, row.get("caltableonhold"), publicFields, billStatus, "hsas_caltable", row.get("caltableinfo"),
                row.get("caltablephoneno"));
            // Only calculation rows have this check: a status code above `STATUS_RELEASE`'s code
            // yields a message carrying the row's id and no count.
            if (row.getInt("caltablestatus") > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                errors.add(String.format(ResManager.loadKDString("核算名单%s已不能修改停缓发。", "OnHoldDetailService_1", "swc-hsas-business"),
                    id(row.get("caltableinfo"))));
                continue;
            }
            bill.set("caltableid", id(row.get("caltableinfo")));
            bill.set("payoutitem", row.get("calpayoutitem"));
            bill.set("cause", row.get("caltableonholdreason"));
            bill.set("calamount", row.get("caltablecalamount"));
            bill.set("oriamount", row.get("caltableoriamount"));
            // The saved bill is written back into the row, so a later save of the same rows
            // updates this bill instead of creating another.
            row.set("caltableonhold", helper.saveOne(bill));
            success++;
        }
        for (DynamicObject row : rows.get("salaryfileList")) {
            if (!row.getBoolean("salaryonholdstatus")) {
                continue;
            }
            DynamicObject bill = bill(helper, row.get("salaryfileonhold"), publicFields, billStatus, "hsas_salaryfile", row.get("salaryfileinfo"),
                row.get("salaryfilephoneno"));
            bill.set("salaryfile", id(row.get("salaryfileinfo")));
            bill.set("cause", row.get("salaryonholdreason"));
            bill.set("startdate", row.get("startdate"));
            bill.set("enddate", row.get("enddate"));
            // As for calculation rows, the saved bill goes back into the row so it is reused on
            // the next write.
            row.set("salaryfileonhold", helper.saveOne(bill));
            success++;
        }
        ISWCAppCache deleted = SWCAppCache.get("delonholdId_appcache");
        JSONArray ids = deleted.get(pageId, JSONArray.class);
        if (ids != null && !ids.isEmpty()) {
            // Each queued entry is parsed through its string form, so numbers and numeric strings
            // both work. If a delete throws, the removal below is not reached and the queue stays.
            ids.forEach(id -> helper.deleteOne(Long.valueOf(String.valueOf(id))));
            deleted.remove(pageId);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("successCount", success);
        result.put("errorMsgList", errors);
        return result;
    }

    /** The bill of a held row; a new one belongs to the person of the held record (hsas_caltable or hsas_salaryfile) and takes the row's phone. */
    private static DynamicObject bill(SWCDataServiceHelper helper, Object billId, Map<String, Object> publicFields, String billStatus,
        String heldEntity, Object heldId, Object phoneNo) {
        // `billId` may be a `DynamicObject`, a number, a string or ""; null or 0 means there is no
        // stored bill.
        Long id = id(billId);
        DynamicObject bill = id == null || id == 0L ? null : helper.queryOne("*", id);
        // A fresh bill is also built when the lookup by a non-zero id yields null.
        if (bill == null) {
            bill = helper.generateEmptyDynamicObject();
            // New bills start with `STATUS_ONHOLD`'s code as a string; existing bills keep their
            // status.
            bill.set("status", String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
            // The person comes from the held record, found by its id. Person and phone are set
            // only on creation, so a later phone change on the row does not reach an existing
            // bill.
            bill.set("person", new SWCDataServiceHelper(heldEntity).queryOne("person.id", id(heldId)).getLong("person.id"));
            bill.set("phoneno", phoneNo);
        }
        // Bill status, release date and remark are overwritten on every write, for new and
        // existing bills alike.
        bill.set("billstatus", billStatus);
        bill.set("releasedate", publicFields.get("releasedate"));
        bill.set("remark", publicFields.get("remark"));
        DynamicObjectCollection attachments = bill.getDynamicObjectCollection("attachment");
        // Attachments are replaced, not merged: the list is cleared and rebuilt from
        // `publicFields` "attachment", copying only `fbasedataid_id`; that collection must be
        // present.
        attachments.clear();
        for (DynamicObject file : (DynamicObjectCollection) publicFields.get("attachment")) {
            attachments.addNew().set("fbasedataid_id", file.get("fbasedataid_id"));
        }
        return bill;
    }

    /**
     * A `DynamicObject` gives its "id"; null or "" gives null; anything else is parsed from its
     * string form, e.g. "1024" → 1024L, and a non-numeric string throws `NumberFormatException`.
     */
    private static Long id(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || "".equals(value) ? null : Long.valueOf(String.valueOf(value));
    }
}
