/*
 * Decides whether a raw JNotify event is passed on or dropped.
 */
package com.ixlanex.sync.events;

public interface EventFilter
{
    boolean accept(JNotifyEvent event);
}
