// Host stand-in: the scheduler's tasks of a run (which have ended), their progress balls, and the removal of a task from the user's list (closing an ended job's ball).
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
        BALLS.clear();
        CLICKS.clear();
    }

    /** The progress balls of the run: each shown job's form info by task id, and its click handler once clicked. */
    private static final Map<String, kd.bos.schedule.form.JobFormInfo> BALLS = new java.util.LinkedHashMap<>();
    private static final Map<String, kd.bos.schedule.form.AbstractTaskClick> CLICKS = new HashMap<>();

    /** A dispatched job shown as a progress ball; a click on it runs the click class its form info names. */
    public static synchronized void show(String taskId, kd.bos.schedule.form.JobFormInfo jobFormInfo) {
        BALLS.put(taskId, jobFormInfo);
    }

    /** A click ("click") or a release ("release") on the progress ball shown last, over the main view. */
    public static void ball(String action, kd.bos.form.IFormView mainView) {
        String taskId = null;
        synchronized (Scheduler.class) {
            for (String shown : BALLS.keySet()) {
                taskId = shown;
            }
        }
        if (taskId == null) {
            Journal.log("no progress ball to " + action);
            return;
        }
        kd.bos.schedule.form.AbstractTaskClick click = click(taskId, mainView);
        if ("release".equals(action)) {
            Journal.log("release " + click.release());
        } else {
            click.click(new kd.bos.schedule.form.event.ClickEventArgs(click));
        }
    }

    /** The click handler of a task's progress ball, made and initialised on first use. */
    private static synchronized kd.bos.schedule.form.AbstractTaskClick click(String taskId, kd.bos.form.IFormView mainView) {
        kd.bos.schedule.form.AbstractTaskClick click = CLICKS.get(taskId);
        if (click == null) {
            try {
                click = (kd.bos.schedule.form.AbstractTaskClick) Class.forName(BALLS.get(taskId).getClickClassName())
                    .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("task click of " + taskId, e);
            }
            click.init(taskId, BALLS.get(taskId), mainView);
            CLICKS.put(taskId, click);
        }
        return click;
    }

    /** A page a ball's click opened (its sch_taskid) has closed: the ball is released, its task removed, when its click allows it. */
    public static void pageClosed(String taskId, kd.bos.form.IFormView mainView) {
        synchronized (Scheduler.class) {
            if (!BALLS.containsKey(taskId)) {
                return;
            }
        }
        if (click(taskId, mainView).release()) {
            remove(taskId);
        }
    }

    public static synchronized void task(String taskId, boolean ended) {
        ENDED.put(taskId, ended);
    }

    public static synchronized TaskInfo task(String taskId) {
        return new TaskInfo(taskId, ENDED.getOrDefault(taskId, false));
    }

    /** Removes a task; a task whose job has ended closes its progress ball, whose close callback reaches the page the ball's job names. */
    public static void remove(String taskId) {
        boolean ended;
        kd.bos.schedule.form.JobFormInfo ball;
        synchronized (Scheduler.class) {
            ended = ENDED.getOrDefault(taskId, false);
            ENDED.remove(taskId);
            ball = BALLS.get(taskId);
            Journal.log("task removed " + taskId);
        }
        kd.bos.form.CloseCallBack callBack = ball == null ? null : ball.getCloseCallBack();
        kd.bos.mvc.base.BaseView page = callBack == null ? null : Session.page(ball.getParentPageId());
        if (ended && page != null && !page.isClosed()) {
            page.closedCallBack(callBack, page, null);
        }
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
