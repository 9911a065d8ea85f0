package kd.swc.hsas.business.calpayrolltask;

/**
 * CalPayrollTaskHelper
 */
public class CalPayrollTaskHelper {

    /** 核算任务的核算名单列表（任务不存在时为 null） */
    public static kd.bos.form.FormShowParameter getCalTableListForm(Long taskId) {
        kd.bos.dataentity.entity.DynamicObject task = host.Store.byId("hsas_calpayrolltask", taskId);
        if (task == null) {
            return null;
        }
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setBillFormId("hsas_caltable");
        parameter.setCaption(task.getString("name"));
        parameter.setCustomParam("caltaskid", taskId);
        parameter.getListFilterParameter().setFilter(new kd.bos.orm.query.QFilter("caltask.id", "=", taskId));
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        return parameter;
    }

    /** 核算名单数据重建异常（datarebuildstatus = "2"）时先询问是否重建，否则直接打开名单 */
    public static void checkCalTableState(kd.bos.form.plugin.AbstractFormPlugin plugin, Long taskId, kd.bos.form.FormShowParameter form) {
        kd.bos.dataentity.entity.DynamicObject task = host.Store.byId("hsas_calpayrolltask", taskId);
        if (task != null && "2".equals(task.getString("datarebuildstatus"))) {
            plugin.getView().showConfirm(kd.bos.dataentity.resource.ResManager.loadKDString("核算名单数据重建异常，是否重新生成？",
                "CalPayrollTaskHelper_0", "swc-hsas-business"), null, kd.bos.form.MessageBoxOptions.YesNo,
                kd.bos.form.ConfirmTypes.Default, new kd.bos.form.ConfirmCallBackListener("datarebuildexception", plugin), null, String.valueOf(taskId));
            return;
        }
        plugin.getView().showForm(form);
    }

    /** 重建核算名单数据：任务的重建状态置为完成 */
    public static void rebuildCalTableOther(long taskId, kd.bos.form.IFormView view) {
        kd.bos.dataentity.entity.DynamicObject task = host.Store.byId("hsas_calpayrolltask", taskId);
        if (task == null) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject copy = host.Store.copy(task);
        copy.set("datarebuildstatus", "1");
        new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask").updateOne(copy);
        view.showSuccessNotification(kd.bos.dataentity.resource.ResManager.loadKDString("核算名单数据重建完成。", "CalPayrollTaskHelper_1", "swc-hsas-business"));
    }

    /** The payroll task's chosen fields, flat (dotted keys); null when it does not exist. */
    public static kd.bos.dataentity.entity.DynamicObject queryOriginalTaskInfoById(String selectFields, Long calTaskId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("hsas_calpayrolltask", selectFields,
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", calTaskId)});
    }

    /** The whole payroll task; null when it does not exist. */
    public static kd.bos.dataentity.entity.DynamicObject queryTaskInfoById(Long calTaskId) {
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }
}
