/*
 * Marker event holding only a source, emitted by TreeDataImpl.emitPollEnd.
 */
package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Event;

public class TreePollEndEvent extends Event
{
    public TreePollEndEvent(String source)
    {
        super(source);
    }
}
