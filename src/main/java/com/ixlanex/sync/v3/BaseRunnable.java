/*
 * Base for background tasks. run records the current thread, resets the stop flag through start,
 * then calls runInternal, and clears the thread reference on exit even after an exception. loop
 * repeats loopInternal until stop is set, logging failures instead of ending the thread.
 */
package com.ixlanex.sync.v3;

import org.slf4j.Logger;

public abstract class BaseRunnable implements Runnable
{
    protected final Logger   logger;
    /**
     * Volatile, so a stop set from another thread is seen by the looping thread on its next check.
     */
    protected volatile boolean stop;
    protected volatile Thread thread;
    /**
     * Marks the next InterruptedException as intended. loop and sleep each reset it to false when
     * they catch one, so it silences exactly one interrupt.
     */
    protected volatile boolean expectedInterrupt;

    public BaseRunnable(Logger loggerParam)
    {
        this.logger = loggerParam;
    }

    protected void start()
    {
        logger.debug("start");
        // Clears any earlier stop, so a stop that lands before run reaches this point is undone.
        stop = false;
        startInternal();
    }
    protected void startInternal()
    {
    }

    public void stop()
    {
        logger.debug("stop");
        // Only sets the flag; a loop in progress exits after its current loopInternal call
        // returns.
        stop = true;
        stopInternal();
    }
    protected void stopInternal()
    {
    }

    protected void runInternal()
    {
    }

    protected void loop()
    {
        logger.debug("loop");
        while (!stop)
        {
            try
            {
                loopInternal();
            }
            catch (InterruptedException ignoredException)
            {
                if (expectedInterrupt)
                {
                    expectedInterrupt = false;
                }
                else
                {
                    logger.error("loop caught", ignoredException);
                }
            }
            catch (Exception exception)
            {
                logger.error("loop caught", exception);
            }
        }
    }
    protected void loopInternal() throws Exception
    {
    }

    protected void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ignoredException)
        {
            if (expectedInterrupt)
            {
                expectedInterrupt = false;
            }
            else
            {
                logger.error("sleep caught", ignoredException);
            }
        }

    }

    @Override
    public void run()
    {
        try
        {
            thread = Thread.currentThread();

            start();

            runInternal();
        }
        finally
        {
            thread = null;
        }
    }
}
