/*
 * Reports to the scheduler, once a second, the progress of saving a calculation record. The
 * success and fail counts are read from the cache region SWC_CAL_<calRecordId>, turned into a
 * percentage of calCount and fed back as progress. A cancel flag in the same region stops the
 * task. Polling also ends on completion, on interruption, or three hours after start. Except after
 * cancellation, the calInfo and task_record entries are then removed and the last counts are
 * returned as custom data.
 */
package kd.swc.hsas.formplugin.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/*
 * 核算任务调度
 */
public class CalTask extends AbstractTask {
    private static final String  CAL_INFO    = "calInfo_%s";
    private static final String  TASK_RECORD = "task_record_%s";
    private static final Log     logger = LogFactory.getLog(CalTask.class);

    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, measured from the start of execute whether or not
     * progress changes.
     */
    private static final long overTime = 3 * 60 * 60 * 1000;//3小时
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "CalTask_0", "swc-hsas-formplugin"),null);
        Long calRecordId = (Long) paramMap.get("calRecordId"); // 核算记录id
        Integer calCount = (Integer) paramMap.get("calCount"); // 核算人数
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));
        int failCount = 0;
        int successCount = 0;
        long startTime = System.currentTimeMillis();
        while (true) {
            // 从缓存中获取保存进度
            Map<String, Integer> saveProgressCache = appCache.get(String.format("calrecord_progress_%s", calRecordId), Map.class);
            int count = 0;
            // When the map is missing or empty the counters keep their last read values, but count
            // falls back to 0 for that round. The keys "sucesscount" and "failcount" must match,
            // spelling included, the keys the map is filled with.
            if (saveProgressCache != null && saveProgressCache.size() > 0) {
                successCount = saveProgressCache.get("sucesscount") != null ? saveProgressCache.get("sucesscount") : 0;
                failCount = saveProgressCache.get("failcount") != null ? saveProgressCache.get("failcount") : 0;
                count = successCount + failCount;
            }
            // 计算进度
            int progress = count * 100 / calCount;
            if (progress >= 100) {
                // Counts above calCount are clamped, so the reported progress never exceeds 100.
                progress = 100;
                String desc = ResManager.loadKDString("保存任务已完成", "CalTask_1", "swc-hsas-formplugin");
                this.feedbackProgress(progress, desc ,null);
                logger.info(desc);
                break;
            }
            // 进度反馈
            String desc = String.format(ResManager.loadKDString("保存进度为：%d%%", "CalTask_2", "swc-hsas-formplugin"), progress);
            logger.info(desc);
            this.feedbackProgress(progress, desc ,null);

            Boolean isCancel = appCache.get(String.format("isCancel_%s", String.valueOf(calRecordId)), Boolean.class);
            if (Boolean.TRUE.equals(isCancel)) {
                // 任务终止
                super.stop();
                return;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error(String.format("休眠失败：%s", e.getMessage()));
                Thread.currentThread().interrupt();
                break;
            }

            long nowTime = System.currentTimeMillis();//当前时间
            long costTime = nowTime - startTime;
            if(costTime >= overTime){//超过3小时则结束
                break;
            }
        }
        appCache.remove(String.format(CAL_INFO, taskId));
        appCache.remove(String.format(TASK_RECORD, calRecordId));
        // success is TRUE on every path that reaches here, timeout and interruption included; the
        // counts come from the last non-empty cache read.
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", Boolean.TRUE);
        result.put("successCount", successCount);
        result.put("failCount", failCount);
        this.feedbackCustomdata(result);
    }
}
