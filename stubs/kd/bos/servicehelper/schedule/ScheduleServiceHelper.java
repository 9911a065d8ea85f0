// Stand-in for the host platform's schedule service: dispatching a job gives it a task id, journals it and keeps it running.
package kd.bos.servicehelper.schedule;

public class ScheduleServiceHelper {

    /** Dispatches a job: it gets a scheduler task id, is journaled and stays running until removed. */
    public static String dispatch(kd.bos.schedule.api.JobInfo jobInfo) {
        String taskId = "task-" + host.Store.newId();
        jobInfo.setTaskId(taskId);
        host.Scheduler.task(taskId, false);
        host.Journal.log("dispatch " + jobInfo.getTaskClassname() + " " + taskId + " " + jobInfo.getParams());
        return taskId;
    }
}
