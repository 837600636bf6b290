/*
 * An event that marks the start of a sync and carries the SyncerContext. Its source is the
 * syncer's source, and its string form names the master tree.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.events.Event;

/**
 * Indicates sync begin.
 */
public class SyncerSyncBeginEvent extends Event
{
    private final SyncerContext context;

    public SyncerSyncBeginEvent(SyncerContext context)
    {
        super(context.getSyncer().getSource());
        this.context = context;
    }

    public SyncerContext getContext()
    {
        return context;
    }

    @Override
    public String toString()
    {
        return "SyncerSyncBeginEvent[" + context.getMasterTree().getName() + "]" ;
    }
}
