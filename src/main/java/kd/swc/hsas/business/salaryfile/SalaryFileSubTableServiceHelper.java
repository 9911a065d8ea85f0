package kd.swc.hsas.business.salaryfile;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Services of the history records of a salary file's sub-tables (pay setting, cost allocation...).
 */
public class SalaryFileSubTableServiceHelper {
    /** The sub-table entity a history page belongs to: "hsas_paysettinghis_m" and "hsas_paysettinghis" give "hsas_paysetting". */
    public static String getCurrEntity(String entityId) {
        String entity = entityId.endsWith("_m") ? entityId.substring(0, entityId.length() - 2) : entityId;
        return entity.endsWith("his") ? entity.substring(0, entity.length() - 3) : entity;
    }

    /** The user may modify the history records and has selected one; else the operation is cancelled with a tip. */
    public static boolean verifyPermAndIsSelected(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selected,
        String entity) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        if (!SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", entity, "4715a0df000000ac")) {
            args.setCancel(true);
            view.showTipNotification(SWCPermissionServiceHelper.getNoPermTips(
                ResManager.loadKDString("修改", "SalaryFileSubTableServiceHelper_0", "swc-hsas-business")));
            return false;
        }
        if (selected == null || selected.isEmpty()) {
            args.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalaryFileSubTableServiceHelper_1", "swc-hsas-business"));
            return false;
        }
        return true;
    }

    /** Only a record that is effective ("1") or pending ("0") may be modified. */
    public static boolean verifyHisDataStatus(BeforeDoOperationEventArgs args, IFormView view, DynamicObject record) {
        String status = record == null ? null : record.getString("datastatus");
        if (!"1".equals(status) && !"0".equals(status)) {
            args.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("只有生效中或待生效的数据才能修改。", "SalaryFileSubTableServiceHelper_2",
                "swc-hsas-business"));
            return false;
        }
        return true;
    }

    /** The edit page of a history record, with its salary file and person, as a modal. */
    public static BaseShowParameter getBaseShowParameter(String pkId, String formId, DynamicObject record) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("entity", getCurrEntity(formId) + "his");
        parameter.setCustomParam("salaryfileid", record.getString("salaryfile.id"));
        parameter.setCustomParam("personid", record.getString("salaryfile.person.id"));
        parameter.setPkId(Long.valueOf(pkId));
        return parameter;
    }
}
