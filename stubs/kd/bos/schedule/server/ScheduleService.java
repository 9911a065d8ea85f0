// Stand-in for the host platform's schedule service: its job DAO reads jobs from the store's sch_job rows.
package kd.bos.schedule.server;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;

public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ScheduleService getObjectFactory() {
        return this;
    }

    public ScheduleService getJobDao() {
        return this;
    }

    /** The job of that id, or null. */
    public JobInfo get(String jobId) {
        DynamicObject job = Store.byId("sch_job", Long.valueOf(jobId));
        if (job == null) {
            return null;
        }
        JobInfo info = new JobInfo();
        info.setId(jobId);
        info.setName(job.getString("name"));
        info.setAppId(job.getString("appid"));
        info.setTaskClassname(job.getString("taskclassname"));
        info.setEnable(job.getBoolean("enable"));
        Map<String, Object> params = new HashMap<>();
        params.putAll(job.values());
        info.setParams(params);
        return info;
    }
}
