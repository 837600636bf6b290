/*
 * An event carrying a source string, whose toString names the event type and that source.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.events.Event;

public class ReposRemoveSubscriptionEvent extends Event
{
    public ReposRemoveSubscriptionEvent(String source)
    {
        super(source);
    }

    @Override
    public String toString()
    {
        return "ReposRemoveSubscriptionEvent[" + getSource() + "]";
    }
}
