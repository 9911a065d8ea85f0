// Stand-in for the host platform's schedule service: dispatching a job gives it a task id, journals it and queues it for the scheduler, as the job client does.
package kd.bos.servicehelper.schedule;

public class ScheduleServiceHelper {

    /** Dispatches a job: it gets a scheduler task id, is journaled and stays running until it has run (a scenario's "runJobs") or is removed. */
    public static String dispatch(kd.bos.schedule.api.JobInfo jobInfo) {
        String taskId = "task-" + host.Store.newId();
        jobInfo.setTaskId(taskId);
        host.Scheduler.task(taskId, false);
        host.Journal.log("dispatch " + jobInfo.getTaskClassname() + " " + taskId + " " + jobInfo.getParams());
        host.Scheduler.queue(jobInfo);
        return taskId;
    }
}
