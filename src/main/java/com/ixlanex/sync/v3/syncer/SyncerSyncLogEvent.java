package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.events.Event;

/**
 * One line of the sync log: what was done (type) from one path to another.
 */
public class SyncerSyncLogEvent extends Event
{
    private final String type;
    private final String from;
    private final String to;

    public SyncerSyncLogEvent(String source, String type, String from, String to)
    {
        super(source);
        this.type = type;
        this.from = from;
        this.to = to;
    }

    public String getType()
    {
        return type;
    }

    public String getFrom()
    {
        return from;
    }

    public String getTo()
    {
        return to;
    }

    @Override
    public String toString()
    {
        return "SyncerSyncLogEvent[" + getSource() + "," + type + "," + from + "," + to + "]";
    }
}
