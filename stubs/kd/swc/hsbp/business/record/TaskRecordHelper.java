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

    /** Shows a scheduler task's progress ball on a page. */
    public static void showTask(IFormView view, JobFormInfo jobFormInfo, String platformTaskId, String pageId) {
        host.Journal.log("progress ball " + platformTaskId + " " + jobFormInfo.getClickClassName() + " on " + pageId);
    }

    /** Records a user's background job of a business task (the record the ball's task deletes at its end). */
    public static void saveTaskRecordData(String userId, Long businessTaskId, JobFormInfo jobFormInfo, String taskType) {
        kd.bos.dataentity.entity.DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("creator", Long.parseLong(userId));
        record.set("businesstaskid", businessTaskId);
        record.set("tasktype", taskType);
        record.set("name", jobFormInfo.getJobInfo().getName());
        host.Store.save(record);
    }
}
