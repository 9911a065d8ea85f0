/*
 * Each selected calculation record is reloaded, and its allocation detail rows are removed by
 * caltableid. Only when at least one row went is allotstatus reset and the record saved. A record
 * with nothing to remove becomes an error entry and a fail message. Counts for the whole batch
 * build up in the loop and are written once at the end to the cache named by the pageId option,
 * where the page reads them.
 */
package kd.swc.hsas.opplugin.cal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Operation donothing_delallot of hsas_caltable: deletes the cost-allocation details of the given records,
 * marks them not allotted (allotstatus A), and leaves its counts in the app cache of the calling page under
 * "delAllotResult" (the success count under the key the list reads, "succeessCount").
 */
public class CalTableDelAllotOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_allotdetail");
        int success = 0;
        List<String> failList = new ArrayList<>();
        for (DynamicObject target : e.getDataEntities()) {
            DynamicObject calTable = calTableHelper.queryOne(target.getPkValue());
            // The count of removed rows decides the outcome: zero means no detail row matched this
            // record's id.
            int deleted = detailHelper.deleteByFilter(new QFilter[] {new QFilter("caltableid", "=", calTable.getLong("id"))});
            if (deleted == 0) {
                String message = String.format(ResManager.loadKDString("%s：没有可删除的分摊明细。", "CalTableDelAllotOp_0",
                    "swc-hsas-opplugin"), calTable.getString("salaryfile.number"));
                failList.add(message);
                getOperationResult().addErrorInfo(new OperateErrorInfo(message, target.getPkValue()));
                // A skipped record is neither changed nor saved, so its allotstatus stays as it
                // was.
                continue;
            }
            calTable.set("allotstatus", "A");
            calTableHelper.saveOne(calTable);
            success++;
        }
        Map<String, Object> result = new HashMap<>(4);
        // totalCount counts every selected record, so it equals succeessCount plus the size of
        // failList; for example, 5 selected with 2 lacking details gives 5, 3 and two messages.
        result.put("totalCount", e.getDataEntities().length);
        result.put("succeessCount", success);
        result.put("failList", failList);
        SWCAppCache.get(getOption().getVariableValue("pageId")).put("delAllotResult", result);
    }
}
