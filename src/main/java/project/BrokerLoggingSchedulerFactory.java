package project;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * Creates the broker's schedulers. A task that throws is logged and stays scheduled: a plain
 * ScheduledExecutorService would silently cancel the periodic run of such a task.
 */
public class BrokerLoggingSchedulerFactory {

    private final Logger logger;

    public BrokerLoggingSchedulerFactory(Logger logger) {
        this.logger = logger;
    }

    public ScheduledExecutorService createScheduler(int poolSize, String name) {
        return proxy(createDelegate(poolSize, name));
    }

    public ScheduledThreadPoolExecutor createDelegate(int poolSize, String name) {
        return new ScheduledThreadPoolExecutor(Math.max(1, poolSize), new BrokerThreadFactory(name));
    }

    /**
     * @return the delegate, with every Runnable handed to it wrapped so that its exceptions are logged
     */
    public ScheduledExecutorService proxy(ScheduledThreadPoolExecutor delegate) {
        return (ScheduledExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ScheduledExecutorService.class}, (proxy, method, args) -> {
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            if (args[i] instanceof Runnable) {
                                args[i] = logging((Runnable) args[i]);
                            }
                        }
                    }
                    try {
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private Runnable logging(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                logger.error(String.format("Task [%s] failed in thread [%s]", task, Thread.currentThread().getName()), e);
            }
        };
    }
}
