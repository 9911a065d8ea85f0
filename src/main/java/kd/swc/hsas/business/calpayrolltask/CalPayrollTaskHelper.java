package kd.swc.hsas.business.calpayrolltask;

/**
 * CalPayrollTaskHelper
 */
public class CalPayrollTaskHelper {
    /** The payroll task's chosen fields, flat (dotted keys); null when it does not exist. */
    public static kd.bos.dataentity.entity.DynamicObject queryOriginalTaskInfoById(String selectFields, Long calTaskId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("hsas_calpayrolltask", selectFields,
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", calTaskId)});
    }

    /** The whole payroll task; null when it does not exist. */
    public static kd.bos.dataentity.entity.DynamicObject queryTaskInfoById(Long calTaskId) {
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }

    /**
     * The calculation-result list (hsas_caltablelist) of a payroll task, in a new tab, with the task's
     * id, number, name, state, org and dates as its custom parameters.
     */
    public static kd.bos.form.FormShowParameter getCalTableListForm(Long calTaskId) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("hsas_caltablelist");
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        parameter.setCustomParam("payrolltaskdataid", calTaskId);
        kd.bos.dataentity.entity.DynamicObject task = queryOriginalTaskInfoById(
            "id,number,name,taskstatus,org.id,org.name,startdate,enddate", calTaskId);
        if (task != null) {
            parameter.setCustomParam("payrolltaskdatanumber", task.getString("number"));
            parameter.setCustomParam("name", task.getString("name"));
            parameter.setCustomParam("taskstatus", task.getString("taskstatus"));
            parameter.setCustomParam("org", String.valueOf(task.getLong("org.id")));
            parameter.setCustomParam("orgName", task.getString("org.name"));
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
            if (task.getDate("startdate") != null) {
                parameter.setCustomParam("startdate", format.format(task.getDate("startdate")));
            }
            if (task.getDate("enddate") != null) {
                parameter.setCustomParam("enddate", format.format(task.getDate("enddate")));
            }
            parameter.setCaption(task.getString("name"));
        }
        return parameter;
    }
}
