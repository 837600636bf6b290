/*
 * Event type that carries only its source; its text form shows the type and that source.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.events.Event;

public class FileInitialWalkEvent extends Event
{
    public FileInitialWalkEvent(String source)
    {
        super(source);
    }
    
    @Override
    public String toString()
    {
        return "FileInitialWalkEvent["+getSource()+"]";
    }
}
