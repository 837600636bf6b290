package com.ixlanex.sync.events;

/**
 * An event marking a completed sync.
 */

public class SyncCompleteEvent extends AbstractSyncEvent {
}
