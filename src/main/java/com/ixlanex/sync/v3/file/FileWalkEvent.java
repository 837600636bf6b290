/*
 * Event tagged with a source and a number fixed at construction; toString prints both, for example
 * FileWalkEvent[a,3] for source a and count 3.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.events.Event;

public class FileWalkEvent extends Event
    {
    private final long count;
    
    public FileWalkEvent(String source, long count)
        {
        super(source);
        this.count = count;
        }
    
    public long getCount()
        {
        return count;
        }

    public String toString()
        {
        return "FileWalkEvent[" + getSource() + "," + count + "]";
        }
    }
