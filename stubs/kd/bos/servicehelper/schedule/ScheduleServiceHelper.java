// Stand-in for the host platform's ScheduleServiceHelper.
package kd.bos.servicehelper.schedule;

public class ScheduleServiceHelper {
    /** A job handed to the scheduler: it is listed as a running task (run by the progress ball's polling). */
    public static String dispatch(kd.bos.schedule.api.JobInfo job) {
        String taskId = java.util.UUID.randomUUID().toString();
        host.Scheduler.task(taskId, false);
        host.Journal.log("scheduled " + job.getName() + " " + job.getTaskClassname() + " " + job.getParams());
        return taskId;
    }
}
