/*
 * For each selected pay detail, looks up the replacement pay subject version in a map in the
 * page's app cache and relinks the detail to it. The map is keyed by the detail's current pay
 * subject bo id as a string. A detail changes only when it is unpaid, has no agency bill, has no
 * cashier integration on its current version, and its replacement version loads. Otherwise one
 * error is recorded for it.
 */
package kd.swc.hsas.opplugin.paydetail;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 设置出纳系统：待付款、未生成代发单、所属支付主体未对接出纳的明细，改挂到重选的支付主体版本
 * （AppCache(pageid) 的 paySubjectAndHisMap：支付主体 id -> 新版本 id，由重选支付主体版本弹窗 ReselectPaySubjectVersionPlugin 按用户的选择放入）
 */
public class PayDetailModifyPaySubjectOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Without a pageid the empty string is used as the cache key; with no map found, every
        // detail fails.
        String pageId = getOption().getVariableValue("pageid", "");
        Map<?, ?> versions = AppCache.get(pageId).get("paySubjectAndHisMap", Map.class);
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        SWCDataServiceHelper hisHelper = new SWCDataServiceHelper("hsbs_paysubjecthis");
        for (DynamicObject detail : e.getDataEntities()) {
            String cashier = detail.getString("paysubjecthis.cashintergration");
            // Map keys are matched as strings, so the bo id is converted; the value is parsed as a
            // long from its text.
            Object newHisId = versions == null ? null : versions.get(String.valueOf(detail.getLong("paysubjecthis.bo")));
            DynamicObject newHis = newHisId == null ? null : hisHelper.queryOne(Long.valueOf(newHisId.toString()));
            boolean movable = PayStateEnum.UNPAY.getCode().equals(detail.getString("paystate"))
                && AgencyPayStateEnum.NOT_GENERATE.getCode().equals(detail.getString("agencypaystate"))
                && (cashier == null || cashier.trim().isEmpty()) && newHis != null;
            if (!movable) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(String.format(ResManager.loadKDString("明细%s不能设置出纳系统。",
                    "PayDetailModifyPaySubjectOp_0", "swc-hsas-opplugin"), detail.getPkValue()), detail.getPkValue()));
                continue;
            }
            detail.set("paysubjecthis", newHis);
            detailHelper.updateOne(detail);
        }
    }
}
