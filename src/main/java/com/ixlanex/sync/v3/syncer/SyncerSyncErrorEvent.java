/*
 * Event reporting a change that failed to sync together with the exception raised, under an
 * explicit source string rather than one taken from a syncer.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.events.Event;

public class SyncerSyncErrorEvent extends Event
{
    private final Change change;
    private final Exception exception;

    /**
     * The change and exception are stored as given, and toString prints them through string
     * concatenation.
     */
    public SyncerSyncErrorEvent(String source, Change change, Exception exception)
    {
        super(source);
        this.change = change;
        this.exception = exception;
    }

    public Change getChange()
    {
        return change;
    }

    public Exception getException()
    {
        return exception;
    }

    @Override
    public String toString()
    {
        return "SyncerSyncErrorEvent[" +
                getSource() + "," +
                change + "," +
                exception + "]";
    }
}
