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

    /**
     * 保存计算规则的系统视图：视图列为规则分录中的薪酬项目，同一规则的系统视图只保留一份
     */
    public void saveCalRuleSysView(kd.bos.dataentity.entity.DynamicObject calRule) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper helper = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calschemeview");
        helper.deleteByFilter(new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("calrule.id", "=", calRule.getPkValue()),
            new kd.bos.orm.query.QFilter("issystem", "=", "1")});
        kd.bos.dataentity.entity.DynamicObject view = helper.generateEmptyDynamicObject();
        view.set("calrule", calRule);
        view.set("issystem", "1");
        kd.bos.dataentity.entity.DynamicObjectCollection entry = view.getDynamicObjectCollection("entryentity");
        for (kd.bos.dataentity.entity.DynamicObject item : calRule.getDynamicObjectCollection("calruleitementry")) {
            kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(entry.getDynamicObjectType());
            row.set("salaryitem", item.get("salaryitem"));
            entry.add(row);
        }
        helper.saveOne(view);
    }
}
