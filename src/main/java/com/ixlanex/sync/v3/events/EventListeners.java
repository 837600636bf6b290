/*
 * Dispatches one event to listeners registered by source string and to listeners registered for
 * every source. A null source at registration is stored under a private catch-all key. On each
 * event the catch-all listeners run first, then those keyed to the event's source. Each list is
 * copied before iteration, and an exception from one listener is logged without stopping the rest.
 */
package com.ixlanex.sync.v3.events;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListeners implements EventListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EventListeners.class);
    private static final String ALL = "--all--";
    
    private final MapOfLists<String, EventListener> map = new MapOfLists<String, EventListener>();
    
    public void add(String source, EventListener listener)
    {
        LOGGER.trace("add "+source+" / "+listener);
        map.put((source == null ? ALL : source),listener);
    }

    public void remove(String source, EventListener listener)
    {
        LOGGER.trace("remove "+source+" / "+listener);
        // Removing a pair that was never added, or removing it twice, throws instead of passing
        // silently.
        if (!map.removeKeyValue((source == null ? ALL : source), listener))
        {
            String message = "EventListeners.remove "+source+" / "+listener+" - not found. Known listeners: "+map.allValues();
            LOGGER.debug(message);
            throw new IllegalStateException(message);
        }
    }

    @Override
    public void onEvent(Event event)
    {
        List<EventListener> allListeners = map.get(ALL);
        List<EventListener> sourceListeners = map.get(event.getSource());
        
        int num = 0;
        if (allListeners != null) num += allListeners.size();
        if (sourceListeners != null) num += sourceListeners.size();
        
        LOGGER.trace("onEvent "+num+" "+event);

        // A listener registered both for all sources and for this source is called twice.
        invoke(allListeners, event);
        invoke(sourceListeners, event);
    }
    
    private void invoke(List<EventListener> listeners, Event event)
    {
        if ((listeners == null) || listeners.isEmpty()) return;
        
        // note: copy listeners in case of add/remove from within invocation
        List<EventListener> list = new LinkedList<EventListener>(listeners);
        for (EventListener listener : list)
        {
            try
            {
                listener.onEvent(event);
            }
            catch (Exception e)
            {
                // Only Exception is caught, so an Error still escapes the dispatch.
                LOGGER.error("invoke caught exception from listener: "+listener, e);
            }
        }
    }
}
