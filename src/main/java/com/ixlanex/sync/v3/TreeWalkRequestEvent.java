/*
 * Event requesting a walk from a path; the one-argument constructor starts at root "/".
 */
package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Event;

public class TreeWalkRequestEvent extends Event
{
    private final String path;

    public TreeWalkRequestEvent(String source)
    {
        super(source);

        this.path = "/";
    }

    public TreeWalkRequestEvent(String source, String path)
    {
        super(source);

        this.path = path;
    }

    public String getPath()
    {
        return path;
    }
}
