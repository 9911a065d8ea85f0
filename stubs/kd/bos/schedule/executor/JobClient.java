// Stand-in for the host platform's job client: a dispatched job's task runs at once, in the caller's thread.
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    public static String dispatch(JobInfo job) {
        host.Journal.log("dispatch " + job.getName() + " " + job.getTaskClassname() + " " + job.getParams());
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(job.getId());
            task.execute(RequestContext.get(), job.getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return job.getId();
    }
}
