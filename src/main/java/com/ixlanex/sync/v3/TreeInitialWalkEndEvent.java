/*
 * Marker event holding only a source, emitted by TreeDataImpl.emitInitialFullWalkEnd.
 */
package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Event;

public class TreeInitialWalkEndEvent extends Event
{
    public TreeInitialWalkEndEvent(String source)
    {
        super(source);
    }
}
