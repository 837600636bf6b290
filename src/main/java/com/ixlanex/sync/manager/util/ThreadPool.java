/*
 * Lazily created process-wide singleton holding two executors: an unbounded cached pool for
 * immediate one-off tasks and a three-thread scheduler for delayed and fixed-rate tasks, with
 * times in milliseconds. destroy shuts both down through shutDownExecutor and clears the
 * singleton, so the next getInstance builds fresh executors. shutDownExecutor asks politely and
 * waits SHUTDOWN_TIME, then cancels running tasks and waits five seconds more, returning the tasks
 * that never started.
 */
package com.ixlanex.sync.manager.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPool {
    private static final Logger LOGGER =  LoggerFactory.getLogger(ThreadPool.class);

    private static ThreadPool INSTANCE;

    /**
     * Public and mutable, and it sets only the polite wait, because the forced wait is fixed at
     * five seconds.
     */
    public static long SHUTDOWN_TIME = 5;
    public static TimeUnit SHUTDOWN_TIME_UNIT = TimeUnit.SECONDS;
    private ExecutorService cachedThreadPool;
    private ScheduledExecutorService scheduledExecutor;

    /**
     * A static synchronized method locks ThreadPool.class, the same monitor destroy takes. A
     * getInstance call that overlaps destroy therefore waits and then builds a new pool.
     */
    public synchronized static ThreadPool getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ThreadPool();
        }

        return INSTANCE;
    }

    private ThreadPool() {
        cachedThreadPool = Executors.newCachedThreadPool();
        scheduledExecutor = Executors.newScheduledThreadPool(3);
    }

    public void execute(Runnable runnable) {
        cachedThreadPool.execute(runnable);
    }

    public ScheduledFuture<Void> schedule(Runnable runnable, long initialDelay, long period) {
        // Runs repeat every period milliseconds until the future is cancelled or the scheduler
        // shuts down. A run that throws stops later runs, and a non-positive period throws
        // IllegalArgumentException.
        return (ScheduledFuture<Void>) scheduledExecutor.scheduleAtFixedRate(runnable, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<Void> schedule(Runnable runnable, long delay) {
        return (ScheduledFuture<Void>) scheduledExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    public synchronized void destroy() {
        // The class lock is held while INSTANCE is cleared, so getInstance cannot hand out the
        // pool being torn down.
        synchronized (ThreadPool.class) {
            for (ExecutorService executorService : new ExecutorService[] {cachedThreadPool, scheduledExecutor}) {
               shutDownExecutor(executorService, ThreadPool.class.getSimpleName(), LOGGER);
            }

            INSTANCE = null;
        }
    }

    /**
     * The standard pattern for shutting down an <code>ExecutorService</code> as recommended by the JavaDoc.
     *
     * @see java.util.concurrent.ExecutorService#shutdown()
     */
    public static List<Runnable> shutDownExecutor(ExecutorService executorService, String executorServiceName, Logger logger) {
        List<Runnable> result = new ArrayList<>();
        // An executor that is already shut down returns an empty list at once, without waiting.
        if (!executorService.isShutdown()) {
            boolean debug = logger.isDebugEnabled();

            if (debug) {
                logger.debug("Starting shutdown of executor service " + executorServiceName);
            }

            // Disable new tasks from being submitted.
            if (debug) {
                logger.debug("Attempting polite shutdown");
            }

            executorService.shutdown();

            // Wait a while for existing tasks to terminate
            boolean terminationSuccessful = false;
            try {
                terminationSuccessful = executorService.awaitTermination(SHUTDOWN_TIME, SHUTDOWN_TIME_UNIT);

                if (debug) {
                    if (terminationSuccessful) {
                        logger.debug(
                                "Shutdown (polite) successful.");
                    } else {
                        logger.debug(
                                "Polite shutdown unsuccessful after timeout period.");
                    }
                }

            } catch (InterruptedException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "InterruptedException caught while awaiting termination...", e);
                }

                // Clear the status.
                Thread.interrupted();
            }

            if (!terminationSuccessful) {
                if (debug) {
                    logger.debug("Attempting more forceful shutdown");
                }

                // Cancel currently executing tasks
                result = executorService.shutdownNow();

                // Wait a while for tasks to respond to being cancelled
                try {
                    // This wait is always five seconds, whatever SHUTDOWN_TIME holds.
                    terminationSuccessful = executorService.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("InterruptedException caught while awaiting forced termination...", e);
                    }

                    // Clear the status.
                    Thread.interrupted();
                }

                if (debug) {
                    if (terminationSuccessful) {
                        logger.debug("Shutdown (forced) successful.");
                    } else {
                        logger.debug("Forced shutdown unsuccessful after timeout period.");
                    }
                }
            }
        }
        // Empty when the polite shutdown succeeded, otherwise the tasks that never ran.
        return result;
    }
}
