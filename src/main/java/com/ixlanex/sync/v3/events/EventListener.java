/*
 * Single-method callback through which an event is handed to a receiver.
 */
package com.ixlanex.sync.v3.events;

public interface EventListener
{
    void onEvent(Event event);
}
