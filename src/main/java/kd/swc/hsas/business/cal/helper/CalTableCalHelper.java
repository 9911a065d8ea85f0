package kd.swc.hsas.business.cal.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Calculation state of a payroll task.
 */
public class CalTableCalHelper {

    /**
     * True while a calculation of the task is running: one of its calculation records (hsas_calrecord) is
     * still in calstatus "1" (running; "2" = done). The operation name is only for the caller's message.
     */
    public static boolean validatorCalTaskIsInExecution(Long calTaskId, String opName) {
        return QueryServiceHelper.exists("hsas_calrecord",
            new QFilter[] {new QFilter("caltask.id", "=", calTaskId), new QFilter("calstatus", "=", "1")});
    }
}
