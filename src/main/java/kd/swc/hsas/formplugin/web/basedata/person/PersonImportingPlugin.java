/*
 * Runs a data import behind a progress page. When the page's data is created it records the file
 * name in a per-user cache, creates an import log, submits a "resolveExcel" task and an
 * "importData" task to a shared pool, and starts the progress bar. Each bar poll calls onProgress,
 * which reads a JSON status string from the page cache key "Cached_Import_Logger", fills the row
 * and count labels, and at 100 switches to a success or failure panel; a negative progress shows
 * an error instead. The details button reads the stored import log to download error files, and
 * the ok button reopens the import start form in place.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.dataport.PersonImportConfig;
import kd.swc.hsas.business.dataport.PersonImportDataTask;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsas.business.dataport.SalaryFileImportDataTask;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 计薪人员引入进度展示插件
 */
public class PersonImportingPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static Log log = LogFactory.getLog(PersonImportingPlugin.class);

    /**
     * 需要特殊处理的实体列表
     */
    public static final Set<String> entitySet =  Sets.newHashSet("hsas_taxfiletmp", "hsas_salaryfile");
    /**
     * Size of the pool below.
     */
    public static final int THREAD_COUNT = 6;
    /**
     * Static, so every open import page shares these six threads, and concurrent imports queue for
     * them.
     */
    protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("SWCImportThreadPool",THREAD_COUNT);

    @Override
    public void initialize() {
    	// Registers these buttons so that click() receives their events.
    	this.addClickListeners(new String[]{"btnok","btndetails"});
        ProgressBar progressbar= this.getControl("progressbarap");
        // The plugin is its own listener, so the bar's polling lands in onProgress.
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view=getView();
        //默认隐藏部分控件，等待处理后显示
        this.getView().setVisible(Boolean.FALSE,new String[]{"failpanel", "successpanel", "btnclose", "btnok"});
        // The entity id chosen by the caller drives the metadata lookup, the log key and the
        // choice of task class.
        String mainEntityId= (String) this.getView().getFormShowParameter().getCustomParam("entityid");
        MainEntityType mainEntityType=EntityMetadataCache.getDataEntityType(mainEntityId);
        String mainEntityName=mainEntityType.getDisplayName().toString();
        // The log is keyed by the entity id together with this page's id, so two pages importing
        // the same entity get separate logs.
        Object logId= ImportLogHelper.create(PersonImportDataTask.getCacheKey(mainEntityId, view.getPageId()),mainEntityName);
        ProgressBar progress = (ProgressBar) this.getControl("progressbarap");
        final String url = (String) this.getView().getFormShowParameter().getShowParameter().getCustomParam("url");

        try {
            // The file name is cached before any task is submitted; a failure here skips
            // submission and goes to the catch block.
            putImportCache(mainEntityId, url);

            PersonImportConfig conf = new PersonImportConfig(view, logId,url,mainEntityId);
            RequestContext requestConext = RequestContext.get();
            // Both tasks receive the same config and the caller's request context, because they
            // run on pool threads.
            List<PersonImportDataTask> taskList = getDataTask(mainEntityId, requestConext, conf);
            for(PersonImportDataTask task : taskList) {
                // Submitted in list order, parsing task first, then import task.
                threadPool.submit(task);
            }
            // The bar starts only after both submits succeed.
            progress.start();

        } catch (Throwable ex) {
            log.error(ex);
            // 设置当前进度条异常中断
            progress.setPercent(100, ResManager.loadKDString("异常中断", "PersonImportingPlugin_0", "swc-hsas-formplugin", new Object[0]));
            getView().showErrorNotification(ResManager.loadKDString("引入过程中失败，请查日志分析", "PersonImportingPlugin_1", "swc-hsas-formplugin", new Object[0]));
            // 日志输出异常详情
            ImportLogHelper.append(logId, ImportLogger.formatException(ex));
        }
    }

    /**
     * 构建解析Excel与引入数据两个任务
     */
    private List<PersonImportDataTask> getDataTask(String mainEntityId, RequestContext requestConext, PersonImportConfig conf) {
        // Capacity 2 matches the two tasks always added.
        List<PersonImportDataTask> taskList = new ArrayList<>(2);
        // Entities in entitySet get the salary-file task subclass; both branches build the same
        // two steps.
        if (entitySet.contains(mainEntityId)) {
            taskList.add(new SalaryFileImportDataTask(requestConext, conf, "resolveExcel"));
            taskList.add( new SalaryFileImportDataTask(requestConext, conf, "importData"));
        } else {
            taskList.add(new PersonImportDataTask(requestConext, conf, "resolveExcel"));
            taskList.add( new PersonImportDataTask(requestConext, conf, "importData"));
        }
        return taskList;
    }

    /**
     * 按用户缓存引入的文件名，5分钟有效
     */
    private void putImportCache(String mainEntityId, String url) {
        ISWCAppCache appCache = SWCAppCache.get("hsasimport");
        String userId = RequestContext.get().getUserId();
        // A missing entry (first import or expired) starts a new set.
        Set<String> fileNames = (Set)appCache.get(userId, Set.class);
        if (null == fileNames) {
            fileNames = new HashSet<>();
        }
        // Entry is the entity id, "_" and the name derived from the url, so the same file for
        // different entities gives distinct entries.
        fileNames.add(mainEntityId + "_" + PersonImportHelper.getImportFileName(url));
        // The whole set is written back, which restarts the 300-second expiry for every name in
        // it.
        appCache.put(userId, fileNames, 5 * 60);
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // Stays 0 when the cache holds no parsable status, so the bar is told 0.
        int importProgress=0;
        String cacheLogStr = (String)this.getPageCache().get("Cached_Import_Logger");
        log.info("Cached_Import_Logger<----" + cacheLogStr);
        JSONObject info = JSON.parseObject(cacheLogStr);
        if (info!=null){
            importProgress=info.getIntValue("progress");
            // A negative progress signals failure; returning here skips evt.setProgress.
            if (importProgress < 0) {
                importProgressError(info);
                return;
            }
            Label currRow=this.getControl("currentrow");
            Label rowCount=this.getControl("rowcount");
            Label handlecount=this.getControl("handlecount");

            // Cached indices are shifted before display, e.g. rowindex 12 shows as 10 and
            // lastrowindex 103 shows as 100.
            int row = info.getIntValue("rowindex") - 2;
            int lastrow=info.getIntValue("lastrowindex") - 3;
            int total=info.getIntValue("total");
            int succeed=info.getIntValue("succeed");

            // Row labels change only once the shifted row is non-negative; the handled count is
            // updated on every poll.
            if(row>=0){
                currRow.setText("" + row);
                rowCount.setText("" + lastrow);
            }
            handlecount.setText("" + total);
            // Completion and the itime update below are checked independently, so both can run in
            // the same poll.
            if (importProgress >= 100) {
                importProgressDone(info, succeed);
            }
            if (lastrow > 0) {
                importProcessing();
            }
        }
        evt.setProgress(importProgress);
    }

    /**
     * Sets the bar's "itime" metadata to 3000; it is called on every poll that has a positive last
     * row.
     */
    private void importProcessing() {
        Map<String, Object> meta=new HashMap<>();
        meta.put("itime",3000);
        this.getView().updateControlMetadata("progressbarap",meta);
    }

    private void importProgressDone(JSONObject info, int succeed) {
        // Hides the running panel and cancel button and shows close in both outcomes.
        this.getView().setVisible(Boolean.FALSE, new String[]{"importpanel","btncancel"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"btnclose"});
        int failed=info.getIntValue("failed");
        // Any failure shows both counts plus btnok to restart; otherwise only the success count is
        // shown.
        if (failed>0) {
            Label successLabel = this.getControl("success");
            Label failLabel = this.getControl("failed");
            successLabel.setText("" + succeed);
            failLabel.setText("" + failed);
            this.getView().setVisible(Boolean.TRUE, new String[]{"failpanel", "btnok"});
            Map<String, Object> notHidden = new HashMap<>();
            // The same "gr" value is applied to whichever result panel becomes visible.
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata("failpanel", notHidden);
        } else {
            Label success = this.getControl("successall");
            success.setText("" + succeed);
            this.getView().setVisible(Boolean.TRUE, new String[]{"successpanel"});
            Map<String, Object> notHidden = new HashMap<>();
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata("successpanel", notHidden);
        }
    }

    private void importProgressError(JSONObject info) {
        // Uses the task's "err" text when present, otherwise a localized fallback.
        String err = info.containsKey("err")
                ? ((String) info.get("err"))
                : ResManager.loadKDString("引入过程遇到未知错误", "PersonImportingPlugin_5", "swc-hsas-formplugin", new Object[0]);
        getView().showErrorNotification(err);
        ProgressBar progressbar = this.getControl("progressbarap");
        // Stopping the bar ends polling for this failed run.
        progressbar.stop();
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key; other keys do nothing.
        String controlKey=((Control)evt.getSource()).getKey();
        switch (controlKey){
            case "btndetails":
                detialsClick();
                break;
            case "btnok":
				IFormView view = getView();
				// Restarts the flow by replacing this form with the start form, passing on the
				// entity id, close callback and parent page id so the outer caller still gets its
				// callback.
				FormShowParameter importShowParameter = new FormShowParameter();
				importShowParameter.setFormId("hsas_person_importstart");
				importShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
				importShowParameter.setCustomParam("entityid", view.getFormShowParameter().getCustomParam("entityid"));
				importShowParameter.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
				importShowParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
				view.showForm(importShowParameter);
                break;
			default:
				break;
        }

    }

    private void detialsClick() {
        String entityId = (String)getView().getFormShowParameter().getCustomParam("entityid");
    	// Loads the log row whose billno is the key for this entity and page and reads only its
    	// data field.
    	DynamicObject taskData=QueryServiceHelper.queryOne("bos_importlog", "data", new QFilter[]{new QFilter("billno", "=",ImportDataTask.getCacheKey(entityId, getView().getPageId()))});
        // A missing row and a blank data field both give the same error.
        if (taskData==null
                || StringUtils.isBlank(taskData.getString("data"))){
            getView().showErrorNotification(ResManager.loadKDString("日志数据不存在", "PersonImportingPlugin_2", "swc-hsas-formplugin", new Object[0]));
        }else{
            String data=taskData.getString("data");
            JSONObject result=JSON.parseObject(data);
            try {
                // Every value under "info" is treated as one logger; a missing "info" or an
                // unexpected value type falls into the catch and shows the old-format message.
                JSONObject info = result.getJSONObject("info");
                for(Object obj : info.values()){
                    downloadDetail(obj);
                }
            } catch (Exception e) {
                getView().showMessage(ResManager.loadKDString("从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。",
                				"PersonImportingPlugin_4",  "swc-hsas-formplugin", new Object[0]));
            }
        }

    }

    private void downloadDetail(Object obj) {
        // Converts the JSON value into an ImportLogger by serializing and parsing it again.
        ImportLogger logger = JSONObject.parseObject(((JSONObject)obj).toJSONString(), ImportLogger.class);
        IClientViewProxy proxy= getView().getService(IClientViewProxy.class);
        if (StringUtils.isNotBlank(logger.getErrFile())){
            // Sends a client download action for the error file URL with "&a=t" appended.
            proxy.addAction("download", logger.getErrFile()+"&a=t");
        }else{
            detailClickErrorShow(logger);
        }
    }

    private void detailClickErrorShow(ImportLogger logger) {
        // No error file while failures exist shows a retry notice; otherwise the logger's text is
        // shown only if non-blank.
        if (logger.getFailed()>0){
            getView().showErrorNotification(ResManager.loadKDString("请稍后再试", "PersonImportingPlugin_3", "swc-hsas-formplugin", new Object[0]));
        }else{
            String msg=logger.toString().trim();
            if (!msg.isEmpty()){
                getView().showErrorNotification(msg);
            }
        }
    }


    /**
     * 如果父页面是列表，关闭之前执行列表刷新
     */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		// Only list parents are refreshed; the refresh is sent to the client before this form
		// closes.
		if (parentView instanceof ListView) {
			parentView.invokeOperation("refresh");
			view.sendFormAction(parentView);
		}
	}
}
