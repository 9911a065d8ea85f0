// Stand-in for the host platform's handler of clicks on a background task's progress ball: the task, its job form, the main view and its progress page.
package kd.bos.schedule.form;

import host.Scheduler;
import host.Session;
import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {
    private String taskId;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private String progressPageId;

    public void init(String taskId, JobFormInfo jobFormInfo, IFormView mainView) {
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
    }

    public abstract void click(ClickEventArgs e);

    public void itemClick(ItemClickEventArgs e) {
    }

    public boolean release() {
        return true;
    }

    public TaskInfo queryTask() {
        return Scheduler.task(taskId);
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public String getProgressPageId() {
        return progressPageId;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    /** The progress form this handler opened is still open. */
    public boolean isExistProgressForm() {
        BaseView page = progressPageId == null ? null : Session.page(progressPageId);
        return page != null && !page.isClosed();
    }
}
