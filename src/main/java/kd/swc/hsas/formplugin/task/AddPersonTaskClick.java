/*
 * Handles clicks on the add-person scheduler task. While the task runs, a click opens a modal
 * progress page seeded with the job parameters. Once it has ended, the click deletes the task
 * record and, if the job parameter showProrationListPage is "1", opens a modal proration check
 * page for the salary files listed in the cache entry that AddPersonTask polls. release lets the
 * task go only after it has ended.
 */
package kd.swc.hsas.formplugin.task;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;
import kd.bos.util.JSONUtils;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AddPersonTaskClick extends AbstractTaskClick {

    private final static Log logger = LogFactory.getLog(AddPersonTaskClick.class);

    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        if (taskInfo.isTaskEnd()) {
            // 移除任务id参数
            TaskRecordHelper.delTask(this.getTaskId(), this.getJobFormInfo(), null);
            Map<String, Object> originParam = this.getJobFormInfo().getParams();
            // This id is also the suffix of the progress cache key, so the key format here must
            // stay identical to the one in AddPersonTask.
            Long calTaskId = (Long) originParam.get("taskId");
            // 需要展示分段列表时打开分段核对页面
            if (SWCStringUtils.equals((String)originParam.get("showProrationListPage"), "1")) {
                CalPersonAddProgressInfo addPersonProgressInfo = SWCAppCache.get("hsas").get(String.format("cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
                // If the cache entry has expired or been removed, or no calculation records match,
                // nothing is opened; the task record has already been deleted above.
                if (addPersonProgressInfo == null) {
                    return;
                }
                List<Long> fileIdList = addPersonProgressInfo.getFileIds();
                // 查询对应的核算记录
                DynamicObject[] records = HandleProrationHelper.queryCalTableIdList(calTaskId, fileIdList);
                if (records == null || records.length == 0) {
                    return;
                }
                // Each matching record contributes its "id" value, in the order the query returned
                // them.
                List<Long> calTableIdList = Arrays.asList(records).stream().map(record -> record.getLong("id")).collect(Collectors.toList());

                String calTaskStartDate = (String) originParam.get("startDate");
                String calTaskEndDate = (String) originParam.get("endDate");

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hsas_checkprorationtask");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("calTaskId", calTaskId);
                // If serialization fails, the error is only logged and the page still opens
                // without salaryFileIdSet or calTableListStr. The HashSet drops duplicate file
                // ids.
                try {
                    showParameter.setCustomParam("salaryFileIdSet", JSONUtils.toString(new HashSet(fileIdList)));

                    showParameter.setCustomParam("calTableListStr", JSONUtils.toString(calTableIdList));
                } catch (IOException ex) {
                    logger.error(ex);
                }

                // The job passes plain dates; these time suffixes widen the range to cover the
                // whole first and last day.
                showParameter.setCustomParam("startDate", calTaskStartDate + " 00:00:00");
                showParameter.setCustomParam("endDate", calTaskEndDate + " 23:59:59");
                showParameter.setCustomParam("isAllFlag", Boolean.TRUE);
                showParameter.setCustomParam("isOperable", Boolean.TRUE);

                IFormView view = this.getMainView();
                view.showForm(showParameter);
                // 将控件的相关状态更新通知到客户端
                view.sendFormAction(this.getMainView());
            }

        } else { // 任务未完成，显示进度页面
            this.showProgressForm();
        }
    }

    @Override
    public void itemClick(ItemClickEventArgs e) {

    }

    @Override
    public boolean release() {
        // Returns true only when the scheduler reports the task ended, so a running add-person
        // task is not released.
        TaskInfo taskInfo = this.queryTask();
        if (taskInfo.isTaskEnd()) {
            return true;
        }
        return false;
    }

    /**
     * 进度条显示页面
     */
    public void showProgressForm() {

        // 如果已经存在进度页面则不重新创建
        boolean isExists = this.isExistProgressForm();
        // A further click while a progress page is already open does nothing.
        if (isExists) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_addpersonprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 将调度信息放到task页面中
        showParameter.setCustomParams(this.getJobFormInfo().getParams());
        // 将ServiceAppId和taskId也设置进去
        showParameter.setCustomParam("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        showParameter.setCustomParam("sch_taskid", this.getTaskId());
        showParameter.setCustomParam("openByProgressBall", "1");

        IFormView view = this.getMainView();
        view.showForm(showParameter);
        // 将控件的相关状态更新通知到客户端
        view.sendFormAction(this.getMainView());

        this.setProgressPageId(showParameter.getPageId());
    }
}
