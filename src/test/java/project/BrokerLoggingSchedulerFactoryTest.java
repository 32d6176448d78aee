package project;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class BrokerLoggingSchedulerFactoryTest {

    @Test
    void periodicTaskThatThrowsStaysScheduled() throws Exception {
        ScheduledExecutorService scheduler = new BrokerLoggingSchedulerFactory(Logger.getLogger(getClass())).createScheduler(1, "Test");
        // Three runs show the task stayed scheduled after it threw; a plain
        // ScheduledExecutorService suppresses all later runs once a periodic task throws.
        CountDownLatch runs = new CountDownLatch(3);
        scheduler.scheduleWithFixedDelay(() -> {
            runs.countDown();
            throw new IllegalStateException("task failed");
        }, 0, 10, TimeUnit.MILLISECONDS);
        assertTrue(runs.await(5, TimeUnit.SECONDS));
        scheduler.shutdownNow();
    }
}
