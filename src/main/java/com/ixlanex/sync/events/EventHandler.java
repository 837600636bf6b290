/*
 * Handles one event taken from the queue of sanitised sync events.
 */
package com.ixlanex.sync.events;

public interface EventHandler
{
    void handle(AbstractSyncEvent event);
}
