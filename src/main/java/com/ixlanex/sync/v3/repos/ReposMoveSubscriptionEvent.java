package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.events.Event;

/**
 * The subscribed repository folder itself (or an ancestor) moved from one path to another.
 */
public class ReposMoveSubscriptionEvent extends Event {

    private final String from;
    private final String to;

    public ReposMoveSubscriptionEvent(String source, String from, String to) {
        super(source);
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "ReposMoveSubscriptionEvent[" + getSource() + "," + from + "," + to + "]";
    }
}
