package kd.swc.hsas.opplugin.paydetail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsas.common.enums.PaydetailCreateErrorEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 生成代发单（发放明细列表）：不能生成的明细按原因记为失败；其余按薪资业务单元分组、每批至多 batchop_batchsize 行，
 * 每批由核算侧的生成逻辑出单（按币别拆分与否由 isSplitCur 决定）；生成的代发单 id 合并放入 AppCache(pageid) 的 billIdSet，
 * 明细记下所属代发单
 */
public class PayDetailCreateAgencyOp extends kd.swc.hsas.opplugin.cal.PayDetailCreateAgencyOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        int batchSize = Integer.parseInt(getOption().getVariableValue("batchop_batchsize", "500"));
        Map<Long, List<DynamicObject>> byOrg = new LinkedHashMap<>();
        for (DynamicObject detail : e.getDataEntities()) {
            PaydetailCreateErrorEnum error = check(detail);
            if (error != null) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(String.format(ResManager.loadKDString("明细%s：%s",
                    "PayDetailCreateAgencyOp_0", "swc-hsas-opplugin"), detail.getPkValue(), error.getMessage()), detail.getPkValue()));
            } else {
                byOrg.computeIfAbsent(detail.getLong("org.id"), k -> new ArrayList<>()).add(detail);
            }
        }
        IAppCache cache = AppCache.get(getOption().getVariableValue("pageid"));
        Set<String> billIds = new LinkedHashSet<>();
        for (List<DynamicObject> orgDetails : byOrg.values()) {
            for (int from = 0; from < orgDetails.size(); from += batchSize) {
                List<DynamicObject> batch = orgDetails.subList(from, Math.min(orgDetails.size(), from + batchSize));
                super.beginOperationTransaction(new BeginOperationTransactionArgs(e.getOperationKey(), batch.toArray(new DynamicObject[0])));
                Set<?> created = cache.get("billIdSet", Set.class);
                if (created != null) {
                    created.forEach(id -> billIds.add(String.valueOf(id)));
                }
            }
        }
        cache.put("billIdSet", billIds);
        linkDetailsToBills(billIds);
    }

    private static void linkDetailsToBills(Set<String> billIds) {
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        for (String billId : billIds) {
            DynamicObject bill = billHelper.queryOne(Long.valueOf(billId));
            for (DynamicObject row : bill.getDynamicObjectCollection("paydetailentry")) {
                DynamicObject detail = detailHelper.queryOne(row.getLong("paydetailid"));
                detail.set("agencypaybill", bill);
                detailHelper.updateOne(detail);
            }
        }
    }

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
