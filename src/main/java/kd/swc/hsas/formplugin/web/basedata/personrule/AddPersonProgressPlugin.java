/*
 * Shows the progress of adding calculation persons to a task, and optionally of the proration step
 * that follows, by polling a progress record in the "hsas" app cache keyed
 * "cache_addperson_key_<taskId>". The form registers itself as listener on the add bar, and on the
 * proration bar when the custom param showProrationbar is "1", then starts the bars after binding.
 * Each progress tick is routed by bar key to a query method that copies counters, status text and
 * elapsed time into that bar's labels. A bar stops when its entry is missing or its status reaches
 * 2. On close the form either hands an unfinished run to a background progress-ball job or opens
 * proration follow-up, and passes a return value to the parent.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.formplugin.task.AddPersonTask;
import kd.swc.hsas.formplugin.task.AddPersonTaskClick;
import kd.swc.hsas.formplugin.web.cal.HSASCalTableList;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public class AddPersonProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private final static Log logger = LogFactory.getLog(AddPersonProgressPlugin.class);
    /**
     * Keys of the two progress bars, the proration panel hidden when only the add bar is used, and
     * the minimise and OK buttons that stopProgress swaps.
     */
    private final static String ADDPROGRESSBARAP = "addprogressbarap";
    private final static String PRORATEPROGRESSBARAP = "prorateprogressbarap";
    private final static String PRORATIONFLEXPANELAP = "prorationflexpanelap";
    private static final String KEY_BTNMIN = "btn_min";
    private static final String KEY_BTNOK = "btn_ok";

    @Override
    public void initialize() {
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        progressBar.addProgressListener(this);
        // The proration bar only gets a listener under the same condition afterBindData uses to
        // start it, so a started bar always reports back here.
        if (SWCStringUtils.equals("1", (String)this.getView().getFormShowParameter().getCustomParam("showProrationbar"))) {
            ProgressBar proprationProgressBar = this.getControl(PRORATEPROGRESSBARAP);
            proprationProgressBar.addProgressListener(this);
        }


    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar = this.getControl(ADDPROGRESSBARAP);
        progressBar.start();
        if (SWCStringUtils.equals("1", (String)this.getView().getFormShowParameter().getCustomParam("showProrationbar"))) {
            ProgressBar proprationProgressBar = this.getControl(PRORATEPROGRESSBARAP);
            proprationProgressBar.start();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{PRORATIONFLEXPANELAP});
        }
        // OK stays hidden until stopProgress reveals it when a bar finishes.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_BTNOK});
    }


    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control)progressEvent.getSource();
        String progressKey = control.getKey();
        // Both bars share this listener, so the source control's key decides which counter set and
        // which labels are used.
        if (StringUtils.equals(progressKey, ADDPROGRESSBARAP)) {
            queryAndSetAddProgressDetails(progressEvent);
        } else if (StringUtils.equals(progressKey, PRORATEPROGRESSBARAP)) {
            queryAndSetProrationProgressDetails(progressEvent);
        }
    }

    private void queryAndSetProrationProgressDetails(ProgressEvent progressEvent) {
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        // The cfg list writes this same key, with status 0 and a start time, before it dispatches
        // the add job.
        CalPersonAddProgressInfo progress = (CalPersonAddProgressInfo)SWCAppCache.get("hsas").get(String.format("cache_addperson_key_%s", taskId), CalPersonAddProgressInfo.class);
        // A missing cache entry ends polling without touching any labels.
        if (progress == null) {
            this.stopProgress(progressEvent);
            return;
        }
        int status = progress.getStatus();
        int total = progress.getProrationTotal();
        int finishCount = progress.getProrationFinish();
        int remain = progress.getProrationRemain();
        int fail = progress.getProrationFail();
        int success = progress.getProrationSuccess();
        Date startDate = progress.getStartDate();
        Html html = (Html)this.getView().getControl("htmlap_prorate_status");
        Label successCountLabel = (Label)this.getView().getControl("proratesuccesscount");
        Label failCountLabel = (Label)this.getView().getControl("proratefailcount");
        Label todoCountLabel = (Label)this.getView().getControl("proratetodocount");
        Label consumeTimeLabel = (Label)this.getView().getControl("prorateconsumetime");
        this.setValueToProgressPage(progressEvent, status, total, finishCount, remain, fail, success, startDate, html, successCountLabel, failCountLabel, todoCountLabel, consumeTimeLabel);
        // Status 2 marks the run as finished. The proration bar only stops here and opens no
        // result dialog.
        if (status == 2) {
            this.stopProgress(progressEvent);
        }
    }

    private void queryAndSetAddProgressDetails(ProgressEvent progressEvent) {
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        CalPersonAddProgressInfo progress = (CalPersonAddProgressInfo)SWCAppCache.get("hsas").get(String.format("cache_addperson_key_%s", taskId), CalPersonAddProgressInfo.class);
        if (progress == null) {
            this.stopProgress(progressEvent);
            return;
        }
        int status = progress.getStatus();
        int total = progress.getTotal();
        int finishCount = progress.getFinish();
        int remain = progress.getRemain();
        int fail = progress.getFail();
        int success = progress.getSuccess();
        Date startDate = progress.getStartDate();
        Html html = (Html)this.getView().getControl("htmlap_add_status");
        Label successCountLabel = (Label)this.getView().getControl("addsuccesscount");
        Label failCountLabel = (Label)this.getView().getControl("addfailcount");
        Label todoCountLabel = (Label)this.getView().getControl("addtodocount");
        Label consumeTimeLabel = (Label)this.getView().getControl("addconsumetime");
        this.setValueToProgressPage(progressEvent, status, total, finishCount, remain, fail, success, startDate, html, successCountLabel, failCountLabel, todoCountLabel, consumeTimeLabel);
        if (status == 2) {
            this.stopProgress(progressEvent);
            this.openAddResult(progress);
        }
    }

    /**
     * Only the bar that raised the event is stopped, so the other bar keeps polling on its own.
     */
    private void stopProgress(ProgressEvent progressEvent) {
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_BTNMIN});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_BTNOK});
        ProgressBar bar = (ProgressBar)progressEvent.getSource();
        bar.stop();
    }

    /**
     * Renders one tick: the status HTML, the success, fail and to-do counts, the elapsed time and
     * the bar percentage.
     */
    private void setValueToProgressPage(ProgressEvent progressEvent, int status, int total, int finishCount, int remain, int fail, int success, Date startDate, Html html, Label successCountLabel, Label failCountLabel, Label todoCountLabel, Label consumeTimeLabel) {
        StringBuilder stringBuilder = new StringBuilder();
        int percentage = 0;
        // A run counts as finished when status is 2, or when remain is 0 after at least one item
        // has finished. Otherwise, status 1 shows "in progress" and status 0 returns before any
        // label or percentage is set. Any other status falls through with empty HTML.
        if (status != 2 && (remain != 0 || finishCount == 0)) {
            if (status == 1) {
                stringBuilder.append("<div><span style='font-size:12px;color:#007fff'>");
                stringBuilder.append(ResManager.loadKDString("进行中", "ProrationProgressPlugin_1", "swc-hsas-formplugin", new Object[0]));
            } else if (status == 0) {
                return;
            }
        } else {
            percentage = 100;
            stringBuilder.append("<div><span style='font-size:12px;color:#007fff'>");
            stringBuilder.append(ResManager.loadKDString("已完成", "ProrationProgressPlugin_4", "swc-hsas-formplugin", new Object[0]));
        }

        // With a positive total, this overrides the 100 set above using rounding mode 1 (down).
        // For example, 7 finished of 9 gives 0.77, which becomes 77, so even a finished run shows
        // below 100 when finish is less than total. With total 0, the value stays 100 when
        // finished and 0 otherwise.
        if (total > 0) {
            percentage = (new BigDecimal(String.valueOf(finishCount))).divide(new BigDecimal(String.valueOf(total)), 2, 1).multiply(new BigDecimal("100")).intValue();
        }

        successCountLabel.setText(String.valueOf(success));
        failCountLabel.setText(String.valueOf(fail));
        todoCountLabel.setText(String.valueOf(remain));
        progressEvent.setProgress(percentage);
        // startDate must be non-null here, because getCostTime dereferences it.
        consumeTimeLabel.setText(this.getCostTime(startDate));
        html.setConent(stringBuilder.toString());
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // "refresh" is the default return value, and the branches below may replace it.
        this.getView().setReturnData("refresh");
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        String name = (String)this.getView().getFormShowParameter().getCustomParam("name");
        CalPersonAddProgressInfo progress = (CalPersonAddProgressInfo)SWCAppCache.get("hsas").get(String.format("cache_addperson_key_%s", taskId), CalPersonAddProgressInfo.class);
        if (progress != null) {
            int status = progress.getStatus();
            // An unfinished run that was not opened for a scheduled task (sch_taskid empty) is
            // handed to a progress-ball job, and the parent is asked to lock its calc-table
            // buttons.
            if (status != 2 && SWCObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("sch_taskid"))) {
                this.openProgressBall(taskId, name);
                this.getView().setReturnData("lockCalTableListButton");
            } else if (status == 2 && SWCStringUtils.equals((String)this.getView().getFormShowParameter().getCustomParam("showProrationListPage"), "1")) {
                if (!SWCStringUtils.equals((String)this.getView().getFormShowParameter().getCustomParam("openByProgressBall"), "1") && !SWCStringUtils.equals((String)this.getView().getFormShowParameter().getCustomParam("isUseRule"), "1")) {
                    this.getView().setReturnData("openConfirmProrationPage");
                } else {
                    this.openProrationList(progress);
                }
            }
        }
        // Whichever return value was set last is the one forwarded to the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    private void openAddResult(CalPersonAddProgressInfo progress) {
        int total = progress.getTotal();
        List<String> failList = progress.getFailList();
        // Without a fail list, no result summary is shown.
        if (failList == null) {
            return;
        }
        // The summary message is filled from total, success and fail counts, and the fail list
        // goes into the operation-result form.
        String message = String.format(ResManager.loadKDString("共添加%d个核算人员，%d个添加成功，%d个添加失败", "CalPersonF7List_5", "swc-hsas-formplugin", new Object[0]), total, progress.getSuccess(), progress.getFail());
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(ResManager.loadKDString("添加核算人员", "CalPersonF7List_6", "swc-hsas-formplugin", new Object[0]), message, failList);
        this.getView().showForm(parameters);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Dispatches a realtime job running AddPersonTask with this taskId, so polling continues
     * outside this form. The job form carries all of this form's custom params. Its close callback
     * goes to HSASCalTableList ("addCalPersonProgressBallClosed") and clicks go to
     * AddPersonTaskClick. The job is shown on the main view and recorded with type "4".
     */
    private void openProgressBall(Long taskId, String name) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(String.format(ResManager.loadKDString("按规则添加人员悬浮球任务(%s)", "AddPersonProgressPlugin_2", "swc-hsas-formplugin", new Object[0]), name));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setTaskClassname(AddPersonTask.class.getName());
        Map<String, Object> params = new HashMap(16);
        params.put("taskId", taskId);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(this.getView().getParentView().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        jobFormInfo.getParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        jobFormInfo.setCloseCallBack(new CloseCallBack(HSASCalTableList.class.getName(), "addCalPersonProgressBallClosed"));
        jobFormInfo.setClickClassName(AddPersonTaskClick.class.getName());
        String platformTaskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        TaskRecordHelper.showTask(this.getView(), jobFormInfo, platformTaskId, this.getView().getMainView().getPageId());
        TaskRecordHelper.saveTaskRecordData(RequestContext.get().getUserId(), taskId, jobFormInfo, "4");
    }

    private void openProrationList(CalPersonAddProgressInfo progress) {
        List<Long> fileIdList = progress.getFileIds();
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        // If no calc tables match the task and file ids, nothing is opened.
        DynamicObject[] calTables = HandleProrationHelper.queryCalTableIdList(calTaskId, fileIdList);
        if (calTables == null || calTables.length == 0) {
            return;
        }
        List<Long> calTableIdList = (List)Arrays.asList(calTables).stream().map((calTable) -> {
            return calTable.getLong("id");
        }).collect(Collectors.toList());
        String calTaskStartDate = (String)this.getView().getFormShowParameter().getCustomParam("startDate");
        String calTaskEndDate = (String)this.getView().getFormShowParameter().getCustomParam("endDate");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_checkprorationtask");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "checkProration"));
        showParameter.setCustomParam("calTaskId", calTaskId);

        try {
            // The HashSet drops duplicate file ids before serialisation. If either conversion
            // throws IOException, the exception is only logged and that param stays unset.
            showParameter.setCustomParam("salaryFileIdSet", JSONUtils.toString(new HashSet(fileIdList)));
            showParameter.setCustomParam("calTableListStr", JSONUtils.toString(calTableIdList));
        } catch (IOException ex) {
            logger.error(ex);
        }

        // The task's plain dates are widened to whole-day bounds, for example the start becomes
        // "<date> 00:00:00" and the end "<date> 23:59:59".
        showParameter.setCustomParam("startDate", calTaskStartDate + " 00:00:00");
        showParameter.setCustomParam("endDate", calTaskEndDate + " 23:59:59");
        showParameter.setCustomParam("isAllFlag", true);
        showParameter.setCustomParam("isOperable", true);
        // The check form is shown from the parent view as a modal, with its close callback
        // ("checkProration") pointing at this plugin.
        this.getView().getParentView().showForm(showParameter);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    private String getCostTime(Date startDate) {
        Date endtime = new Date();
        long between = endtime.getTime() - startDate.getTime();
        // elapsed milliseconds rendered as a UTC clock time
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // For example, 3,725,000 ms formats as "01:02:05". Because HH is the hour of day, spans of
        // 24 hours or more wrap back to 00.
        String hms = formatter.format(between);
        return hms;
    }
}
