/*
 * An event that marks a cancelled sync and carries the Syncer. Its source comes from the syncer,
 * and its string form names the syncer's master tree.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.events.Event;

/**
 * Indicates sync cancelled.
 */
public class SyncerSyncCancelledEvent extends Event
{
    private final Syncer syncer;

    public SyncerSyncCancelledEvent(Syncer syncer)
    {
        super(syncer.getSource());
        this.syncer = syncer;
    }

    public Syncer getSyncer()
    {
        return syncer;
    }

    @Override
    public String toString()
    {
        return "SyncerSyncCancelledEvent[" + syncer.getMaster().getName() + "]" ;
    }
}
