/*
 * Checks a payroll task-creation template and runs its schedule plan on demand. getTplV finds the
 * template version whose effective range covers the current moment. manaulExcuteSch uses that
 * version as one of three gates, after a set schedule plan and an enabled template. It then looks
 * up the plan's job, which must exist and be enabled, and dispatches it. Each failed check shows
 * one message on the view and returns without running anything.
 */
package kd.swc.hsas.business.cal.helper;

import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Date;

/**
 * CalTaskNewTplHelper
 */
public class CalTaskNewTplHelper {
    /**
     * 获取模板当前日期生效的版本
     *
     * @param tplId 模板id
     * @return 版本（bsed ≤ 今天 ≤ bsled），没有时为null
     */
    public static DynamicObject getTplV(long tplId) {
        Date now = new Date();
        QFilter filter = new QFilter("boid", "=", tplId);
        filter.and("bsed", "<=", now);
        filter.and("bsled", ">=", now);
        // Only rows whose datastatus is one of the valid history statuses count, so a version
        // dated over today with another status is not returned.
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        return new SWCDataServiceHelper("hsas_caltasknewtplhis").queryOne("id,number,bsed,bsled", new QFilter[] {filter});
    }

    /**
     * Runs a task-creation template's schedule plan now, as the current user: the plan must be set,
     * the template enabled and a version of it in effect today.
     */
    public static void manaulExcuteSch(kd.bos.form.IFormView view, Object tplId) {
        DynamicObject tpl = new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne("number,schedule,enable", tplId);
        String schPlanId = tpl == null ? null : tpl.getString("schedule");
        // A missing template also ends here, because schPlanId is then null, so the later checks
        // can read tpl without a null check.
        if (schPlanId == null || schPlanId.isEmpty()) {
            view.showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("调度计划为空", "CalTaskNewTplHelper_0", "swc-hsas-business"));
            return;
        }
        // Only an enable value of exactly "0" blocks the run; any other value, null included,
        // passes this check.
        if ("0".equals(tpl.getString("enable"))) {
            view.showTipNotification(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%s：禁用状态不允许手工执行调度计划。",
                "CalTaskNewTplHelper_1", "swc-hsas-business"), tpl.getString("number")));
            return;
        }
        if (getTplV(tpl.getLong("id")) == null) {
            view.showTipNotification(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%s：未找到当前日期生效的模板版本。",
                "CalTaskNewTplHelper_2", "swc-hsas-business"), tpl.getString("number")));
            return;
        }
        DynamicObject schPlan = new SWCDataServiceHelper("sch_schedule").queryOne("job.id", schPlanId);
        // A schedule plan that no longer exists leaves jobInfo null and is reported as a job that
        // is not enabled, the same as a disabled job.
        kd.bos.schedule.api.JobInfo jobInfo = schPlan == null ? null : kd.bos.schedule.server.ScheduleService.getInstance()
            .getObjectFactory().getJobDao().get(String.valueOf(schPlan.getDynamicObject("job").getPkValue()));
        if (jobInfo == null || !jobInfo.isEnable()) {
            view.showMessage(kd.bos.dataentity.resource.ResManager.loadKDString("调度作业未启用", "CalTaskNewTplHelper_3", "swc-hsas-business"));
            return;
        }
        // The job is dispatched as a business job run by the current user, whose id is read from
        // the request context as text and parsed as a long.
        jobInfo.setJobType(kd.bos.schedule.api.JobType.BIZ);
        jobInfo.setRunByUserId(Long.parseLong(kd.bos.context.RequestContext.get().getUserId()));
        kd.bos.schedule.executor.JobClient.dispatch(jobInfo);
        view.showMessage(kd.bos.dataentity.resource.ResManager.loadKDString("调度作业已执行，请稍后查询调度任务列表", "CalTaskNewTplHelper_4", "swc-hsas-business"));
    }
}
