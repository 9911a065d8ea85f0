/*
 * Recomputes the pay state of each given calculation table from its pay details and saves it, one
 * table at a time. Ids with no table are skipped.
 */
package kd.swc.hsas.business.agencypay;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 发放明细付款状态回写核算名单：名单的明细全部已付款则为已付款，部分已付款则为付款中
 */
public class AgencyPayWriteBackService {

    public void updateCaltablePayState(Set<Long> calTableIds) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        for (Long calTableId : calTableIds) {
            DynamicObject calTable = calTableHelper.queryOne(calTableId);
            if (calTable == null) {
                continue;
            }
            DynamicObject[] details = detailHelper.queryOriginalArray("id,paystate", new QFilter[] {new QFilter("caltableid", "=", calTableId)});
            long paid = java.util.Arrays.stream(details).filter(d -> PayStateEnum.PAID.getCode().equals(d.getString("paystate"))).count();
            // Example: 3 of 3 details paid gives paid, 1 of 3 gives paying, and 0 of 3 or no
            // details at all keeps the table's current state.
            String state = details.length > 0 && paid == details.length ? PayStateEnum.PAID.getCode() : paid > 0 ? PayStateEnum.PAYING.getCode() : calTable.getString("paystate");
            calTable.set("paystate", state);
            calTableHelper.updateOne(calTable);
        }
    }
}
