package kd.swc.hsas.business.calpayrolltask;

/**
 * CalPayrollTaskHelper
 */
public class CalPayrollTaskHelper {

    /** The payroll task's stored fields (select is a comma list; null when the task is gone). */
    public static kd.bos.dataentity.entity.DynamicObject queryOriginalTaskInfoById(String select, Long taskId) {
        if (taskId == null) {
            return null;
        }
        return new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne(select, taskId);
    }
}
