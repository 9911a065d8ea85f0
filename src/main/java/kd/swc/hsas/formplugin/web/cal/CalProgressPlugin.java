/*
 * Drives a payroll-calculation progress dialog with two progress bars, one for calculation and one
 * for saving results, which the platform polls through onProgress once afterBindData starts them.
 * Each poll reads counts that the calculation writes into an app cache keyed by the calculation
 * record id, turns them into a percent and status text, and fills the labels and HTML panels.
 * Cancelling goes through a confirm box, then sets a cancel flag in that cache and, in one new
 * transaction, restores task-file states, marks the record interrupted and saves a cancel
 * operation row; a page-cache flag then makes both bars stop. Closing the dialog hands an
 * unfinished run to a scheduled background job, reusing one cached for the record or dispatching a
 * new one.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 薪资核算进度条面板
 *
 */
public class CalProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(CalProgressPlugin.class);
    /**
     * 终止核算
     */
    private static final String CANCELCAL = "cancelcal";

    /**
     * 核算结果保存进度条标识
     */
    private static final String SAVEPROGRESSBARAP = "saveprogressbarap";
    /**
     * 核算进度条标识
     */
    private static final String CALPROGRESSBARAP = "calprogressbarap";

    /**
     * 查看历史操作情况
     */
    private static final String VIEWHIS = "donothing_viewhis";

    /**
     * 确定按钮
     */
    private static final String OK = "donothing_ok";
    
    /**
     * 小窗按钮
     */
    private static final String MINISIZE = "donothing_minisize";
    
    /**
     * 权限
     */
    private static final String PERMITEMID = "0SWBXI04K+PJ";
    
    /**
     * 核算任务档
     */
    private static final String HSAS_CALTABLELIST = "hsas_caltablelist";

    /**
     * The task-file calstate value that the queries here treat as still calculating: cancelCal
     * restores only rows still in this state, and toBackground counts such rows to decide whether
     * the run is over.
     */
    private static final String CALSTATE_CALING = "5";

    /**
     * Operation type written on the operation row that cancelCal saves.
     */
    private static final String OPERATIONTYPE_CANCEL = "7";

    /**
     * Key format for the task record id that dispatchTask stores under the calculation record id;
     * toBackground reads it back when the run was cancelled.
     */
    private static final String TASK_RECORD = "task_record_%s";

    /**
     * Key format, filled with the scheduler task id, under which dispatchTask stores a copy of the
     * form's custom parameters plus calTimes and calTaskName.
     */
    private static final String CAL_INFO = "calInfo_%s";

    /**
     * Registers this plugin as the listener on both bars, so every poll of either bar reaches
     * onProgress; polling itself only begins once afterBindData starts the bars.
     */
    @Override
    public void initialize() {
        super.initialize();
        ProgressBar saveProgressBar = this.getControl(SAVEPROGRESSBARAP);
        ProgressBar calProgressBar = this.getControl(CALPROGRESSBARAP);
        saveProgressBar.addProgressListener(this);
        calProgressBar.addProgressListener(this);
    }
    
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
        // calCount must be present as a custom parameter, because the cast to int unboxes it. The
        // run number shown is not taken from the parameters; it is counted from the stored
        // calculation records of the task.
        int calCount = (int) parameter.getCustomParam("calCount");
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        int calTimes = this.countCalTimes(calTaskId);
        logger.info(String.format("calTimes = %s , calCount = %s", calTimes, calCount));
        this.setCalInfo(calCount,calTimes);
        ProgressBar saveprogress = this.getControl(SAVEPROGRESSBARAP);
        ProgressBar calprogress = this.getControl(CALPROGRESSBARAP);
        // The bars are started only after the header text is set; from here on onProgress runs for
        // each bar on every poll.
        saveprogress.start();
        calprogress.start();
	}

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Cancel is not carried out here. This only opens a confirm box whose callback id is
        // CANCELCAL, so the work happens in confirmCallBack after the user answers.
        if (SWCStringUtils.equals(args.getOperateKey(), CANCELCAL)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CANCELCAL, this);
            // Relabels the box buttons: the Cancel result keeps a cancel label and the Yes result
            // gets the continue label, which is the one confirmCallBack acts on.
            Map<Integer, String> btnNameMap = new HashMap<Integer, String>();
            btnNameMap.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "CalProgressPlugin_6", "swc-hsas-formplugin"));
            btnNameMap.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("继续", "CalProgressPlugin_7", "swc-hsas-formplugin"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;

            String msg = ResManager.loadKDString("未计算成功的核算记录将会终止计算，确定继续吗？", "CalProgressPlugin_5",
                    "swc-hsas-formplugin");
            String changeDesc = ResManager.loadKDString("操作确认", "CalProgressPlugin_8", "swc-hsas-formplugin");
            this.getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Default, confirmCallBacks, btnNameMap);

        } else if (SWCStringUtils.equals(args.getOperateKey(), OK)) {
            // OK closes the dialog and, when the parent view has a refresh button, clicks it and
            // sends the action to the parent so that its list reloads.
            getView().close();
            if (getView().getParentView() != null) {
                Button btnRefresh = (Button) getView().getParentView().getControl("refresh");
                if (btnRefresh != null) {
                    btnRefresh.click();
                    getView().sendFormAction(getView().getParentView());
                }
            }
        }else if (SWCStringUtils.equals(args.getOperateKey(), MINISIZE)) {
            // Minimise only closes the dialog and does not refresh the parent.
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        // Only the Yes result for the cancel confirm leads to cancelCal; any other button or
        // callback id does nothing.
        if (SWCStringUtils.equals(CANCELCAL, callBackId) && MessageBoxResult.Yes.equals(result)) {
            cancelCal();
        }
    }
    
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// View-history is gated by a permission check; without permission the operation is
		// cancelled with a no-permission notice and the dialog stays open.
		if (SWCStringUtils.equals(operate.getOperateKey(), VIEWHIS)) {
            if(!checkIsHasButtonPerssion(operate)) {
                this.getView().showErrorNotification(
                        SWCPermissionServiceHelper.getNoPermTips(operate.getOperateName().getLocaleValue()));
                args.setCancel(true);
                return;
            }
            else {
                // With permission the dialog closes, the parent is refreshed in the same way as
                // for OK, and the record list is then opened in the parent.
                getView().close();
                if (getView().getParentView() != null) {
                    Button btnRefresh = (Button) getView().getParentView().getControl("refresh");
                    if (btnRefresh != null) {
                        btnRefresh.click();
                        getView().sendFormAction(getView().getParentView());
                    }
                }
                openReportList();
            }
		}
	}

    /**
     * <p>
     * 打开核算结果表列表
     * </p>
     */
    private void openReportList() {
        // Opens the calculation record list in a new main tab of the parent view, filtered to this
        // task and sorted by start time, newest first, with calRecordId passed on as a custom
        // parameter. It needs a parent view, since the list is shown from it. It ends with
        // toBackground, so a run that is still going keeps going as a background job.
        FormShowParameter parameter =getView().getFormShowParameter();
        Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calrecord");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("calRecordId", calRecordId);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filters.add(filter);
        show.setListFilterParameter(new ListFilterParameter(filters, "starttime desc"));
        getView().getParentView().showForm(show);
        getView().sendFormAction(getView().getParentView());
        this.toBackground();
    }

    /**
     * 终止核算
     */
    private void cancelCal() {
        // Reads what the calculation cached for this record: the task-file ids of the run and a
        // map of their states before calculation, keyed by the id as a string.
        FormShowParameter parameter = getView().getFormShowParameter();
        Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");

        // 记录取消标志，供后续判断是否有取消操作
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));
        // The cancel flag is set before any database write, and toBackground reads it when the
        // dialog goes away; it is removed again if the transaction fails.
        appCache.put(String.format("isCancel_%s", String.valueOf(calRecordId)), true);
        List<Long> calTableIdList = (List<Long>) appCache.get(String.format("cache_caltableIdList_key_%s", calRecordId),List.class);
        Map<String, String> calTableStatusMap = (Map<String, String>) appCache.get(String.format("cache_caltablestate_key_%s", calRecordId),Map.class);

        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        String userId = RequestContext.get().getUserId();

        // The record is loaded and changed in memory here but is written only inside the
        // transaction below.
        DynamicObject recordObj = calRecordHelper.queryOne(calRecordId);
        recordObj.set("calstatus", "2"); // 核算记录中断状态
        recordObj.set("modifytime", new Date());
        recordObj.set("modifier", userId);

        SWCDataServiceHelper calOperationHelper = new SWCDataServiceHelper("hsas_caloperation");
        // A new operation row records the cancel, with its start and end times both set to now and
        // the current user as creator and modifier.
        DynamicObject operationObj = calOperationHelper.generateEmptyDynamicObject();
        operationObj.set("record", calRecordId);
        operationObj.set("optype",OPERATIONTYPE_CANCEL);  // 取消核算
        operationObj.set("endtime", new Date());
        operationObj.set("starttime", new Date());
        operationObj.set("createtime", new Date());
        operationObj.set("modifytime", new Date());
        operationObj.set("creator", userId);
        operationObj.set("modifier", userId);

        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // Built before the transaction opens; it is null when no task-file ids were cached, and
        // the restore step is then skipped.
        DynamicObject[] calTableData = getCaltableData(calTaskId, calTableIdList, calTableStatusMap, calTableHelper);

        // All three writes share one new transaction, so a failure in any of them rolls back the
        // task-file restore, the record update and the operation row together.
        TXHandle txHandle = TX.requiresNew();
        try {
            //还原核算任务档的核算状态
            if (calTableData != null && calTableData.length > 0) {
                calTableHelper.update(calTableData);
            }

            //更新核算记录表
            calRecordHelper.updateOne(recordObj);

            //保存一条中断操作记录
            calOperationHelper.saveOne(operationObj);

        } catch (Exception e) {

            logger.error(e);
            // On failure the rollback is marked, the cancel flag is removed so the run is not
            // treated as cancelled, and the error is shown. Returning here leaves the page-cache
            // flag unset, so both bars keep polling.
            txHandle.markRollback();
            appCache.remove(String.format("isCancel_%s", String.valueOf(calRecordId)));
            getView().showErrorNotification(e.getMessage());
            return;
        } finally {
            // The handle is closed on both the success and the failure path.
            txHandle.close();
        }
        // The value false under this page-cache key is what onProgress hands to both detail
        // methods; it makes the bars stop and show the terminated text.
        getPageCache().put("cachekey_startpropgress", "false");
    }

    /**
     * 根据缓存取出的ID重新构造分批缓存后的 核算任务档集合 用于还原
     * @param calTaskId 核算任务档id
     * @param calTableIdList 核算任务档id集合
     * @param calTableStatusMap  核算任务档状态缓存
     * @param calTableHelper 核算任务档数据服务
     * @return 批量还原的核算任务档
     */
    private DynamicObject[] getCaltableData(Long calTaskId, List<Long> calTableIdList,
            Map<String, String> calTableStatusMap, SWCDataServiceHelper calTableHelper) {
        // With no cached ids nothing is restored and null is returned.
        if (calTableIdList == null || calTableIdList.size() == 0) {
            return null;
        }
        // Matches rows whose id or calmainid is in the cached list, and of those only rows of this
        // task that are still calculating, so rows that already finished keep the state they
        // reached.
        QFilter IdQFilter = new QFilter("id", "in", calTableIdList);
        IdQFilter.or("calmainid", "in", calTableIdList);
        QFilter calTaskQFilter = new QFilter("caltask", "=", calTaskId);
        QFilter calStateQFilter = new QFilter("calstate", "=", CALSTATE_CALING);//正在计算
        // Only id and calstate are loaded, and calstate is the only field changed below.
        String fields = "id,calstate";
        DynamicObject[] calTableData = calTableHelper.query(fields,
                new QFilter[] { IdQFilter, calTaskQFilter, calStateQFilter });

        //构造需要还原的核算任务档
        String OldCalState = null;
        // Each row takes its pre-calculation state from the map, looked up by its primary key as a
        // string, and falls back to the not-calculated code when there is no entry. For example, a
        // row listed in the map returns to its cached state, while a row matched only through
        // calmainid and absent from the map becomes not calculated.
        for (DynamicObject calTable : calTableData) {

            OldCalState = calTableStatusMap.get(String.valueOf(calTable.getPkValue()));

            if (OldCalState != null) {
                // 还原成核算前的状态
                calTable.set("calstate", OldCalState);
            } else {
                // 还原成未核算
                calTable.set("calstate", CalStateEnum.UNCAL.getCode());
            }
        }

        return calTableData;
    }


    /**
     * 
     * <p>获取核算耗时</p>
     * @param startTime 开始时间
     * @return 耗时
     */
    private String getCalTime(String startTime) {

        // Returns the time elapsed from the start string, in the pattern yyyy-MM-dd HH:mm:ss, up
        // to now, as hh:mm:ss with each part padded to two digits. Hours are not wrapped at 24. If
        // the string does not parse, the start is taken as now, which gives 00:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(startTime);
        } catch (ParseException e) {
            logger.error("parse date error");
            date = new Date();
        }
        Date endtime = new Date();
        long between = (endtime.getTime() - date.getTime());
        // For example, 3,725,000 ms gives hour 1, then min 62 - 60 = 2, then s 3725 - 3600 - 120 =
        // 5, shown as 01:02:05.
        long hour = between / (1000 * 60 * 60);
        long min = between / (1000 * 60) - hour * 60;
        long s = between / (1000) - hour * 60 * 60 - min * 60;
        return (hour < 10 ? "0" + hour:hour) + ":" 
                + (min < 10 ? "0" + min:min) + ":" 
                + (s < 10 ? "0" + s:s );
    }

    /**
     * 
     * <p>系统触发，显示进度条进度详情</p>
     * @param evt
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        // Read on every poll; cancelCal sets it to false after a successful cancel.
        String startProgress = getPageCache().get("cachekey_startpropgress");

        Control control = (Control) evt.getSource();
        String progressKey = control.getKey();
        // Dispatches on the source control's key, so each bar has its own detail method and events
        // from any other control are ignored.
        if (StringUtils.equals(progressKey, CALPROGRESSBARAP)) {
            queryAndSetCalProgressDetails(evt, startProgress);
        } else if (StringUtils.equals(progressKey, SAVEPROGRESSBARAP)) {
            queryAndSetSaveProgressDetails(evt, startProgress);
        }
    }

    /**
     * 
     * <p>显示保存进度条详情</p>
     * @param evt 进度条事件
     * @param startProgress 是否开启进度条标识
     */
    private void queryAndSetSaveProgressDetails(ProgressEvent evt, String startProgress) {
        // Save progress comes from a single map in the record's app cache, holding sucesscount and
        // failcount; until that map exists, both count as zero.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String startTiem = (String) parameter.getCustomParam("starttime");
        Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        Integer calCount = (Integer) parameter.getCustomParam("calCount");
        String calTaskName = (String)parameter.getCustomParam("calTaskName");

        //核算耗时
        Label saveConsumeTimeLabel = this.getView().getControl("saveconsumetime");
        saveConsumeTimeLabel.setText(this.getCalTime(startTiem));

        // 核算结果成功个数，失败个数，待办个数
        Label saveSuccLabel = this.getView().getControl("savesucccount");
        Label saveFailLabel = this.getView().getControl("savefailcount");
        Label savePendingLabel = this.getView().getControl("savetodocount");

        //保存进度条控件
        Html savehtml = this.getView().getControl("htmlap_savestatus");

        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));
        Map<String, Integer> saveProgressMap = (Map<String, Integer>) appCache.get(
                String.format("calrecord_progress_%s", calRecordId), Map.class);
        Integer saveSucesscount = 0;
        Integer saveFailcount = 0;
        if (null != saveProgressMap && saveProgressMap.size() > 0) {
            saveSucesscount = saveProgressMap.get("sucesscount");
            saveFailcount = saveProgressMap.get("failcount");
        }
        // Pending is what is left of calCount; for example 100 in total, 60 saved and 5 failed
        // gives 35.
        Integer savePendingCount = calCount - saveSucesscount - saveFailcount;
        //结果保存进度条百分比
        int saveProgressPercent = this.setProgress(evt, calCount, saveSucesscount, saveFailcount,
                savehtml);

        // 设置结果保存详情
        saveSuccLabel.setText(String.valueOf(saveSucesscount));
        saveFailLabel.setText(String.valueOf(saveFailcount));
        savePendingLabel.setText(String.valueOf(savePendingCount));

        //当保存进度条达到100隐藏终止计算按钮
        if (!StringUtils.equals("false", startProgress)) {
            if (saveProgressPercent == 100) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "btn_cancelcal" });
                this.getView().setVisible(Boolean.TRUE, new String[] { "calresult_flexpanelap" });
                setCalResultDetail(calTaskId, calCount, calTaskName, saveSucesscount, saveFailcount, saveProgressPercent);
            }
        } else {
            // After a cancel, the save bar stops, the cancel button is hidden, the status HTML is
            // overwritten with the terminated text in place of what setProgress just wrote, and
            // the summary is filled with the counts reached so far.
            ProgressBar saveprogress = this.getControl("saveprogressbarap");
            saveprogress.stop();
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_cancelcal" });

            StringBuilder calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#b2b2b2'>");
            calText.append(ResManager.loadKDString("已终止", "CalProgressPlugin_4", "swc-hsas-formplugin"));
            calText.append("</span></div>");
            Html saveHtml = this.getView().getControl("htmlap_savestatus");
            saveHtml.setConent(calText.toString());
            setCalResultDetail(calTaskId, calCount, calTaskName, saveSucesscount, saveFailcount, saveProgressPercent);
        }
    }

    /**
     * 
     * <p>获取缓存分批计算的核算数量</p>
     * @param evt 进度条事件
     * @param startProgress 是否开启进度条标识
     */
    private void queryAndSetCalProgressDetails(ProgressEvent evt, String startProgress) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String startTiem = (String) parameter.getCustomParam("starttime");
        Long calRecordId = (Long) parameter.getCustomParam("calRecordId");
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        Integer calCount = (Integer) parameter.getCustomParam("calCount");
        // Uses the same per-record app cache as the save bar, but sums the counts of the separate
        // calculation batches.
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));

        // 核算耗时
        Label calConsumeTimeLabel = this.getView().getControl("calconsumetime");
        calConsumeTimeLabel.setText(this.getCalTime(startTiem));
        
        // The run's parameters are cached under taskId_recordId, and their calBatchIdList names
        // the batches to sum; this map and its list have to be in the cache when polling begins.
        String key = String.format("%s_%s", calTaskId, calRecordId);
        Map<String, Object> calParamsMap = (Map<String, Object>) appCache.get(key, Map.class);
        List<String> calBatchIdList = (List<String>) calParamsMap.get("calBatchIdList");
        
        // 核算结果成功个数，失败个数
        Integer calSuccess = 0;
        Integer calFail = 0;
        Map<String, Integer> progressMap = null;
        // Each batch keeps its own progress entry, and batches without one yet add nothing. For
        // example, batches at 40 successes and 2 failures and at 30 and 1 give 70 successes and 3
        // failures.
        for (String batchId:calBatchIdList) {
            progressMap = (Map<String, Integer>) appCache.get(String.format("cal_process_%s", batchId), Map.class);
            if(progressMap != null && progressMap.size() > 0) {
                calSuccess = calSuccess + progressMap.get("cal_success_count");
                calFail = calFail + progressMap.get("cal_fail_count");
            }
        }

        // 核算结果成功个数，失败个数，待办个数
        Label calSuccLabel = this.getView().getControl("calsucccount");
        Label calFailLabel = this.getView().getControl("calfailcount");
        Label calPendingLabel = this.getView().getControl("caltodocount");

        // 核算进度条控件
        Html calhtml = this.getView().getControl("htmlap_calstatus");

        // The percent returned here is not used; unlike the save bar, the calculation bar never
        // hides the cancel button or shows the result panel.
        setProgress(evt, calCount, calSuccess, calFail, calhtml);

        Integer pendingCount = calCount - calSuccess - calFail;

        // 设置核算详情
        calSuccLabel.setText(String.valueOf(calSuccess));
        calFailLabel.setText(String.valueOf(calFail));
        calPendingLabel.setText(String.valueOf(pendingCount));
        // 取消
        if (StringUtils.equals("false", startProgress)) {
            //计算进度条停止
            ProgressBar calprogress = this.getControl("calprogressbarap");
            calprogress.stop();

            StringBuilder calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#b2b2b2'>");
            calText.append(ResManager.loadKDString("已终止", "CalProgressPlugin_4", "swc-hsas-formplugin"));
            calText.append("</span></div>");
            Html calHtml = this.getView().getControl("htmlap_calstatus");
            calHtml.setConent(calText.toString());

        }
    }

    /**
     * 设置核算结果详情
     * 
     * @param calTaskId
     *            核算任务档id
     * @param tatolCount
     *            总核算数量
     * @param calTaskName
     *            核算任务名称
     * @param saveSucesscount
     *            保存成功数量
     * @param saveFailcount
     *            保存失败数量
     * @param calProgressPercent
     *            核算进度百分比
     */
    private void setCalResultDetail(Long calTaskId, Integer tatolCount, String calTaskName, int saveSucesscount,
                                    int saveFailcount, int calProgressPercent) {
        HSASCalListHelper calListHelper = new HSASCalListHelper();
        // The period text comes from the task's payroll date, split on '-' after formatting, so
        // the formatted date must begin with the year and then the month. The run number printed
        // is the task's calcount field, not the value from countCalTimes.
        DynamicObject taskInfo = calListHelper.getTaskInfo(calTaskId);
        Date payRollDate = taskInfo.getDate("payrolldate");
        String payRollDateStr = SWCDateTimeUtils.formatDate(payRollDate);
        String year = payRollDateStr.split("-")[0];
        String month = payRollDateStr.split("-")[1];

        int calCount = taskInfo.getInt("calcount");
        // 发薪周期及核算次数
        String periodInfo = MessageFormat.format(
                ResManager.loadKDString("（{0}年{1}月第{2}次）", "CalProgressPlugin_11", "swc-hsas-formplugin"), year, month, calCount);
        // 核算结果汇总信息
        String msg = ResManager.loadKDString("共计算：{0}条核算记录，成功：{1}条，失败：{2}条 ，待处理：{3}条",
                "CalProgressPlugin_12", "swc-hsas-formplugin");

        // Each count is wrapped in a coloured span before it goes into the message pattern.
        // Pending is worked out here as total minus failures minus successes, for example 50 - 2 -
        // 45 = 3.
        String totalStr = new StringBuffer("<span style='font-size:12px ; color:#007fff'>").append(tatolCount)
                .append("</span>").toString();
        String saveSuccessStr = new StringBuffer("<span style='font-size:12px ; color:#5fbf00'>").append(
                saveSucesscount).append("</span>").toString();
        String saveFailStr = new StringBuffer("<span style='font-size:12px ; color:#ff7f00'>").append(saveFailcount)
                .append("</span>").toString();
        String pendingStr = new StringBuffer("<span style='font-size:12px ; color:#b2b2b2'>").append(
                tatolCount - saveFailcount - saveSucesscount).append("</span>").toString();
        String showMsg = MessageFormat.format(msg, totalStr, saveSuccessStr, saveFailStr, pendingStr);

        Html calResultHtml = this.getView().getControl("htmlap_calresult");

        StringBuilder resultText = new StringBuilder();
        resultText.append("<div style='margin-top:10px;'><span style='font-size:12px;'>");
        // The task name is HTML-escaped before it is placed in the markup.
        resultText.append(StringEscapeUtils.escapeHtml4(calTaskName));
        resultText.append(periodInfo);
        resultText.append('，');
        // Whether the run reads as done depends only on the percent passed in, with 100 or more
        // meaning done.
        if (calProgressPercent >= 100) {
            resultText.append(ResManager.loadKDString("已完成", "CalProgressPlugin_2", "swc-hsas-formplugin"));
        } else {
            resultText.append(ResManager.loadKDString("未完成", "CalProgressPlugin_1", "swc-hsas-formplugin"));
        }
        resultText.append("</span></div><div style='margin-top:10px;'>");
        resultText.append(showMsg);
        resultText.append("</div>");
        calResultHtml.setConent(resultText.toString());
    }

    /**
     * 
     * <p>设置进度条进度及提示文字</p>
     * @param evt 进度条事件
     * @param calCount 总核算个数
     * @param calSuccess 已成功数量
     * @param calFail 已失败数量
     * @param html 进度条html标签
     * @return 进度 百分比
     */
    private Integer setProgress(ProgressEvent evt, Integer calCount, Integer calSuccess, Integer calFail, Html html) {
        // Chooses the status text by percent: 0 or less is not started, 100 or more is done, and
        // anything in between is in progress. The same markup goes both to the event text and to
        // the given HTML control.
        StringBuilder calText = new StringBuilder();
        // 核算百分比
        Integer calProgressPercent = calProgress(calSuccess, calFail, calCount);

        // 设置核算进度条百分比及提示文字
        if (calProgressPercent <= 0) {
            calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#007fff'>");
            calText.append(ResManager.loadKDString("未开始", "CalProgressPlugin_0", "swc-hsas-formplugin"));
        } else if (calProgressPercent >= 100) {

            calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#5fbf00'>");
            calText.append(ResManager.loadKDString("已完成", "CalProgressPlugin_2", "swc-hsas-formplugin"));
        } else {
            calText = new StringBuilder();
            calText.append("<div><span style='font-size:12px;color:#007fff'>");
            calText.append(ResManager.loadKDString("进行中", "CalProgressPlugin_3", "swc-hsas-formplugin"));
        }
        calText.append("</span></div>");

        // The percent set on the event is what the bar displays.
        evt.setProgress(calProgressPercent);
        evt.setText(calText.toString());
        html.setConent(calText.toString());
        return calProgressPercent;
    }

    /**
     * 
     * <p>设置核算次数及本次核算数量</p>
     * @param calCount 本次核算数量
     * @param calTimes 总核算次数
     */
	private void setCalInfo(int calCount, int calTimes) {
		// Both resource patterns are filled with HTML fragments as arguments, so the markup wraps
		// the translated text: the first line shows this run's count and the second shows which
		// run this is. The opening div added here is closed by the tail fragment of the second
		// pattern. calTimes passes through MessageFormat as a number, so locale grouping applies,
		// as in 1,234.
		Html html = this.getView().getControl("caltimeshtmlap");
		String msg1 = ResManager.loadKDString("{0}本次计算数量：{1}条核算记录{2}", "CalProgressPlugin_9",
				"swc-hsas-formplugin");
		String headerStr1 = "<span style='font-size:12px;'>";
		String calCountStr = new StringBuffer("<span style='font-size:12px;color:#007fff'>").append(calCount)
				.append("</span>").toString();
		String tailStr1 = "</span><br>";
		String formatMsg1 = MessageFormat.format(msg1, headerStr1, calCountStr, tailStr1);
		
		String msg2 = ResManager.loadKDString("{0}（第{1}次计算）{2}", "CalProgressPlugin_10",
				"swc-hsas-formplugin");
		String headerStr2 = "<span style='font-size:12px;color:#007fff'>";
		String tailStr2 = "</span></div>";
		String formatMsg2 = MessageFormat.format(msg2, headerStr2, calTimes, tailStr2);
		
		StringBuilder desc = new StringBuilder();
		desc.append("<div>");
		desc.append(formatMsg1);
		desc.append(formatMsg2);
		html.setConent(desc.toString());
	}

    /**
     * 
     * <p>计算进度百分比</p>
     * @param sucesscount 已成功条数
     * @param failcount 已失败条数
     * @param calCount 总核算条数
     * @return 进度百分比
     */
    private int calProgress(Integer sucesscount, Integer failcount, Integer calCount) {
        // The done-equals-total test comes before the zero test, so a total of zero with nothing
        // done returns 100 and no division takes place.
        Integer caledCount = sucesscount + failcount;
        if (caledCount.equals(calCount)) {
            return 100;
        } else if (sucesscount + failcount == 0) {
            return 0;
        }
        // The ratio is rounded to two decimals before it is multiplied, so the result is a whole
        // percent. For example, 3 of 7 gives 0.43 and then 43, and 1 of 3 gives 33. A count of 199
        // of 200 rounds up to 1.00, so an unfinished run is held at 99. A done count
        // above the total yields more than 100, for example 11 of 10 gives 110.
        BigDecimal progress = new BigDecimal(String.valueOf(caledCount)).divide(new BigDecimal(String.valueOf(calCount)),
                2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100"));
        if (caledCount < calCount && progress.intValue() >= 100) {
            return 99;
        }
        return progress.intValue();
    }
    
    /**
     * 
     * <p>计算该核算任务一共执行多少次了</p>
     * @param calTaskId 核算任务档id
     * @return 核算次数
     */
    private int countCalTimes(Long calTaskId) {
        // Counts every calculation record whose task id matches, with no filter on status, so
        // interrupted runs count as well.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        int count = helper.count(new QFilter[] { filter });
        return count;
    }
    
    /**
     * 
     * <p>校验按钮操作权限</p>
     * @param operate 操作按钮
     * @return boolean
     */
    private boolean checkIsHasButtonPerssion(FormOperate operate) {
        // Defaults to allowed; only the view-history key is checked against the permission item on
        // the task-file list entity, and any other key passes.
        boolean isHasPerssion = true;
        switch (operate.getOperateKey()) {
            case VIEWHIS:
                isHasPerssion = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", HSAS_CALTABLELIST, PERMITEMID);
                break;
            default:
                break;
        }
        return isHasPerssion;
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Every close of the dialog, whichever button led to it, runs toBackground.
        super.beforeClosed(e);
        toBackground();
    }
    
    private void toBackground() {
        // Decides what happens to the scheduled job for this record after the dialog goes away,
        // based on how many task files of the task are still calculating.
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("calTaskId");
        Long calRecordId = (Long) getView().getFormShowParameter().getCustomParam("calRecordId");
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter calTaskIdCondition = new QFilter("caltask", "=", calTaskId);
        QFilter stateCondition = new QFilter("calstate", "=", CALSTATE_CALING);
        // A count of zero or less means the run is over: any cached job info is removed from the
        // cache and its task deleted, and nothing is shown.
        int count = caltableHelper.count(new QFilter[]{calTaskIdCondition, stateCondition});
        
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));
        JobFormInfo jobFormInfo = (JobFormInfo) appCache.get(String.format("platformTaskInfo_%s", calRecordId),JobFormInfo.class);
        if(count <= 0) {  //计算结束
            if (jobFormInfo != null) {
                appCache.remove(String.format("platformTaskInfo_%s", calRecordId));
                TaskRecordHelper.delTask(jobFormInfo.getJobInfo().getTaskId(),jobFormInfo,null);
            }
            return ;
        }else if(jobFormInfo == null){
            jobFormInfo = dispatchTask(getView().getFormShowParameter().getCustomParams());
        }
        String taskId = jobFormInfo.getJobInfo().getTaskId();
        // An empty scheduler task id ends the method with no further action.
        if(SWCStringUtils.isEmpty(taskId)) {
            return;
        }
        // If a cancel was flagged, the task record is updated to status 3 and the job task is
        // deleted instead of being shown.
        Boolean isCancel = (Boolean) appCache.get(String.format("isCancel_%s", String.valueOf(calRecordId)), Boolean.class);
        if(Boolean.TRUE.equals(isCancel)) {
            Long taskRecordId = (Long)appCache.get(String.format(TASK_RECORD, calRecordId), Long.class);
            TaskRecordHelper.updateTaskRecordStatus(RequestContext.get().getUserId(), taskRecordId, "3");
            TaskRecordHelper.delTask(taskId,jobFormInfo,null);
            return ;
        }
        // Otherwise the job is shown as a background task on the main view's page.
        TaskRecordHelper.showTask(this.getView(), jobFormInfo, taskId, this.getView().getMainView().getPageId());
    }

    
    private JobFormInfo dispatchTask(Map<String, Object> data){
        // Works on a copy of the form's custom parameters, so adding calTimes and calTaskName
        // below does not touch the form's own map; the job itself is built before those two are
        // added.
        final Map<String,Object> params = new HashMap<>(data.size());
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        JobFormInfo jobFormInfo = this.buildJobFormInfo(params);
        // The job is dispatched first, and then a task record is saved for it with status 1.
        String platformTaskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        Long calRecordId = (Long)data.get("calRecordId");
        Long taskRecordId = TaskRecordHelper.saveTaskRecordData(RequestContext.get().getUserId(), calRecordId, jobFormInfo, "1");
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));
        params.put("calTimes", getView().getFormShowParameter().getCustomParam("calTimes"));
        params.put("calTaskName", getView().getFormShowParameter().getCustomParam("calTaskName"));
        // Three cache entries tie the run together: the parameters under the scheduler task id,
        // and the job info and task record id under the calculation record id, which toBackground
        // reads back.
        appCache.put(String.format(CAL_INFO, platformTaskId), params);
        appCache.put(String.format("platformTaskInfo_%s", calRecordId),jobFormInfo);
        appCache.put(String.format(TASK_RECORD, calRecordId), taskRecordId);
        return jobFormInfo;
    }
    
    private JobFormInfo buildJobFormInfo(Map<String,Object> data) {
        // Builds a real-time job that runs as the current user and is named after the task. Its
        // job params hold only calRecordId, calCount and the parent page id, while the form-level
        // params receive all custom parameters, and a close callback with id platform_task points
        // back to this plugin.
        JobInfo jobInfo = new JobInfo();
        String taskName = (String) getView().getFormShowParameter().getCustomParam("calTaskName");
        jobInfo.setName(String.format(ResManager.loadKDString("薪资核算(%s)", "HSASCalTableListCalPlugin_10","swc-hsas-formplugin"),taskName));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setTaskClassname("kd.swc.hsas.formplugin.task.CalTask");
        Map<String, Object> params = new HashMap<>(3);
        params.put("calRecordId", data.get("calRecordId"));
        params.put("calCount", data.get("calCount"));
        params.put("parentpageid", this.getView().getFormShowParameter().getParentPageId());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        jobFormInfo.getParams().putAll(getView().getFormShowParameter().getCustomParams());
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "platform_task"));
        jobFormInfo.setClickClassName("kd.swc.hsas.formplugin.task.CalTaskClick");
        return jobFormInfo;
    }
}
