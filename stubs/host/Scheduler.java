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
}
