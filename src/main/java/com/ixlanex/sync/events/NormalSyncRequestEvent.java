/*
 * Wraps a Syncer in a sync-request event whose equality uses both the inherited creationTime and
 * the syncer, so two requests for equal syncers made at different times are different events.
 */
package com.ixlanex.sync.events;

import com.ixlanex.sync.manager.Syncer;

public class NormalSyncRequestEvent extends AbstractSyncEvent {
    
    private final Syncer syncer;
    
    public NormalSyncRequestEvent(final Syncer syncer) {
        this.syncer = syncer;
    }
    
    public Syncer getSyncer() {
        return syncer;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(NormalSyncRequestEvent.class.getSimpleName());
        result.append(" (");
        result.append(syncer);
        result.append(")");
        return result.toString();
    }
    
    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        if (otherObject instanceof NormalSyncRequestEvent) {
            NormalSyncRequestEvent that = (NormalSyncRequestEvent) otherObject;
            // Both fields must match; a null syncer makes this throw, because syncer.equals is
            // called on it.
            return this.creationTime==that.creationTime && this.syncer.equals(that.syncer);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal events always hash alike.
        return 3*Long.valueOf(creationTime).hashCode() + 5*syncer.hashCode();
    }
}
