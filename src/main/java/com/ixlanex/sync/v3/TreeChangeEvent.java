package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Event;

/**
 * Tree change event.
 */
public class TreeChangeEvent extends Event {

    /**
     * Tree change event types.
     */
    public enum Type {
        /**
         * These three kinds are separate from ChangeType; each event carries exactly one of them.
         */
        add,
        update,
        remove
    }

    private final Change change;
    private final Type type;

    /**
     * The source goes to Event. The change and type are stored as given, with no null check or
     * copy.
     */
    public TreeChangeEvent(String source, Change change, Type type) {
        super(source);
        this.change = change;
        this.type = type;
    }

    /**
     * Returns the change.
     * 
     * @return change
     */
    public Change getChange() {
        return change;
    }

    /**
     * Returns the type.
     * 
     * @return type
     */
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "TreeChangeEvent[" + getSource() + "," + change + "," + type + "]";
    }
}
