package kd.swc.hsas.opplugin.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * "save" of an edited history version of a salary file's sub-table (e.g. hsas_paysettinghis): the
 * edit becomes a new effective version (datastatus 1) of the same record (bo) and the version it
 * was made from lapses (datastatus 2). The edit page reloads on the new version: its pk is left
 * in the "hsas" app cache under "<pageId>_newPkId" (option "pageId").
 */
public class SalaryFileSubTableHisSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject edited : e.getDataEntities()) {
            String entity = edited.getDataEntityType().getName();
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
            DynamicObject old = helper.queryOne(edited.getPkValue());
            if (old != null) {
                old.set("datastatus", "2");
                helper.updateOne(old);
            }
            DynamicObject version = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(edited, version);
            long newId = ORM.create().genLongId(entity);
            version.set("id", newId);
            version.set("datastatus", "1");
            helper.saveOne(version);
            String pageId = getOption().getVariableValue("pageId", null);
            if (pageId != null) {
                SWCAppCache.get("hsas").put(pageId + "_newPkId", newId);
            }
        }
    }
}
