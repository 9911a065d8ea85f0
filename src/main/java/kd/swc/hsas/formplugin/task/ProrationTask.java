/*
 * Schedule task that watches the proration runs of one calculation task and reports their
 * progress. It caches its parameters under its schedule task id and a progress map under the
 * calculation task id. Once a second it counts the salary files still unhandled, writes success,
 * fail and pending counts through HandleProrationHelper, and feeds the percentage back to the
 * scheduler. It stops at 100 percent, on interruption or after three hours, and then returns the
 * counts held in the progress map as custom data.
 */
package kd.swc.hsas.formplugin.task;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/*
 * 分段处理任务调度：跟踪核算任务中标记处理的分段任务，写入进度球（ProrationTaskClick）和进度界面（ProrationProgressPlugin）读取的参数与进度
 */
public class ProrationTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ProrationTask.class);

    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, which fits in an int.
     */
    private static final long overTime = 3 * 60 * 60 * 1000;//3小时

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "ProrationTask_0", "swc-hsas-formplugin"), null);
        Long calTaskId = (Long) paramMap.get("calTaskId"); // 核算任务id
        // Unboxing fails with a NullPointerException when prorationCount is missing, and the casts
        // throw ClassCastException for other types.
        int count = (Integer) paramMap.get("prorationCount"); // 分段处理人数
        ISWCAppCache appCache = SWCAppCache.get("SWC_CAL");
        // 进度球打开进度界面时读取的参数，按调度任务id缓存
        Map<String, Object> param = new HashMap<>(2);
        param.put("calTaskId", calTaskId);
        param.put("prorationCount", count);
        appCache.put(MessageFormat.format("handle_param_{0}", taskId), param);

        String processKey = MessageFormat.format("handle_process_{0}", String.valueOf(calTaskId));
        long startTime = System.currentTimeMillis();
        // A progress map cached by an earlier run for the same calculation task is reused and
        // keeps its startDate.
        Map<String, Object> process = appCache.get(processKey, Map.class);
        if (process == null) {
            process = new HashMap<>(7);
            process.put("startDate", HandleProrationHelper.turnDateTimeToStr(new java.util.Date(startTime)));
        }
        while (true) {
            // 分段接口处理中时核算任务的处理状态为"1"：仍有标记处理的分段任务未处理完的人员为待处理，处理结束后为失败
            int unhandled = Math.min(countUnhandledFiles(calTaskId), count);
            // Example: with count 10 and 3 files left, the run gives fail 0, success 7 and
            // progress 70 while still in proration, and fail 3 with progress 100 once proration
            // has ended; the min above keeps success from going negative.
            int fail = HandleProrationHelper.validatorCalTskIsInProration(calTaskId) ? 0 : unhandled;
            int success = count - unhandled;
            // A count of 0 is treated as complete, which avoids a division by zero.
            int progress = count == 0 ? 100 : (success + fail) * 100 / count;
            HandleProrationHelper.updateHandleProcess(process, success, fail, count - success - fail, count, progress, appCache, calTaskId);
            if (progress >= 100) {
                String desc = ResManager.loadKDString("分段处理已完成", "ProrationTask_1", "swc-hsas-formplugin");
                this.feedbackProgress(100, desc, null);
                logger.info(desc);
                break;
            }
            String desc = String.format(ResManager.loadKDString("分段处理进度为：%d%%", "ProrationTask_2", "swc-hsas-formplugin"), progress);
            logger.info(desc);
            this.feedbackProgress(progress, desc, null);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error(String.format("休眠失败：%s", e.getMessage()));
                // Restores the interrupt flag before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            }
            // Checked after each sleep, so the run ends within about a second after three hours.
            if (System.currentTimeMillis() - startTime >= overTime) {//超过3小时则结束
                break;
            }
        }
        Map<String, Object> result = new HashMap<>(3);
        // Reported as true even when the loop ended by timeout or interruption.
        result.put("success", Boolean.TRUE);
        result.put("successCount", process.get("success"));
        result.put("failCount", process.get("fail"));
        this.feedbackCustomdata(result);
    }

    /** 有标记处理（ishandle 为"1"）而未处理完（handlestate 不为"1"）的分段任务的薪资档案数 */
    private int countUnhandledFiles(Long calTaskId) {
        // The set counts each salary file once even when several unhandled proration rows point to
        // it.
        Set<Long> fileIds = new HashSet<>(16);
        for (DynamicObject rel : QueryServiceHelper.query("hsas_calprorationrel", "salaryfile,handlestate",
            new QFilter[] {new QFilter("caltask", "=", calTaskId), new QFilter("ishandle", "=", "1"), new QFilter("handlestate", "!=", "1")})) {
            fileIds.add(rel.getLong("salaryfile"));
        }
        return fileIds.size();
    }
}
