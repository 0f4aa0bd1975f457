// Stand-in for the host platform's scheduler (stubs/, not the real host): runs the job's task class at once in the
// caller's thread with the current request context and the job's params; a task's failure is logged, as a
// scheduler would.
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    private static final Log log = LogFactory.getLog(JobClient.class);

    public static void dispatch(JobInfo jobInfo) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), jobInfo.getParams());
        } catch (Throwable e) {
            log.error("作业 {} ({}) 执行失败", jobInfo.getName(), jobInfo.getTaskClassname(), e);
        }
    }
}
