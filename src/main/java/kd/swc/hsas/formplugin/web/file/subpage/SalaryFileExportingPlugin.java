/*
 * Runs the modal progress page for a salary file export. When it is created, it shows the entity
 * name, starts the progress bar and submits one SalaryFileExportDataTask to a thread pool, with
 * the request context, a config built from the show parameters and this page's id. Each progress
 * tick reads "progress", "url", "isfinish" and "data" from this page's cache. Once progress
 * reaches 100, the first tick caps the bar at 99, sets "isfinish" to "1" and starts the download;
 * the next tick stops the bar and closes the page.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.dataport.salaryfile.SalaryFileExportConfig;
import kd.swc.hsas.business.dataport.salaryfile.SalaryFileExportDataTask;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

public class SalaryFileExportingPlugin extends AbstractFormPlugin implements ProgresssListener {
  /**
   * 进度条标识
   */
  private static final String KEY_PROGRESSBAR = "progressbarap";
  /**
   * 标题标签标识
   */
  private static final String KEY_BILLNAME = "listname";
  /**
   * 参数-总条数
   */
  private static final String KEY_TOTAL = "total";
  /**
   * 参数-处理完成条数
   */
  private static final String KEY_COMPLETE = "complete";
  /**
   * 参数-初始展示信息
   */
  private static final String KEY_INITTIPS = "inittips";
  /**
   * 标志-是否已经完成
   */
  private static final String IS_FINISH = "isfinish";

  /**
   * Control key whose metadata is updated once the cached data carries a total.
   */
  private static final String KEY_PROGRESSDATAS = "progressdatas";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    ProgressBar progressBar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
    // Registered here so that onProgress receives this progress bar's ticks.
    progressBar.addProgressListener(this);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    Label title = (Label) this.getControl(KEY_BILLNAME);
    String text = String.format(ResManager.loadKDString("正在引出%s，完成后将自动下载",
        "SalaryFileExportingPlugin_0", "swc-hsas-formplugin"), this.getEntityName());
    title.setText(text);
    // The bar is started before the task is submitted, so progress ticks can begin while the
    // export runs.
    this.startBar();
    try {
      SalaryFileExportConfig config = this.getConfig();
      RequestContext requestConext = RequestContext.get();
      // The task runs once under the config class name and gets this page's id. Any exception from
      // building the config or submitting is swallowed, which leaves the bar running with no task.
      ThreadPools.executeOnce(config.getClass().getName(),
          new SalaryFileExportDataTask(requestConext, config, this.getView().getPageId()));
    } catch (Throwable ignore) {// NOSONAR
    }
  }

  /**
   * Copies four custom parameters from the list page into the map that SalaryFileExportConfig is
   * built from, passing missing ones as null.
   */
  private SalaryFileExportConfig getConfig() {
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    Map<String, Object> params = new HashMap<>(16);
    params.put("hastaxfileperm", showParameter.getCustomParam("hastaxfileperm"));
    params.put("targetpageid", showParameter.getCustomParam("targetpageid"));
    params.put("isexportall", showParameter.getCustomParam("isexportall"));
    params.put("isimport", showParameter.getCustomParam("isimport"));
    return new SalaryFileExportConfig(params);
  }

  @Override
  public void onProgress(ProgressEvent e) {
    SWCPageCache cache = new SWCPageCache(this.getView());
    String url = cache.get("url", String.class);
    Integer cacheProgress = cache.get("progress", Integer.class);
    // A missing cached progress counts as 0, so the bar starts empty until a value is cached.
    int progress = cacheProgress == null ? 0 : cacheProgress;
    boolean isFinish = this.getFinishFlag();
    // Finishing spans two ticks. On the tick where progress is 100 or more, the bar shows 99,
    // "isfinish" is set and the download is added. Only the next tick, seeing the flag, stops the
    // bar and closes the view.
    if (isFinish) {
      stopBar();
      this.getView().close();
    } else if (progress >= 100) {
      progress = 99;
      cache.put("isfinish", "1");
      // 启动文件下载
      if (StringUtils.isNotBlank(url)) {
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", url);
      }
    }
    e.setProgress(progress);
    this.showExportDetails();
  }

  /**
   * 展示引出详情
   */
  private void showExportDetails() {
    SWCPageCache paCache = new SWCPageCache(this.getView());
    @SuppressWarnings("unchecked")
    Map<String, Object> data = paCache.get("data", Map.class);
    if (data == null) {
      return;
    }
    // A missing total or completed count is shown as the localized "unknown" text instead of a
    // blank label.
    Object total = data.get(KEY_TOTAL);
    String totalCount = total == null ? "" : String.valueOf(total);
    if (SWCStringUtils.isEmpty(totalCount)) {
      totalCount = ResManager.loadKDString("未知", "SalaryFileExportingPlugin_1",
          "swc-hsas-formplugin");
    }
    Object complete = data.get(KEY_COMPLETE);
    String completeCount = complete == null ? "" : String.valueOf(complete);
    if (SWCStringUtils.isEmpty(completeCount)) {
      completeCount = ResManager.loadKDString("未知", "SalaryFileExportingPlugin_1",
          "swc-hsas-formplugin");
    }
    Label totalLabel = (Label) this.getControl(KEY_TOTAL);
    totalLabel.setText(totalCount);
    Label completeLabel = (Label) this.getControl(KEY_COMPLETE);
    completeLabel.setText(completeCount);
    // Once a total is known, the initial tip is hidden and metadata {gr: 1} is pushed to the
    // progressdatas control.
    if (data.containsKey(KEY_TOTAL)) {
      this.getView().setVisible(Boolean.FALSE, KEY_INITTIPS);
      Map<String, Object> notHidden = new HashMap<>();
      notHidden.put("gr", 1);
      this.getView().updateControlMetadata(KEY_PROGRESSDATAS, notHidden);
    }
  }

  /**
   * True only when the cached "isfinish" value equals "1", which onProgress itself writes.
   */
  private boolean getFinishFlag() {
    SWCPageCache cache = new SWCPageCache(this.getView());
    return SWCStringUtils.equals(cache.get(IS_FINISH, String.class), "1");
  }

  private String getEntityName() {
    return (String) this.getView().getFormShowParameter().getCustomParam("entityName");
  }

  private void startBar() {
    ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
    bar.start();
  }

  private void stopBar() {
    ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
    bar.stop();
  }
}
