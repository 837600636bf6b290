/*
 * Event carrying the syncer that finished a sync pass; its source comes from the syncer, and
 * toString prints the master tree's name.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.events.Event;

public class SyncerSyncEndEvent extends Event
{
    private final Syncer syncer;

    public SyncerSyncEndEvent(Syncer syncer)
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
        return "SyncerSyncEndEvent[" +
                syncer.getMaster().getName() + "]";
    }
}
