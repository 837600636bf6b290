package com.ixlanex.sync.v3.syncer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Syncer start/stop locks to ensure thread governance.
 */
public class SyncerState
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncerState.class);

    private boolean enabled = true;
    private boolean running = false;
    private boolean cancelled = false;

    public synchronized void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        LOGGER.trace("setEnabled "+enabled);
    }

    /**
     * Starting while already running throws; stopping twice is allowed. Each call clears cancelled
     * and wakes threads blocked in cancel().
     */
    public synchronized void setRunning(boolean running)
    {
        LOGGER.trace("setRunning "+running);
        if (this.running && running)
        {
            throw new IllegalStateException("already running");
        }
        // note: allowed to be already stopped
        this.running = running;
        this.cancelled = false; // do not check here if cancelled (would be impossible to cancel and restart)
        notifyAll();
    }

    /**
     * Blocks until the run is stopped through setRunning(false). Returns at once if nothing is
     * running. An interrupt is rethrown unchecked with cancelled left true.
     */
    public synchronized void cancel()
    {
        // make sure all running tasks have stopped
        LOGGER.trace("cancel enter");
        if (this.running)
        {
            this.cancelled = true;
            while (this.running)
            {
                try
                {
                    LOGGER.debug("cancel waiting");
                    // Releases the monitor so setRunning can get in and notify.
                    wait();
                }
                catch (InterruptedException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        LOGGER.trace("cancel exit");
    }

    public synchronized boolean isEnabled()
    {
        return enabled;
    }

    public synchronized boolean isRunning()
    {
        return running;
    }

    public synchronized boolean isCancelled()
    {
        return cancelled;
    }
}
