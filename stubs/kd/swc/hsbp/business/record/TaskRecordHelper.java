// Stand-in for the shared library's task records: a user's background jobs (entity hsbp_taskrecord) and their progress balls.
package kd.swc.hsbp.business.record;

import host.Scheduler;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class TaskRecordHelper {
    public static final String ENTITY = "hsbp_taskrecord";

    /** Deletes the user's record of a business task of the given type. */
    public static void delTaskRecord(String userId, Long businessTaskId, String taskType) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("creator", "=", Long.parseLong(userId)),
            new QFilter("businesstaskid", "=", businessTaskId), new QFilter("tasktype", "=", taskType)});
    }

    /** Removes a scheduler task from the user's list, with the records kept for it. */
    public static void delTask(String platformTaskId, JobFormInfo jobFormInfo, IFormView view) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("platformtaskid", "=", platformTaskId)});
        Scheduler.remove(platformTaskId);
    }
}
