/*
 * Sets filestatus on each entity and writes it through a helper made for that entity's own type,
 * so one call can handle entities of several types. Any key other than unfile archives.
 */
package kd.swc.hsas.opplugin.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据归档 / 反归档：归档状态置为 1 / 0
 */
public class BizDataFileOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String fileStatus = "unfile".equals(e.getOperationKey()) ? "0" : "1";
        for (DynamicObject data : e.getDataEntities()) {
            data.set("filestatus", fileStatus);
            new SWCDataServiceHelper(data.getDataEntityType().getName()).updateOne(data);
        }
    }
}
