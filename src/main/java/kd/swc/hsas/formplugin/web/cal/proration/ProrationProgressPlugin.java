/*
 * Shows, in a dialog, the progress of a background proration run for one calculation task.
 * afterBindData writes the header with the person count and starts the progress bar. After that,
 * each onProgress tick polls the application cache entry for the task and, through setProcessInfo,
 * updates the status text, bar value, counters, elapsed time and which of the ok and cancel
 * buttons is visible. Closing the dialog hands the task to
 * HandleProrationHelper.storeProrationTasktoBackground together with the main view's page id.
 */
package kd.swc.hsas.formplugin.web.cal.proration;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class ProrationProgressPlugin extends SWCDataBaseEdit implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(ProrationProgressPlugin.class);
    private static final String PROGRESSBARAP = "progressbarap";

    public void initialize() {
        super.initialize();
        ProgressBar progressBar = getControl("progressbarap");
        // Registering the listener here, before the bar starts, is what routes its ticks to
        // onProgress.
        progressBar.addProgressListener(this);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // The opener must set both custom params; a missing prorationCount fails on unboxing.
        int prorationCount = ((Integer) parameter.getCustomParam("prorationCount")).intValue();
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        logger.info(String.format("prorationCount = %s , calTaskId = %s", Integer.valueOf(prorationCount), calTaskId));
        setHandleInfo(prorationCount);
        ProgressBar progress = getControl("progressbarap");
        progress.start();
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs whenever the dialog closes, whether or not the run has finished.
        HandleProrationHelper.storeProrationTasktoBackground((Long) getView().getFormShowParameter().getCustomParam("calTaskId"), getView(), getView().getMainView().getPageId());
    }

    public void onProgress(ProgressEvent evt) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        ISWCAppCache appCache = SWCAppCache.get("SWC_CAL");
        // The task id is passed as a string so that MessageFormat adds no digit grouping;
        // otherwise 1234 would become 1,234 and miss the key.
        Map<String, Object> handleResult = (Map) appCache.get(MessageFormat.format("handle_process_{0}", String.valueOf(calTaskId)), Map.class);
        if (handleResult == null) {
            // With no cache entry yet, the run has not reported, so this tick changes nothing.
            return;
        }
        setProcessInfo(evt, handleResult);
    }

    private void setProcessInfo(ProgressEvent evt, Map<String, Object> handleResult) {
        Integer success = (Integer) handleResult.get("success");
        Integer fail = (Integer) handleResult.get("fail");
        Integer process = (Integer) handleResult.get("process");
        Integer todo = (Integer) handleResult.get("todo");
        String status = (String) handleResult.get("status");
        Date startDate = HandleProrationHelper.turnStrToDateTime((String) handleResult.get("startDate"));
        Html html = getView().getControl("htmlap_status");
        StringBuilder text = new StringBuilder();
        // Status 2 forces the bar to 100 and swaps ok for cancel; status 1 keeps the cached
        // progress value; any other status shows 0.
        if (StringUtils.equals("2", status)) {
            text.append("<div><span style='font-size:12px;color:#5fbf00'>");
            text.append(ResManager.loadKDString("已完成", "ProrationProgressPlugin_0", "swc-hsas-formplugin", new Object[0]));
            process = 100;
            getView().setVisible(Boolean.TRUE, new String[]{"btncancel"});
            getView().setVisible(Boolean.FALSE, new String[]{"btnok"});
        } else if (StringUtils.equals("1", status)) {
            text.append("<div><span style='font-size:12px;color:#007fff'>");
            text.append(ResManager.loadKDString("进行中", "ProrationProgressPlugin_1", "swc-hsas-formplugin", new Object[0]));
            getView().setVisible(Boolean.TRUE, new String[]{"btnok"});
            getView().setVisible(Boolean.FALSE, new String[]{"btncancel"});
        } else {
            text.append("<div><span style='font-size:12px;color:#007fff'>");
            text.append(ResManager.loadKDString("未开始", "ProrationProgressPlugin_2", "swc-hsas-formplugin", new Object[0]));
            process = 0;
            getView().setVisible(Boolean.TRUE, new String[]{"btnok"});
            getView().setVisible(Boolean.FALSE, new String[]{"btncancel"});
        }
        text.append("</span></div>");
        evt.setProgress(process.intValue());
        evt.setText(text.toString());
        html.setConent(text.toString());
        Label successCountLabel = getView().getControl("successcount");
        Label failCountLabel = getView().getControl("failcount");
        Label todoCountLabel = getView().getControl("todocount");
        // The counters are shown exactly as cached; a missing count prints as the text null.
        successCountLabel.setText(String.valueOf(success));
        failCountLabel.setText(String.valueOf(fail));
        todoCountLabel.setText(String.valueOf(todo));
        String consumeTime = getCostTime(startDate);
        Label consumeTimeLabel = getView().getControl("consumetime");
        consumeTimeLabel.setText(consumeTime);
    }

    private void setHandleInfo(int prorationCount) {
        Html html = getView().getControl("htmlap");
        String msg1 = ResManager.loadKDString("{0}本次分段处理人数：{1}人{2}", "ProrationProgressPlugin_3", "swc-hsas-formplugin", new Object[0]);
        String headerStr = "<span style='font-size:12px;'>";
        String prorationCountStr = new StringBuffer("<span style='font-size:12px;color:#007fff'>").append(prorationCount).append("</span>").toString();
        String tailStr = "</span><br>";
        // The three placeholders take the opening span, the coloured count and the closing tags,
        // so only the count is shown in blue.
        String formatMsg = MessageFormat.format(msg1, headerStr, prorationCountStr, tailStr);
        StringBuilder desc = new StringBuilder();
        desc.append("<div>");
        desc.append(formatMsg);
        desc.append("</div>");
        html.setConent(desc.toString());
    }

    private String getCostTime(Date startDate) {
        Date endtime = new Date();
        long between = endtime.getTime() - startDate.getTime();
        long hour = between / 3600000;
        long min = (between / 60000) - (60 * hour);
        // Splits the elapsed milliseconds into hours, minutes and seconds; e.g. 3,725,000 ms gives
        // hour 1, min 62 - 60 = 2 and s 3725 - 3600 - 120 = 5.
        long s = ((between / 1000) - ((60 * hour) * 60)) - (60 * min);
        // Values below 10 get a leading zero, giving 01:02:05; hours above 99 simply show more
        // digits.
        return (hour < 10 ? "0" + hour : Long.valueOf(hour)) + ":" + (min < 10 ? "0" + min : Long.valueOf(min)) + ":" + (s < 10 ? "0" + s : Long.valueOf(s));
    }
}
