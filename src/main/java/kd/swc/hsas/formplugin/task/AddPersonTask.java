/*
 * Polls the add-person progress entry in the "hsas" app cache, under the key
 * cache_addperson_key_<taskId>, once a second and reports it to the scheduler as a percentage with
 * a message. Polling stops when the entry is gone, the percentage reaches 100, the cached status
 * is 2, the thread is interrupted, or the percentage has not changed for three hours. In every
 * case the user's task record for this task is then deleted with type "4".
 */
package kd.swc.hsas.formplugin.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.record.TaskRecordHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class AddPersonTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(AddPersonTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        String AppId = "hsas";
        // taskId must be a Long in the parameter map, since it is cast directly and also formatted
        // into the cache key read on each round.
        Long taskId = (Long) paramMap.get("taskId");
        // 进度 初始值为0
        int preProgress = 0;
        // 进度最后一次变化的时间 初始值为当前时间
        Date preChangeTime = new Date();

        while (true) {
            // 获取缓存中的任务进度数据
            CalPersonAddProgressInfo addPersonProgressInfo = SWCAppCache.get(AppId).get(String.format("cache_addperson_key_%s", taskId), CalPersonAddProgressInfo.class);
            if (null == addPersonProgressInfo) {
                break;
            }
            // 任务状态
            int status = addPersonProgressInfo.getStatus();
            // 进度
            int progress = 0;
            // 进度描述
            String desc = "";

            Integer total = addPersonProgressInfo.getTotal();
            Integer finishCount = addPersonProgressInfo.getFinish();

            // finish/total is rounded to two decimals half-up before scaling, so 2 finished of 3
            // gives 0.67 and a progress of 67; a total of 0 leaves progress at 0.
            if (!total.equals(0)) {
                progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
            }

            if (progress >= 100) {
                desc = ResManager.loadKDString("添加人员已完成", "AddPersonTask_0", "swc-hsas-formplugin");
                this.feedbackProgress(progress, desc, null);
                logger.info(desc);
                break;
            }

            desc = String.format(ResManager.loadKDString("添加人员进度为：%d%%", "AddPersonTask_1", "swc-hsas-formplugin"), progress);
            logger.info(desc);
            this.feedbackProgress(progress, desc, null);
            // The status check comes after the feedback, so the last percentage is still reported
            // before the loop ends.
            if (status == 2) {
                break;
            }

            try {
                // An interrupt is logged, the flag is kept, and polling ends.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error(String.format("休眠失败：%s", e.getMessage()));
                Thread.currentThread().interrupt();
                break;
            }

            Date now = new Date();
            // 进度发生变化
            if (progress != preProgress) {
                preProgress = progress;
                preChangeTime = now;
            }

            // 进度没有更新，并且超过3小时
            if (now.getTime() - preChangeTime.getTime() > 3 * 60 * 60 * 1000) {
                break;
            }
        }

        // 清除任务记录
        TaskRecordHelper.delTaskRecord(requestContext.getUserId(), taskId, "4");
    }

}
