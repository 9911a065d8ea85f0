/*
 * Handles clicks on the calculation scheduler task. An ended task gets a message and its task
 * record deleted. A running task opens a modal calculation progress page built from the
 * calInfo_<taskId> map in the SWC_CAL_<calRecordId> cache region, together with the serialized job
 * form info, the task id and the job's close callback.
 */
package kd.swc.hsas.formplugin.task;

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

/**
 * Description: 核算任务点击
 */
public class CalTaskClick extends AbstractTaskClick {
    /**
     * This is the same key pattern that CalTask removes from its region when its polling ends.
     */
    private static final String CAL_INFO = "calInfo_%s";

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        if (taskInfo.isTaskEnd()) {
            this.getMainView().showMessage(ResManager.loadKDString("任务已经结束，可进入核算任务查看计算结果", "CalTaskClick_1", "swc-hsas-formplugin"));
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
        // Always true, so the task can be released whether or not it has ended.
        return true;
    }

    /**
     * 进度条显示页面
     */
    private void showProgressForm(IFormView view) {
        boolean isExists = this.isExistProgressForm();
        if (isExists) {
            return;
        }

        // calRecordId comes from the job info's own parameters and selects the cache region, so it
        // must match the record id that CalTask used for its region.
        Long calRecordId = (Long) this.getJobFormInfo().getJobInfo().getParams().get("calRecordId");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));
        Map<String, Object> param = appCache.get(String.format(CAL_INFO, this.getTaskId()), Map.class);
        // When the map is missing only a message is shown; unlike ProrationTaskClick, the task
        // record is kept.
        if (param == null) {
            this.getMainView().showMessage(ResManager.loadKDString("任务信息已过期，请重试", "CalTaskClick_0", "swc-hsas-formplugin"));
            return;
        }

        Long calTaskId = (Long)param.get("calTaskId");
        // Every cached entry becomes a custom parameter; the explicit ones set below overwrite any
        // cached key with the same name.
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            showParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());

        // 将调度信息放到task页面中
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.setCustomParam("sch_clientjobinfo", jobInfoStr);

        showParameter.setCustomParam("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);

        // 将控件的相关状态更新通知到客户端
        this.getMainView().sendFormAction(view);
        this.setProgressPageId(showParameter.getPageId());
    }
}
