/*
 * Immutable event that carries a source name and a count, exposing the count through a getter and
 * toString.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.events.Event;

public class FileUpdateEvent extends Event {

    private final long count;

    public FileUpdateEvent(String source, long count) {
        super(source);
        this.count = count;
    }

    public long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "FileUpdateEvent[" + getSource() + "," +  count + "]";
    }

}
