/*
 * Event asking for a poll; it carries a ReposSubscription alongside the requesting source.
 */
package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Event;
import com.ixlanex.sync.v3.repos.ReposSubscription;

public class TreePollRequestEvent extends Event
{
    private final ReposSubscription subscription;

    public TreePollRequestEvent(String source, ReposSubscription subscription)
    {
        super(source);

        this.subscription = subscription;
    }

    public ReposSubscription getSubscription()
    {
        return subscription;
    }
}
