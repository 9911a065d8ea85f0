/*
 * Runs the export progress dialog: initialize starts the progress bar, registerListener adds this
 * plugin as its listener, and each onProgress tick reads "progress" and "url" from the parent
 * view's page cache to set the bar value and text. Once progress reaches 100 and a download
 * address is present, the client is told to download it and the dialog closes.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 报表导出进度form
 */

public class HSASCalTableExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static Log logger = LogFactory.getLog(HSASCalTableExportProgressPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
        progressBar.start();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The cache belongs to the parent view, so the parent page and this dialog share its keys;
        // storing this dialog's page id under "progressBarPage" lets the parent find the dialog.
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        cache.put("progressBarPage", this.getView().getPageId());
        Double progress = (Double) cache.get("progress", Double.class);
        String url = cache.get("url", String.class);
        if (Objects.nonNull(progress)) {
            String text = progress + "%";
            // Values of 100 or more are clamped and labelled as finished, e.g. 104.5 shows as 100;
            // the download and close happen only when the url is not blank, otherwise the bar
            // stays at 100 on the next ticks.
            if (progress >= 100) {
                progress = 100.0;
                text = ResManager.loadKDString("完成", "HSASCalTableExportProgressPlugin_0", "swc-hsas-formplugin");
                if (StringUtils.isNotBlank(url)) {
                    IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                    logger.info(String.format("url: %s", url));
                    clientViewProxy.addAction("download", url);
                    this.getView().close();
                }
            }

            // intValue truncates the bar value, e.g. 57.8 sets the bar to 57 while the text reads
            // "57.8%".
            progressEvent.setProgress(progress.intValue());
            progressEvent.setText(text);
        } else {
            // No progress value cached yet, so the bar shows 0 with a "starting" message.
            progressEvent.setProgress(0);
            progressEvent.setText(ResManager.loadKDString("正在开始，请稍候...", "HSASCalTableExportProgressPlugin_1", "swc-hsas-formplugin"));
        }

    }
}
