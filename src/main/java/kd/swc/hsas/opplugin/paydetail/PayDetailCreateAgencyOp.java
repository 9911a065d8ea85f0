/*
 * Turns the selected pay details into agency pay bills in one pass. Each detail is checked, then
 * appended as a row to the open bill for its grouping key, and that bill is saved at once. The
 * detail is then marked generated, linked to the bill and updated. Open bills are held in a map
 * per key, so details of the same group across the whole selection share a bill until it is full.
 * After the loop, the ids of every bill touched are merged into the page's cached set.
 */
package kd.swc.hsas.opplugin.paydetail;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsas.common.enums.PaydetailCreateErrorEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 发放明细生成代发单：可生成的明细按薪资业务单元（拆分币别时再按付款币别）合成代发单，每张单据最多 batchop_batchsize 行；
 * 生成的代发单 id 放入 AppCache(pageid) 的 billIdSet，不能生成的明细按原因记为失败
 */
public class PayDetailCreateAgencyOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Currency splitting is on unless the option holds something other than true.
        boolean splitCur = Boolean.parseBoolean(getOption().getVariableValue("isSplitCur", "true"));
        // Row limit per bill, 500 when the option is absent.
        int batchSize = Integer.parseInt(getOption().getVariableValue("batchop_batchsize", "500"));
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        // Only the newest bill per key is kept; once a full bill is replaced it leaves the map,
        // with its rows already saved.
        Map<String, DynamicObject> openBills = new LinkedHashMap<>();
        Set<String> billIds = new LinkedHashSet<>();
        for (DynamicObject detail : e.getDataEntities()) {
            PaydetailCreateErrorEnum error = check(detail);
            if (error != null) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(String.format(ResManager.loadKDString("明细%s：%s",
                    "PayDetailCreateAgencyOp_0", "swc-hsas-opplugin"), detail.getPkValue(), error.getMessage()), detail.getPkValue()));
                continue;
            }
            // Grouping key is the org id alone, or org id/currency id when splitting; e.g. 100/1
            // and 100/2 go to separate bills, while without splitting both use key 100.
            String key = detail.getLong("org.id") + (splitCur ? "/" + detail.getLong("paycurrency.id") : "");
            DynamicObject bill = openBills.get(key);
            // A new bill starts on first use of a key, or when the current bill already holds
            // batchSize rows; with 500, the 501st detail of a group opens a second bill.
            if (bill == null || bill.getDynamicObjectCollection("entryentity").size() >= batchSize) {
                bill = billHelper.generateEmptyDynamicObject();
                bill.set("id", kd.bos.orm.ORM.create().genLongId("hsas_agencypaybill"));
                bill.set("billno", "AGB-" + bill.getPkValue());
                bill.set("billstatus", "A");
                bill.set("org", detail.get("org"));
                // Without splitting the bill carries no currency, since its rows may mix
                // currencies.
                bill.set("paycurrency", splitCur ? detail.get("paycurrency") : null);
                openBills.put(key, bill);
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
            DynamicObject row = new DynamicObject(entry.getDynamicObjectType());
            row.set("paydetail", detail.getPkValue());
            row.set("payamount", detail.get("payamount"));
            entry.add(row);
            // The bill is saved after every added row, so each save carries all the rows so far.
            billHelper.saveOne(bill);
            // A set keeps each bill id once, even though the bill is saved many times.
            billIds.add(String.valueOf(bill.getPkValue()));
            detail.set("agencypaystate", AgencyPayStateEnum.GENERATED.getCode());
            // The detail is linked to the bill as reloaded after that save.
            detail.set("agencypaybill", billHelper.queryOne(bill.getPkValue()));
            detailHelper.updateOne(detail);
        }
        String pageId = getOption().getVariableValue("pageid", null);
        if (pageId != null) {
            IAppCache cache = AppCache.get(pageId);
            Set<String> all = new LinkedHashSet<>();
            // Ids stored by earlier runs on the same page may have any element type, so each is
            // turned into a string before the merge.
            Set<?> before = cache.get("billIdSet", Set.class);
            if (before != null) {
                before.forEach(id -> all.add(String.valueOf(id)));
            }
            all.addAll(billIds);
            cache.put("billIdSet", all);
        }
    }

    /**
     * Checks run in a fixed order and the first that fails is the reason reported: already
     * generated, not unpaid, no cashier integration on the pay subject version, stopped,
     * abandoned. Null means the detail can be used.
     */
    private static PaydetailCreateErrorEnum check(DynamicObject detail) {
        String onHold = detail.getString("onholdstatus");
        String cashier = detail.getString("paysubjecthis.cashintergration");
        if (AgencyPayStateEnum.GENERATED.getCode().equals(detail.getString("agencypaystate"))) {
            return PaydetailCreateErrorEnum.GENERATE_AGENCYBILL;
        } else if (!PayStateEnum.UNPAY.getCode().equals(detail.getString("paystate"))) {
            return PaydetailCreateErrorEnum.NOT_UNPAY;
        } else if (cashier == null || cashier.trim().isEmpty()) {
            return PaydetailCreateErrorEnum.NO_CASHINTERGRATION;
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHold)) {
            return PaydetailCreateErrorEnum.STOPPAY;
        } else if (String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(onHold)) {
            return PaydetailCreateErrorEnum.ABANDON;
        }
        return null;
    }
}
