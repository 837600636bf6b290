/*
 * Event that carries a ReposSubscription along with its source string, exposes it to listeners,
 * and includes both in its text form.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.events.Event;

public class ReposUnknownSubscriptionEvent extends Event {

    private final ReposSubscription subscription;

    public ReposUnknownSubscriptionEvent(String source, ReposSubscription subscription) {
        super(source);
        this.subscription = subscription;
    }

    public ReposSubscription getSubscription() {
        return subscription;
    }

    @Override
    public String toString() {
        return "ReposUnknownSubscriptionEvent[" + getSource() + "," + getSubscription() + "]";
    }
}
