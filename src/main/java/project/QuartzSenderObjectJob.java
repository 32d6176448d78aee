/*
 * Each trigger takes the AbstractSenderObject stored under SENDER_OBJECT and calls its run method;
 * the annotation keeps two runs of the same job detail from overlapping. A missing or wrongly
 * typed entry fails in the cast or call, and every such failure is logged and rethrown as
 * JobExecutionException for the scheduler.
 */
package project;

import org.apache.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that runs the sender object stored in the job data map.
 */
@DisallowConcurrentExecution
public class QuartzSenderObjectJob implements Job {
    public static final String SENDER_OBJECT = "SenderObject";

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            AbstractSenderObject senderObject = (AbstractSenderObject)jobExecutionContext.getJobDetail().getJobDataMap().get(SENDER_OBJECT);
            senderObject.run();

        } catch (Exception e) {
            Logger.getLogger(QuartzSenderObjectJob.class).error(e.getMessage(), e);
            throw new JobExecutionException(e);
        }
    }
}
