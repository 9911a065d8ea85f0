/*
 * Drives the progress dialog for a calculation-table import. When the form opens, it creates an
 * import log keyed by the bill form id and page id, submits a "resolveExcel" task and an
 * "importData" task to a shared pool, and starts the progress bar. On each progress tick it parses
 * the JSON under "Cached_Import_Logger" in the page cache to update the row labels. When progress
 * reaches 100 it shows the success or failure panel, and it stops the bar on negative progress or
 * an error text. The details button downloads an error file, taken either from that cache entry or
 * from the persisted bos_importlog record under the same key. Closing always tells the parent that
 * something changed.
 */
package kd.swc.hsas.formplugin.web.cal.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.ImportingPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportConfig;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportDataTask;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 该界面用于控制数据导入的进度条控制
 *
 */
public class HSASCalTableImportingPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * The logger is obtained under ImportingPlugin's class, so entries from this plugin are logged
     * under that category.
     */
    private static Log log = LogFactory.getLog(ImportingPlugin.class);

    /**
     * The pool size is the processor count plus one, for example 9 threads on 8 cores. It is
     * static, so every open import dialog in the JVM shares the same pool.
     */
    public static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors() + 1;
    protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("HSASCalTableImportThreadPool", THREAD_COUNT);

    @Override
    public void initialize() {
        addClickListeners("btnok", "btndetails");
        ProgressBar progressbar = this.getControl("progressbarap");
        // The plugin is its own progress listener, so every tick of the bar calls onProgress.
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The result panels and the close and ok buttons stay hidden until onProgress reports 100.
        getView().setVisible(Boolean.FALSE, "failpanel", "successpanel", "btnclose", "btnok");
        // 从参数中获得单据标识及名称，并创建日志
        String billFormId = (String) getView().getFormShowParameter().getCustomParam("BillFormId");
        String billFormName = (String) getView().getFormShowParameter().getCustomParam("BillFormName");
        String pageId = getView().getFormShowParameter().getPageId();
        Label title = this.getControl("title");
        title.setText(billFormName);
        // The log key built here from getCacheKey is the same billno that the details button later
        // uses to query bos_importlog.
        Object logId = ImportLogHelper.create(HSASCalTableImportDataTask.getCacheKey(billFormId, pageId), billFormName);

        ProgressBar progress = this.getControl("progressbarap");
        try {
            HSASCalTableImportConfig conf = new HSASCalTableImportConfig(getView(), logId, pageId);
            RequestContext rc = RequestContext.get();
            // Both tasks share one config and the RequestContext captured on this thread.
            threadPool.submit(new HSASCalTableImportDataTask(rc, conf, "resolveExcel"));
            threadPool.submit(new HSASCalTableImportDataTask(rc, conf, "importData"));
            progress.start();
        } catch (Throwable ex) {
            progress.setPercent(100,
                    ResManager.loadKDString("\u5f02\u5e38\u4e2d\u65ad", "HSASCalTableImportingPlugin_0", "swc-hsas-formplugin", new Object[] {}));
            if (ex instanceof KDException) {
                getView().showErrorNotification(ex.getMessage());
            }
            ImportLogHelper.append(logId, ImportLogger.formatException(ex));
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // Stays 0 when the cache entry is absent, because parsing null gives null info and the
        // tick then reports 0.
        int importProgress = 0;
        String cacheLogStr = getPageCache().get("Cached_Import_Logger");
        log.info("Cached_Import_Logger" + "<----" + cacheLogStr);
        JSONObject info = JSON.parseObject(cacheLogStr);
        if (info != null) {
            importProgress = info.getIntValue("progress");
            // Negative progress marks a failure: it shows the cached err text or a fallback
            // message, stops the bar and returns without setting a progress value.
            if (importProgress < 0) {
                String err = info.containsKey("err") ? (String) info.get("err")
                        : ResManager.loadKDString("\u5f15\u5165\u8fc7\u7a0b\u9047\u5230\u672a\u77e5\u9519\u8bef", "HSASCalTableImportingPlugin_1", "swc-hsas-formplugin",
                                new Object[] {});
                getView().showErrorNotification(err);
                ProgressBar progressbar = this.getControl("progressbarap");
                progressbar.stop();
                return;
            }
            if (importProgress >= 0) {
                Label currRow = this.getControl("currentrow");
                Label rowCount = this.getControl("rowcount");
                Label handlecount = this.getControl("handlecount");
                // The labels show the cached indexes minus fixed offsets. For example, rowindex 12
                // and lastrowindex 105 display 10 and 102, and the labels are left unchanged while
                // rowindex is below 2.
                int row = info.getIntValue("rowindex") - 2;
                int lastrow = info.getIntValue("lastrowindex") - 3;
                int total = info.getIntValue("total");
                if (row >= 0) {
                    currRow.setText("" + row);
                    rowCount.setText("" + lastrow);
                }
                handlecount.setText("" + total);

                // At 100 or more, the import panel and cancel button give way to the close and ok
                // buttons and one result panel.
                if (importProgress >= 100) {
                    // 进度已到100，隐藏导入面板并显示结果
                    getView().setVisible(Boolean.FALSE, "importpanel", "btncancel");
                    getView().setVisible(Boolean.TRUE, "btnclose", "btnok");
                    int failed = info.getIntValue("failed");
                    if (failed > 0) {// 有失败
                        Label success = this.getControl("success");
                        Label fail = this.getControl("failed");
                        // Success is total minus failed, for example total 50 with 3 failed shows
                        // 47 and 3.
                        success.setText("" + (total - failed));
                        fail.setText("" + failed);
                        getView().setVisible(Boolean.TRUE, "failpanel");
                        // 控制布局
                        Map<String, Object> notHidden = new HashMap<>();
                        notHidden.put("gr", 1);
                        getView().updateControlMetadata("failpanel", notHidden);
                    } else {// 成功
                        Label success = this.getControl("successall");
                        success.setText("" + total);
                        getView().setVisible(Boolean.TRUE, "successpanel");
                        // 控制布局
                        Map<String, Object> notHidden = new HashMap<>();
                        notHidden.put("gr", 1);
                        getView().updateControlMetadata("successpanel", notHidden);
                    }
                }
                // The bar's refresh interval is reset on every tick once lastrow is positive.
                if (lastrow > 0) {
                    Map<String, Object> meta = new HashMap<>();
                    meta.put("itime", 3000);// 3秒更新一次
                    getView().updateControlMetadata("progressbarap", meta);
                }
                // An error text stops the bar even when progress is not negative, including after
                // the result panel is shown, and the early return skips setProgress.
                String err = info.containsKey("err") ? (String) info.get("err") : null;
                if (!SWCStringUtils.isEmpty(err)) {
                    getView().showErrMessage(err, "");
                    ProgressBar progressbar = this.getControl("progressbarap");
                    progressbar.stop();
                    return;
                }
            }
        }
        // Reached only when no error stopped the bar; the parsed progress becomes the bar's new
        // value.
        evt.setProgress(importProgress);
    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        if ("btndetails".equals(controlKey)) {// 明细
            String cacheLogStr = getPageCache().get("Cached_Import_Logger");
            JSONObject cacheInfo = JSON.parseObject(cacheLogStr);
            ImportLogger errLogger = (ImportLogger) JSONObject.parseObject(cacheInfo.toJSONString(), ImportLogger.class);
            // An error file already named in the cached logger is downloaded at once, without
            // querying the stored log.
            if (StringUtils.isNotBlank(errLogger.getErrFile())) {
                IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
                proxy.addAction("download", errLogger.getErrFile() + "&a=t");
                return;
            }

            // 从参数中获得单据标识及页面ID，查询导入日志
            String billFormId = (String) getView().getFormShowParameter().getCustomParam("BillFormId");
            String pageId = getView().getFormShowParameter().getPageId();
            DynamicObject taskData = QueryServiceHelper.queryOne("bos_importlog", "data",
                    new QFilter[] { new QFilter("billno", "=", HSASCalTableImportDataTask.getCacheKey(billFormId, pageId)) });

            String jsonData;
            // jsonData is assigned only when a record exists. A missing record or blank data shows
            // a notification and stops.
            if (taskData == null || StringUtils.isBlank(jsonData = taskData.getString("data"))) {
                getView().showErrorNotification(ResManager.loadKDString("\u65e5\u5fd7\u6570\u636e\u4e0d\u5b58\u5728", "HSASCalTableImportingPlugin_2",
                        "swc-hsas-formplugin", new Object[] {}));
                return;
            }

            JSONObject data = JSON.parseObject(jsonData);
            try {
                // Each logger entry under info is handled separately: an error file is downloaded,
                // failed rows without a file show a retry notification, and any other non-empty
                // logger text is shown as an error. Several downloads can therefore be triggered.
                JSONObject info = data.getJSONObject("info");
                Collection<Object> values = info.values();
                for (Object obj : values) {
                    ImportLogger logger = (ImportLogger) JSONObject.parseObject(((JSONObject) obj).toJSONString(),
                            ImportLogger.class);
                    IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
                    if (StringUtils.isNotBlank(logger.getErrFile())) {
                        proxy.addAction("download", logger.getErrFile() + "&a=t");
                        continue;
                    }

                    if (logger.getFailed() > 0) {
                        getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u7a0d\u540e\u518d\u8bd5", "HSASCalTableImportingPlugin_3",
                                "swc-hsas-formplugin", new Object[] {}));
                        continue;
                    }
                    String msg = logger.toString().trim();
                    if (!msg.isEmpty()) {
                        getView().showErrorNotification(msg);
                    }
                }
            } catch (Exception e) {
                getView().showMessage(ResManager.loadKDString(
                        "\u4ece\u65e5\u5fd7\u4e2d\u63d0\u53d6\u4e0b\u8f7d\u5730\u5740\u5931\u8d25\uff0c\u53ef\u80fd\u65e5\u5fd7\u683c\u5f0f\u5316\u592a\u65e7\uff0c\u8bf7\u5c1d\u8bd5\u4ece\u65e5\u5fd7\u4e2d\u624b\u52a8\u63d0\u53d6\u5230\u5730\u5740\u680f\u4e0b\u8f7d\u3002",
                        "HSASCalTableImportingPlugin_4", "swc-hsas-formplugin", new Object[] {}));
            }
        } else if ("btnok".equals(controlKey)) {
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // isChange is always true here, so the parent is told to refresh whether the import
        // succeeded, failed or was closed early.
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("isChange", true);
        this.getView().returnDataToParent(returnData);
    }

}
