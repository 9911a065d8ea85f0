// Stand-in for the host platform's job client: a dispatched job is journaled with its type and run-as user.
package kd.bos.schedule.executor;

import host.Journal;
import kd.bos.schedule.api.JobInfo;
import kd.bos.context.RequestContext;

public class JobClient {
    public static String dispatch(JobInfo jobInfo) {
        Journal.log("dispatch job " + jobInfo.getId() + " " + jobInfo.getJobType() + " as user " + jobInfo.getRunByUserId()
            + " lang " + jobInfo.getRunByLang());
        host.Scheduler.queue(jobInfo);
        return jobInfo.getId();
    }
}
