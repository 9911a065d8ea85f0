package kd.swc.hsas.business.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.business.addpersonbyrule.AddPersonByRuleHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * Adds the salary files an add-person rule (hsas_calperaddcfghis, param ruleHisId) selects to a
 * payroll task (hsas_calpayrolltask, param calTaskId) as its calculation persons, for the task's
 * payroll group and period, through the calculation service's addCalPerson as the person picker
 * does. A file already in the task fails. The progress is kept in app cache "hsas" under
 * cache_addperson_key_&lt;calTaskId&gt;: status 1 while running, 2 at the end, with counts, failures
 * and the added files.
 */
public class CalPersonAddTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CalPersonAddTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long calTaskId = (Long) params.get("calTaskId");
        Long ruleHisId = (Long) params.get("ruleHisId");
        ISWCAppCache cache = SWCAppCache.get("hsas");
        String key = String.format("cache_addperson_key_%s", calTaskId);
        CalPersonAddProgressInfo progress = cache.get(key, CalPersonAddProgressInfo.class);
        if (progress == null) {
            progress = new CalPersonAddProgressInfo();
            progress.setStartDate(new Date());
        }
        progress.setFailList(new ArrayList<>());
        progress.setFileIds(new ArrayList<>());
        try {
            DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
            DynamicObject rule = new SWCDataServiceHelper("hsas_calperaddcfghis").queryOne(ruleHisId);
            DynamicObject[] rows = task == null || rule == null ? new DynamicObject[0]
                : AddPersonByRuleHelper.queryMatchingRows(rule.getString("rulecontent"), task.getLong("payrollgroup.id"),
                    task.getDate("startdate"), task.getDate("enddate"));
            List<Long> fileIds = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (!fileIds.contains(row.getLong("boid"))) {
                    fileIds.add(row.getLong("boid"));
                }
            }
            progress.setStatus(1);
            progress.setTotal(fileIds.size());
            progress.setFinish(0);
            progress.setRemain(fileIds.size());
            cache.put(key, progress);
            SWCDataServiceHelper calTables = new SWCDataServiceHelper("hsas_caltable");
            SWCDataServiceHelper files = new SWCDataServiceHelper("hsas_salaryfile");
            for (Long fileId : fileIds) {
                DynamicObject file = files.queryOne(fileId);
                if (calTables.isExists(new QFilter[] {new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfile.id", "=", fileId)})) {
                    progress.getFailList().add(String.format(ResManager.loadKDString("%s：该档案已在核算任务中。", "CalPersonAddTask_0",
                        "swc-hsas-business"), file == null ? fileId : file.getString("number")));
                }
            }
            cache.put(key, progress);
            // the calculation service adds the files as the picker does, handles their proration and ends the progress
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "addCalPerson", new Object[] {calTaskId, fileIds});
            progress = cache.get(key, CalPersonAddProgressInfo.class);
        } catch (RuntimeException e) {
            logger.error("CalPersonAddTask failed: " + e.getMessage());
            progress.getFailList().add(e.getMessage());
        }
        progress.setStatus(2);
        cache.put(key, progress);
    }
}
