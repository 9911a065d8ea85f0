// Host stand-in: the scheduler's tasks of a run (which have ended), and the removal of a task from the user's list.
package host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.TaskInfo;

public final class Scheduler {
    private static final Map<String, Boolean> ENDED = new HashMap<>();

    private Scheduler() {
    }

    public static synchronized void clear() {
        ENDED.clear();
        QUEUED.clear();
    }

    public static synchronized void task(String taskId, boolean ended) {
        ENDED.put(taskId, ended);
    }

    public static synchronized TaskInfo task(String taskId) {
        return new TaskInfo(taskId, ENDED.getOrDefault(taskId, false));
    }

    public static synchronized void remove(String taskId) {
        ENDED.remove(taskId);
        Journal.log("task removed " + taskId);
    }

    private static final java.util.List<kd.bos.schedule.api.JobInfo> QUEUED = new java.util.ArrayList<>();

    /** A dispatched job waits until a scenario's "runJobs" step runs it. */
    public static synchronized void queue(kd.bos.schedule.api.JobInfo job) {
        QUEUED.add(job);
    }

    /** Runs the dispatched jobs' tasks in order, in this thread. */
    public static void runQueued() {
        java.util.List<kd.bos.schedule.api.JobInfo> jobs;
        synchronized (Scheduler.class) {
            jobs = new java.util.ArrayList<>(QUEUED);
            QUEUED.clear();
        }
        for (kd.bos.schedule.api.JobInfo job : jobs) {
            try {
                kd.bos.schedule.executor.AbstractTask task = (kd.bos.schedule.executor.AbstractTask) Class.forName(job.getTaskClassname())
                    .getDeclaredConstructor().newInstance();
                task.setTaskId(job.getTaskId() != null ? job.getTaskId() : job.getId());
                task.execute(kd.bos.context.RequestContext.get(), job.getParams());
                Journal.log("job done " + job.getName());
                if (job.getTaskId() != null) {
                    task(job.getTaskId(), true);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
