package kd.swc.hsas.opplugin.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * "empposinfosave" of a new work experience's detail (hsas_empposorgrelentry), once the detail is stored: the work
 * experience (hsas_empposorgrel) enters its salary file's work-experience history (hsas_empposorgrel_enthis, same id),
 * with the detail as its effective version (entry row, datastatus 1).
 */
public class EmpPosOrgRelHisSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper hisHelper = new SWCDataServiceHelper("hsas_empposorgrel_enthis");
        for (DynamicObject detail : e.getDataEntities()) {
            DynamicObject rel = new SWCDataServiceHelper("hsas_empposorgrel").queryOne(detail.get("empposorgrel.id"));
            if (rel == null || !new SWCDataServiceHelper("hsas_empposorgrelentry").isExists(detail.getPkValue())) {
                continue;
            }
            DynamicObject his = hisHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(rel, his);
            his.set("id", rel.getPkValue());
            DynamicObject version = his.getDynamicObjectCollection("entryentity").addNew();
            HRDynamicObjectUtils.copy(detail, version);
            version.set("datastatus", "1");
            hisHelper.saveOne(his);
        }
    }
}
