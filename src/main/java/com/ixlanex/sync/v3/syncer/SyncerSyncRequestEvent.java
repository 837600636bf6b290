/*
 * Event asking for a sync to run, carrying only its source string.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.events.Event;

public class SyncerSyncRequestEvent extends Event
{
    public SyncerSyncRequestEvent(String source)
    {
        super(source);
    }
}
