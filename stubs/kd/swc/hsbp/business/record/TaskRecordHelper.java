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

    /**
     * Records a user's running background job (taskstatus "2") of a business task and a task type
     * ("1" calculation, "4" adding persons), with the job form info its progress ball reopens from;
     * returns the record id.
     */
    public static Long saveTaskRecordData(String userId, Long businessTaskId, JobFormInfo jobFormInfo, String taskType) {
        kd.bos.dataentity.entity.DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("creator", Long.parseLong(userId));
        record.set("businesstaskid", businessTaskId);
        record.set("platformtaskid", jobFormInfo.getJobInfo().getTaskId());
        record.set("platforminfo", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(jobFormInfo));
        record.set("name", jobFormInfo.getJobInfo().getName());
        record.set("tasktype", taskType);
        record.set("taskstatus", "2");
        return (Long) host.Store.save(record);
    }

    public static void updateTaskRecordStatus(String userId, Long taskRecordId, String status) {
        kd.bos.dataentity.entity.DynamicObject record = host.Store.byId(ENTITY, taskRecordId);
        if (record != null) {
            kd.bos.dataentity.entity.DynamicObject copy = host.Store.copy(record);
            copy.set("taskstatus", status);
            host.Store.save(copy);
        }
    }

    /** Shows the job as a progress ball on the given page. */
    public static void showTask(IFormView view, JobFormInfo jobFormInfo, String platformTaskId, String pageId) {
        host.Journal.log("show task " + platformTaskId + " " + jobFormInfo.getJobInfo().getName() + " on " + pageId);
        Scheduler.show(platformTaskId, jobFormInfo);
    }

    /** The user's task records of a type in a status (taskstatus; "2" = running). */
    public static kd.bos.dataentity.entity.DynamicObjectCollection queryTaskRecords(String userId, String status, String taskType) {
        return kd.bos.servicehelper.QueryServiceHelper.query(ENTITY, "id,businesstaskid,platforminfo,platformtaskid,tasktype,taskstatus",
            new QFilter[] {new QFilter("creator", "=", Long.parseLong(userId)), new QFilter("taskstatus", "=", status),
                new QFilter("tasktype", "=", taskType)});
    }

    /** Sets the status of the user's given task records. */
    public static void batchUpdateTaskRecordStatus(String userId, Long[] ids, String status) {
        if (ids == null || ids.length == 0) {
            return;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : host.Store.find(ENTITY, new QFilter("id", "in", java.util.Arrays.asList(ids)),
            new QFilter("creator", "=", Long.parseLong(userId)))) {
            row.set("taskstatus", status);
            host.Store.save(row);
        }
    }
}
