package kd.swc.hsas.business.cal.helper;

/**
 * CalSchemeViewHelper
 */
public class CalSchemeViewHelper {

    /** The calculation rule of the list's payroll task (custom param payrolltaskdataid); 0 when none. */
    public Long getCalRuleId(kd.bos.form.IFormView view) {
        kd.bos.dataentity.entity.DynamicObject task = task(view);
        return task == null ? 0L : task.getLong("calrule.id");
    }

    /** The calculation rule version of the list's payroll task; 0 when none. */
    public Long getCalRuleVId(kd.bos.form.IFormView view) {
        kd.bos.dataentity.entity.DynamicObject task = task(view);
        return task == null ? 0L : task.getLong("calrulev.id");
    }

    private kd.bos.dataentity.entity.DynamicObject task(kd.bos.form.IFormView view) {
        Object taskId = view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        return taskId == null ? null
            : new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask").queryOne(taskId);
    }
}
