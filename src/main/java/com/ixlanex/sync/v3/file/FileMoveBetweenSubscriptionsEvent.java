/*
 * Immutable event recording a move from a path under one source to a path under another.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.events.Event;

public class FileMoveBetweenSubscriptionsEvent extends Event
{
    private final String fromSource;
    private final String fromPath;
    private final String toSource;
    private final String toPath;
    
    public FileMoveBetweenSubscriptionsEvent(String fromSource, String fromPath, String toSource, String toPath)
    {
        // The event's source is the origin, so source-keyed routing follows fromSource, not
        // toSource.
        super(fromSource);
        this.fromSource = fromSource;
        this.fromPath = fromPath;
        this.toSource = toSource;
        this.toPath = toPath;
    }

    /**
     * @return the fromSource
     */
    public String getFromSource()
    {
        return this.fromSource;
    }

    /**
     * @return the fromPath
     */
    public String getFromPath()
    {
        return this.fromPath;
    }

    /**
     * @return the toSource
     */
    public String getToSource()
    {
        return this.toSource;
    }

    /**
     * @return the toPath
     */
    public String getToPath()
    {
        return this.toPath;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Text form is source:path -> source:path, for example s1:a/x -> s2:b/x.
        return "FileMoveBetweenSubscriptionsEvent["+fromSource+":"+fromPath+" -> "+toSource+":"+toPath+"]";
    }
}
