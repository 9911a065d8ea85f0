// Stand-in for the host platform's background task base: it runs with parameters; its progress, custom data and stop go to the journal.
package kd.bos.schedule.executor;

import java.util.Map;

import host.Journal;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;
    private boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Journal.log("progress " + progress + ": " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        Journal.log("customdata " + new java.util.TreeMap<>(data));
    }

    public void stop() {
        stopped = true;
        Journal.log("task stopped");
    }

    public boolean isStop() {
        return stopped;
    }
}
