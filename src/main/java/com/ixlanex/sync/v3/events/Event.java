package com.ixlanex.sync.v3.events;

/**
 * Base of every v3 event: carries the source (a tree or account name) it was emitted for.
 * Events compare by identity.
 */
public abstract class Event
{
    private final String source;

    protected Event(String source)
    {
        this.source = source;
    }

    public String getSource()
    {
        return source;
    }

    /**
     * An event only meaningful while a sync runs (not queued, not timed).
     */
    public boolean isSyncOnly()
    {
        return false;
    }
}
