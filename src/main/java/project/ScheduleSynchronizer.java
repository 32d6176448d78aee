package project;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.apache.log4j.Logger;

/** 
 * 
 * ScheduleSynchronizer wraps a task and, whenever validTime reports that the
 * schedule is off, cancels the current future and reschedules the task on the
 * executor before running it.
 * Workers implement both validTime and reschedule.
 */
public abstract  class ScheduleSynchronizer implements Runnable {

	private static final Logger logger = Logger.getLogger(ScheduleSynchronizer.class);
	
	private final Runnable delegate;
	private final ScheduledExecutorService executor; 
	/**
	 * Volatile so that a future passed to setFuture from another thread is visible inside run.
	 */
	private volatile ScheduledFuture<?> future;
	
	public ScheduleSynchronizer(Runnable runnable, ScheduledExecutorService executorService) {
		delegate = runnable;
		executor = executorService;
	}
	
	
	@Override
	public void run() {
		try {
			logger.debug("Running at " + SimpleDateFormat.getTimeInstance().format(new Date()));
			if (!validTime()) {
				logger.debug("Scheduled time is invalid. Re-scheduling");
				//there is an issue that in first schedule the Future is null so we need to make sure we have the future
				//before canceling it
				if (future == null){
					Thread.sleep(20);
				}
				// cancel(false) does not interrupt this run. The delegate still runs once below,
				// and the returned future replaces the cancelled one.
				future.cancel(false);
				future = reschedule(executor);
			}
			delegate.run();
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Worker class should implement this and set desired rate.
	 * 
	 * @param executor the only executor we use, we might need it in order to schedule.
	 * @return the future if the task is scheduled.
	 */
	abstract public ScheduledFuture<?> reschedule(ScheduledExecutorService executor);


	/**
	 * Worker class should implement check to tell if timer is corrupted
	 * @return true if time is ok.
	 */
	abstract public boolean validTime();
	
	/**
	 * Set the future that is cancelled when the task is rescheduled.
	 * @param future the future of the scheduled task
	 */
	public void setFuture(ScheduledFuture<?> future) {
		this.future = future;
	}
	
}
