package com.ixlanex.sync.events;

/**
 * Base of every queued sync event; creationTime is wall-clock milliseconds taken when the event is
 * built.
 */
public abstract class AbstractSyncEvent
{
    protected final long creationTime;

    protected AbstractSyncEvent()
    {
        this.creationTime = System.currentTimeMillis();
    }

    protected AbstractSyncEvent(long creationTime)
    {
        // The supplied time is kept as the creation time.
        this.creationTime = creationTime;
    }

    public long getEventCreationTime()
    {
        return creationTime;
    }

}
