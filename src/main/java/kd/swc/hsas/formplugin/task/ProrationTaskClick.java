/*
 * Handles clicks on the proration scheduler task. An ended task gets a message and its task record
 * deleted. A running task opens a modal proration progress page. The page gets calTaskId and
 * prorationCount from the handle_param_<taskId> map in the shared SWC_CAL cache region, plus the
 * app id, the serialized job form info, the task id and the close callback.
 */
package kd.swc.hsas.formplugin.task;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class ProrationTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        if (taskInfo.isTaskEnd()) {
            this.getMainView().showMessage(ResManager.loadKDString("任务已经结束，可进入核算任务查看分段结果", "ProrationTaskClick_0", "swc-hsas-formplugin"));
            // 任务结束后移除任务id参数
            TaskRecordHelper.delTask(this.getTaskId(), this.getJobFormInfo(), null);
            return;
        }

        this.showProgressForm(this.getMainView());
    }

    @Override
    public void itemClick(ItemClickEventArgs e) {
    }

    @Override
    public boolean release() {
        // Always true, so the task may be released whether it is running or has ended.
        return true;
    }

    private void showProgressForm(IFormView view) {
        boolean isExists = this.isExistProgressForm();
        // Only one progress page is opened; repeat clicks while it exists do nothing.
        if (isExists) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_prorationprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Unlike the calculation task, this region is not keyed per record, so only the task id in
        // the key tells tasks apart.
        ISWCAppCache appCache = SWCAppCache.get("SWC_CAL");
        Map<String, Object> param = appCache.get(MessageFormat.format("handle_param_{0}", this.getTaskId()), Map.class);
        // When the parameters have expired, the task record is deleted too, which CalTaskClick
        // does not do in the same case.
        if (param == null) {
            this.getMainView().showMessage(ResManager.loadKDString("任务信息已过期，请重试", "ProrationTaskClick_1", "swc-hsas-formplugin"));
            // 任务信息失效后移除任务id参数
            TaskRecordHelper.delTask(this.getTaskId(), this.getJobFormInfo(), null);
            return;
        }

        Long calTaskId = (Long) param.get("calTaskId");
        showParameter.setCustomParam("calTaskId", calTaskId);
        // Only these two values are taken from the cached map; any other entries are ignored.
        showParameter.setCustomParam("prorationCount", param.get("prorationCount"));

        showParameter.setCustomParam("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());

        // 将调度信息放到task页面中
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.setCustomParam("sch_clientjobinfo", jobInfoStr);

        showParameter.setCustomParam("sch_taskid", this.getTaskId());
        // The page gets the job form info's close callback, so closing it goes to the same handler
        // as the job form.
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);

        // 将控件的相关状态更新通知到客户端
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }
}
